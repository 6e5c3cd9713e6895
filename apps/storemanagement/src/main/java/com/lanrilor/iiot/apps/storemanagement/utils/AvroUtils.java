package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.Column;

import java.util.List;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Avro 辅助类
 */
public class AvroUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvroUtils.class);

    /**
     * TDengine 平台动态数据 Avro 数据结构 <br/>
     *
     * <pre>
     * {
     * 	"namespace": "rs_2970_TDengine_FC_RUN_STATE_1596463479733_90100_bind_RS-E-1961_S2",
     * 	"type": "record",
     * 	"name": "rs_2970_TDengine_FC_RUN_STATE_1596463479733_90100_bind_RS-E-1961_S2",
     * 	"fields": [
     * 		{ "name": "tbname", "type": "string", "doc": "tbname" }, 
     * 		{ "name": "HEATG_PT_SW_POS", "type": [ "string", "null" ], "doc": "FIELD" }, 
     * 		{ "name": "FC_MODE", "type": [ "string", "null" ], "doc": "FIELD" }, 
     * 		{ "name": "MAIN_STATE", "type": [ "string", "null" ], "doc": "FIELD" }, 
     * 		{ "name": "SUB_STATE", "type": [ "string", "null" ], "doc": "FIELD" }, 
     * 		{ "name": "CLX_MOVMT_MODE", "type": [ "string", "null" ], "doc": "FIELD" },
     *      { "name": "AI_2339", "type": [ "double", "null" ], "doc": "TAG" }
     *  ]
     * }
     * </pre>
     *
     * @param database     库名
     * @param table        表名
     * @param avroColumns  列信息
     * @return Avro Schema
     */
    public static Schema makeTDengineAvroSchema(String database, String table, List<Column> avroColumns) {
        // Builds the schema as JSON text and hands it to the Avro parser; database and table go in
        // unescaped, so they must already be valid Avro namespace and record names.
        StringBuilder sb = new StringBuilder();
        sb.append("{")
            .append("\t\"namespace\"").append(": ").append(String.format("\"%s\"", database)).append(", \n")
            .append("\t\"type\"").append(": ").append("\"record\"").append(", \n")
            .append("\t\"name\"").append(": ").append(String.format("\"%s\"", table)).append(", \n")
            .append("\t\"fields\"").append(": ").append("[\n");

        // The first field is always a non-null string "tbname" with doc "tbname", ahead of every
        // listed column.
        sb.append("\t\t{")
            .append("\"name\"").append(": ").append("\"tbname\"").append(",")
            .append("\"type\"").append(": ").append("\"string\"").append(",")
            .append("\"doc\"").append(": ").append("\"").append("tbname").append("\"");
        sb.append("}, \n");

        // Each column becomes a union of its declared type and "null", with the declared type
        // first; its doc is "TAG" or "FIELD".
        for (Column column : avroColumns) {
            sb.append("\t\t{")
                .append("\"name\"").append(": ").append("\"").append(column.getField()).append("\"").append(",")
                .append("\"type\"").append(": [").append("\"").append(column.getType()).append("\"").append(", \"null\"").append("],")
                .append("\"doc\"").append(": ");
            // A null note throws NullPointerException here. Any note other than "TAG" (case
            // ignored) is written as "FIELD".
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append("\"").append("TAG").append("\"");
            } else {
                sb.append("\"").append("FIELD").append("\"");
            }
            sb.append("}, \n");
        }

        // Drops the trailing ", \n" after the last field. Because "tbname" is always written, this
        // never reaches into the header, even for an empty column list.
        sb.setLength(sb.length() - ", \n".length());
        sb.append("\n");
        sb.append("\t]\n");
        sb.append("}");

        // Throws if the assembled text is not a valid Avro schema, for example on a duplicate
        // field name or an unknown type name.
        return new Schema.Parser().parse(sb.toString());
    }

    /**
     * InfluxDB 平台动态数据 Avro 数据结构 <br/>
     *
     * <pre>
     * {
     *   "namespace": "id_rs_gather_target",
     *   "type": "record",
     *   "name": "id_measurement_rs_gather_target",
     *   "fields": [
     *     { "name": "AI_4470", "type": [ "string", "null" ], "doc": "FIELD" },
     *     { "name": "AI_122", "type": [ "double", "null" ], "doc": "FIELD" },
     *     { "name": "device", "type": [ "string", "null" ], "doc": "TAG" },
     *     { "name": "diff", "type": [ "double", "null" ], "doc": "TAG" }
     *   ]
     * }
     * </pre>
     *
     * @param database     库名
     * @param table        表名
     * @param avroColumns  列信息
     * @return Avro Schema
     */
    public static Schema makeInfluxdbAvroSchema(String database, String table, List<Column> avroColumns) {
        // Same layout as the TDengine schema, but without the leading "tbname" field.
        StringBuilder sb = new StringBuilder();
        sb.append("{")
            .append("\t\"namespace\"").append(": ").append(String.format("\"%s\"", database)).append(", \n")
            .append("\t\"type\"").append(": ").append("\"record\"").append(", \n")
            .append("\t\"name\"").append(": ").append(String.format("\"%s\"", table)).append(", \n")
            .append("\t\"fields\"").append(": ").append("[\n");

        for (Column column : avroColumns) {
            sb.append("\t\t{")
                .append("\"name\"").append(": ").append("\"").append(column.getField()).append("\"").append(",")
                .append("\"type\"").append(": [").append("\"").append(column.getType()).append("\"")
                .append(", \"null\"").append("],")
                .append("\"doc\"").append(": ");
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append("\"").append("TAG").append("\"");
            } else {
                sb.append("\"").append("FIELD").append("\"");
            }
            sb.append("}, \n");
        }

        // With an empty column list this trim removes "[\n" plus the tab before it, so the text no
        // longer parses. At least one column is required here.
        sb.setLength(sb.length() - ", \n".length());
        sb.append("\n");
        sb.append("\t]\n");
        sb.append("}");

        // Logs the full schema text before it is parsed, so it is visible even when parsing fails.
        LOGGER.info("Avro schema: {}", sb.toString());

        return new Schema.Parser().parse(sb.toString());
    }


}
