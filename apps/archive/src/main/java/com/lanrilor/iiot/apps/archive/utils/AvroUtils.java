/*
 * Turns a table's column list into an Avro record schema, and maps names to and from the
 * characters Avro names accept. makeAvroSchema writes the schema as JSON text and passes the
 * database, table and every column name through encode. It then hands the text to the Avro parser,
 * so a name or type Avro still rejects fails at parse time. decode reverses encode by turning each
 * _u<number>_ run back into the char with that code.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.Column;
import com.lanrilor.iiot.apps.archive.common.TDengineDataType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvroUtils.class);

    /**
     * 生成Avro格式定义
     */
    public static Schema makeAvroSchema(String database, String table, List<Column> tdColumns) {

        // The database becomes the record namespace and the table becomes the record name.
        String encDatabase = encode(database);
        String encTable = encode(table);

        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\t").append("\"namespace\"").append(": ").append(String.format("\"%s\"", encDatabase))
                .append(", \n")
                .append("\t").append("\"type\"").append(": ").append("\"record\"")
                .append(", \n")
                .append("\t").append("\"name\"").append(": ").append(String.format("\"%s\"", encTable))
                .append(", \n")
                .append("\t").append("\"fields\"").append(": ").append("[\n");

        // 添加一列"tbname"
        sb.append("\t\t")
                .append("{")
                .append("\"name\"").append(": ").append("\"tbname\"")
                .append(",")
                .append("\"type\"").append(": ").append("\"string\"")
                .append(",")
                .append("\"doc\"").append(": ").append("\"").append("TBNAME").append("\"");

        // tbname is a plain non-null string, unlike the column fields, which are all unions with
        // null.
        sb.append("}, \n");

        // 添加列 iiot_+field
        for (Column tdColumn : tdColumns) {
            // The iiot_ prefix always puts a letter first, so encode only rewrites characters
            // after it: a column named 1a stays iiot_1a, while a-b becomes iiot_a_u45_b.
            String avroField = "iiot_" + tdColumn.getField();
            String encAvroField = encode(avroField);
            // The lowercased TDengine type serves both to look up the Avro type and as the
            // data_type attribute written below.
            String tdType = tdColumn.getType().toLowerCase();
            String avroType = TDengineDataType.ofTaosTypeName(tdType).getAvroTypeName().toLowerCase();

            sb.append("\t\t").append("{")
                    .append("\"name\"").append(": ").append("\"").append(encAvroField).append("\"").append(",");

            // 特殊处理 DECIMAL 数据类型
            if (tdType.equalsIgnoreCase("DECIMAL")) {
                sb.append("\"type\"").append(": [").append("\"string\"").append(", \"null\"").append("],");
            } else {
                // Every other column is a union of its mapped Avro type and null, so a missing
                // value is accepted.
                sb.append("\"type\"").append(": [").append("\"").append(avroType).append("\"").append(", \"null\"").append("],");
            }

            sb.append("\"doc\"").append(": ");
            // The doc attribute records TAG when the column note is TAG in any case, and FIELD
            // otherwise.
            if (tdColumn.getNote().equalsIgnoreCase("TAG")) {
                sb.append("\"").append("TAG").append("\", ");
            } else {
                sb.append("\"").append("FIELD").append("\", ");
            }
            // data_type is not an Avro keyword, so the parser keeps it as a field property and the
            // TDengine type travels with the schema.
            sb.append("\"data_type\"").append(": ").append("\"").append(tdType).append("\"");
            sb.append("}");

            sb.append(", \n");
        }

        // Every field, tbname included, ends with ", \n", and this trim removes only the last one;
        // with an empty column list the JSON still ends in one valid tbname field.
        int endIdx = sb.length();
        sb.setLength(endIdx - ", \n".length());
        sb.append("\n");

        sb.append("\t").append("]\n");
        sb.append("}");

        return new Schema.Parser().parse(sb.toString());
    }

    /**
     * 编码: 将非法字符转换为Unicode表示
     */
    public static String encode(String originalName) {
        // Letters and underscore pass at any position, and digits only after the first char; any
        // other char becomes _u, its decimal UTF-16 code, then _. For example, 9x becomes _u57_x.
        // An empty name makes charAt(0) throw.
        StringBuilder encoded = new StringBuilder();

        // 检查第一个字符是否合法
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
     * 解码: 将Unicode表示转换为非法字符
     */
    public static String decode(String encodedName) {
        StringBuilder decoded = new StringBuilder();
        // Codes are decimal, as encode writes them, so _u57_x decodes to 9x; text between and
        // after matches is copied unchanged.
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
     * Avro表达非法字符处理用
     */
    private static boolean isValidFirstChar(char c) {
        // Only ASCII letters and underscore count, so non-ASCII letters are encoded too.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '_');
    }

    /**
     * Avro表达非法字符处理用
     */
    private static boolean isValidSubsequentChar(char c) {
        return isValidFirstChar(c) || (c >= '0' && c <= '9');
    }

}
