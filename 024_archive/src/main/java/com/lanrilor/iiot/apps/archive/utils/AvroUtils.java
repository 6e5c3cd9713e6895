/*
 * Builds an Avro record schema for a database table and provides a reversible escape for names
 * that Avro would reject. makeAvroSchema writes the schema as JSON text, passing the database,
 * table and column names through encode, then hands the text to Avro's parser. decode reverses
 * encode by turning each "_u<digits>_" sequence back into its character.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.Column;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(AvroUtils.class);

  /**
   * Fields come out in this order: a fixed "tbname" string field first, then one field per column
   * in list order. Each column field is a union with null, and its doc is "TAG" or "FIELD".
   */
  public static Schema makeAvroSchema(String database, String table, List<Column> avroColumns) {
    final String encDatabase = encode(database);
    final String encTable = encode(table);
    StringBuilder sb = new StringBuilder();
    sb.append("{").append("\t\"namespace\"").append(": ").append(String.format("\"%s\"", encDatabase)).append(", \n")
        .append("\t\"type\""     ).append(": ").append("\"record\""   ).append(", \n")
        .append("\t\"name\""     ).append(": ").append(String.format("\"%s\"", encTable)).append(", \n")
        .append("\t\"fields\""   ).append(": ").append("[\n");

    // add tbname key
    sb.append("\t\t{").append("\"name\"").append(": ").append("\"tbname\"").append(",").append("\"type\"").append(": ").append("\"string\"").append(",").append("\"doc\"").append(": ").append("\"").append("TBNAME").append("\"");
    sb.append("}, \n");

    for (Column column : avroColumns) {
      final String encField = encode(column.getField());
      sb.append("\t\t{").append("\"name\"").append(": ").append("\"").append(encField).append("\"").append(",");
      // check avro type
      if (column.getType().equalsIgnoreCase("DECIMAL")) {
        // DECIMAL columns are stored as strings. Any other type text is copied as is, so it must
        // be an Avro type name or parsing fails.
        sb.append("\"type\"").append(": [").append("\"string\"").append(", \"null\"").append("],");
      } else {
        sb.append("\"type\"").append(": [").append("\"").append(column.getType()).append("\"").append(", \"null\"").append("],");
      }
      sb.append("\"doc\"").append(": ");
      // A null note would throw here.
      if (column.getNote().equalsIgnoreCase("TAG")) {
        sb.append("\"").append("TAG"      ).append("\"");
      } else {
        sb.append("\"").append("FIELD").append("\"");
      }

      sb.append("}, \n");
    }
    // Drops the separator after the last field. The tbname entry means one is always there, even
    // when avroColumns is empty.
    sb.setLength(sb.length() - ", \n".length());
    sb.append("\n");
    sb.append("\t]\n");
    sb.append("}");

    return (new Schema.Parser()).parse(sb.toString());
  }

  /**
   * Each character outside the allowed set becomes "_u", its decimal char value, then "_". For
   * example, "a-b" becomes "a_u45_b" and "1x" becomes "_u49_x".
   */
  public static String encode(String originalName) {
    StringBuilder encoded = new StringBuilder();

    // An empty name throws here, since there is no first character.
    char firstChar = originalName.charAt(0);
    if (!isValidFirstChar(firstChar)) {
      encoded.append("_u").append((int) firstChar).append("_");
    } else {
      encoded.append(firstChar);
    }

    for (int i = 1; i < originalName.length(); i++) {
      char c = originalName.charAt(i);
      if (isValidSubsequentChar(c)) {
        encoded.append(c);
      } else {
        encoded.append("_u").append((int) c).append("_");
      }
    }

    return encoded.toString();
  }

  /**
   * "a_u45_b" decodes back to "a-b". Text between matches is copied unchanged.
   */
  public static String decode(String encodedName) {
    StringBuilder decoded = new StringBuilder();

    Pattern pattern = Pattern.compile("_u(\\d+)_");
    Matcher matcher = pattern.matcher(encodedName);

    int lastEnd = 0;
    while (matcher.find()) {
      decoded.append(encodedName, lastEnd, matcher.start());
      int codePoint = Integer.parseInt(matcher.group(1));
      decoded.append(Character.toChars(codePoint));
      lastEnd = matcher.end();
    }

    decoded.append(encodedName.substring(lastEnd));
    return decoded.toString();
  }

  /**
   * A digit is allowed only after the first character.
   */
  private static boolean isValidFirstChar(char c) {
    return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_';
  }

  private static boolean isValidSubsequentChar(char c) {
    return isValidFirstChar(c) || c >= '0' && c <= '9';
  }
}
