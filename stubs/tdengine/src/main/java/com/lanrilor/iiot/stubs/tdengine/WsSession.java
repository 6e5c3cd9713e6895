// Stand-in for taosAdapter's WebSocket SQL interface (/ws), which the TDengine JDBC driver uses
// when batch fetching is on: connect, binary queries with raw-block fetches, and stmt2 prepared
// inserts (init, prepare, binary bind, exec, close). One session per connection; the SQL runs on
// the stand-in's TdEngine like the REST endpoint's.
package com.lanrilor.iiot.stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WsSession extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final AtomicLong IDS = new AtomicLong(1);
    private static final Pattern INSERT = Pattern.compile("(?is)\\s*insert\\s+into\\s+\\?\\s+using\\s+([^\\s(]+)\\s*tags\\s*\\(.*");
    /** TDengine type codes of the stand-in's type names. */
    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        String[] names = {"BOOL", "TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT", "DOUBLE", "VARCHAR", "TIMESTAMP", "NCHAR"};
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], i + 1);
        }
        TYPES.put("VARBINARY", 16);
    }

    private final TDengineStandIn owner;
    private String db;
    private final Map<Long, TdEngine.Result> results = new HashMap<>();
    private final Map<Long, String> stmtTables = new HashMap<>();
    private final Map<Long, List<String>> stmtInserts = new HashMap<>();

    WsSession(TDengineStandIn owner) {
        this.owner = owner;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof TextWebSocketFrame) {
            JSONObject req = JSON.parseObject(((TextWebSocketFrame) frame).text());
            JSONObject resp = text(req.getString("action"), req.getJSONObject("args"));
            if (resp != null) {
                ctx.writeAndFlush(new TextWebSocketFrame(resp.toJSONString()));
            }
        } else if (frame instanceof BinaryWebSocketFrame) {
            ByteBuf in = frame.content();
            long reqId = in.readLongLE();
            long id = in.readLongLE();
            long type = in.readLongLE();
            in.readShortLE(); // version
            if (type == 6) {
                String sql = in.readCharSequence(in.readIntLE(), StandardCharsets.UTF_8).toString();
                ctx.writeAndFlush(new TextWebSocketFrame(query(reqId, sql).toJSONString()));
            } else if (type == 7) {
                ctx.writeAndFlush(new BinaryWebSocketFrame(fetch(reqId, id)));
            } else if (type == 9) {
                in.readIntLE(); // column index, -1: all
                JSONObject resp = answer("stmt2_bind", reqId);
                try {
                    bind(id, in.slice());
                } catch (RuntimeException e) {
                    fail(resp, TdEngine.ERR_INTERNAL, String.valueOf(e.getMessage()));
                }
                resp.put("stmt_id", id);
                ctx.writeAndFlush(new TextWebSocketFrame(resp.toJSONString()));
            }
        }
    }

    private JSONObject text(String action, JSONObject args) {
        long reqId = args == null ? 0 : args.getLongValue("req_id");
        JSONObject resp = answer(action, reqId);
        try {
            switch (action) {
                case "conn":
                    if (!owner.authorized("Basic " + java.util.Base64.getEncoder().encodeToString(
                            (args.getString("user") + ":" + args.getString("password")).getBytes(StandardCharsets.UTF_8)))) {
                        return fail(resp, 0x0357, "Authentication failure");
                    }
                    db = args.getString("db");
                    // The version is a fixed string here, whereas taosAdapter reports the version
                    // of the server it fronts.
                    resp.put("version", "3.3.6.0");
                    return resp;
                case "free_result":
                    results.remove(args.getLongValue("id"));
                    return null;
                case "stmt2_init": {
                    long id = IDS.getAndIncrement();
                    stmtInserts.put(id, new ArrayList<>());
                    resp.put("stmt_id", id);
                    return resp;
                }
                case "stmt2_prepare":
                    return prepare(resp, args.getLongValue("stmt_id"), args.getString("sql"));
                case "stmt2_exec": {
                    long id = args.getLongValue("stmt_id");
                    int affected = 0;
                    for (String sql : stmtInserts.get(id)) {
                        affected += ((Number) owner.engine.execute(sql, db).rows.get(0).get(0)).intValue();
                    }
                    stmtInserts.get(id).clear();
                    resp.put("stmt_id", id);
                    resp.put("affected", affected);
                    return resp;
                }
                case "stmt2_close":
                    stmtInserts.remove(args.getLongValue("stmt_id"));
                    stmtTables.remove(args.getLongValue("stmt_id"));
                    resp.put("stmt_id", args.getLongValue("stmt_id"));
                    return resp;
                default:
                    // Actions not listed above fail in this stub, whereas taosAdapter serves more
                    // of them.
                    return fail(resp, 0xFFFF, "action not served: " + action);
            }
        } catch (TdException e) {
            return fail(resp, e.code, e.getMessage());
        } catch (Exception e) {
            return fail(resp, TdEngine.ERR_INTERNAL, String.valueOf(e.getMessage()));
        }
    }

    private JSONObject query(long reqId, String sql) {
        JSONObject resp = answer("binary_query", reqId);
        try {
            TdEngine.Result r = owner.engine.execute(sql, db);
            boolean update = r.meta.size() == 1 && "affected_rows".equals(r.meta.get(0)[0]);
            long id = IDS.getAndIncrement();
            resp.put("id", id);
            resp.put("is_update", update);
            resp.put("affected_rows", update ? r.rows.get(0).get(0) : 0);
            if (!update) {
                results.put(id, r);
                List<Object> names = new ArrayList<>();
                List<Object> types = new ArrayList<>();
                List<Object> lengths = new ArrayList<>();
                List<Object> zeros = new ArrayList<>();
                for (Object[] m : r.meta) {
                    names.add(m[0]);
                    // Type names missing from TYPES go out as VARCHAR (8) here, whereas TDengine
                    // gives unsigned, JSON and other types codes of their own.
                    types.add(TYPES.getOrDefault(String.valueOf(m[1]), 8));
                    lengths.add(m[2]);
                    zeros.add(0);
                }
                resp.put("fields_count", names.size());
                resp.put("fields_names", names);
                resp.put("fields_types", types);
                resp.put("fields_lengths", lengths);
                resp.put("fields_precisions", zeros);
                resp.put("fields_scales", new ArrayList<>(zeros));
                // Precision is always 0 (milliseconds) here, whereas taosAdapter reports the
                // database's precision, which may be micro- or nanoseconds.
                resp.put("precision", 0);
            }
            return resp;
        } catch (TdException e) {
            return fail(resp, e.code, e.getMessage());
        } catch (Exception e) {
            return fail(resp, TdEngine.ERR_INTERNAL, String.valueOf(e.getMessage()));
        }
    }

    /** The whole result as one raw block, then "finished". */
    private ByteBuf fetch(long reqId, long id) {
        // One fetch returns every row, and the next fetch for the same id reports finished,
        // whereas taosAdapter may spread a large result over several fetches.
        TdEngine.Result r = results.remove(id);
        ByteBuf out = Unpooled.buffer();
        out.writeLongLE(-1L).writeLongLE(8).writeShortLE(1).writeLongLE(0).writeLongLE(reqId).writeIntLE(0).writeIntLE(0);
        out.writeLongLE(id).writeByte(r == null ? 1 : 0);
        if (r != null) {
            ByteBuf block = block(r);
            out.writeIntLE(block.readableBytes()).writeBytes(block);
        }
        return out;
    }

    private static ByteBuf block(TdEngine.Result r) {
        int rows = r.rows.size();
        int cols = r.meta.size();
        ByteBuf head = Unpooled.buffer();
        ByteBuf data = Unpooled.buffer();
        List<Integer> lengths = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            int type = TYPES.getOrDefault(String.valueOf(r.meta.get(c)[1]), 8);
            head.writeByte(type).writeIntLE(((Number) r.meta.get(c)[2]).intValue());
            if (type == 8) {
                ByteBuf values = Unpooled.buffer();
                for (List<Object> row : r.rows) {
                    Object v = row.get(c);
                    if (v == null) {
                        data.writeIntLE(-1);
                    } else {
                        byte[] b = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                        data.writeIntLE(values.writerIndex());
                        values.writeShortLE(b.length).writeBytes(b);
                    }
                }
                lengths.add(values.readableBytes());
                data.writeBytes(values);
                continue;
            }
            byte[] bitmap = new byte[(rows + 7) >> 3];
            ByteBuf values = Unpooled.buffer();
            for (int i = 0; i < rows; i++) {
                Object v = r.rows.get(i).get(c);
                if (v == null) {
                    bitmap[i >> 3] |= (byte) (1 << (7 - (i & 7)));
                }
                switch (type) {
                    case 1: values.writeByte(v != null && (v instanceof Boolean ? (Boolean) v : ((Number) v).intValue() != 0) ? 1 : 0); break;
                    case 2: values.writeByte(v == null ? 0 : ((Number) v).intValue()); break;
                    case 3: values.writeShortLE(v == null ? 0 : ((Number) v).intValue()); break;
                    case 4: values.writeIntLE(v == null ? 0 : ((Number) v).intValue()); break;
                    case 6: values.writeFloatLE(v == null ? 0 : ((Number) v).floatValue()); break;
                    case 7: values.writeDoubleLE(v == null ? 0 : ((Number) v).doubleValue()); break;
                    case 9: values.writeLongLE(v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : TdEngine.parseTimestamp(v.toString())); break;
                    default: values.writeLongLE(v == null ? 0 : ((Number) v).longValue());
                }
            }
            lengths.add(values.readableBytes());
            data.writeBytes(bitmap).writeBytes(values);
        }
        ByteBuf block = Unpooled.buffer();
        block.writeIntLE(1).writeIntLE(0).writeIntLE(rows).writeIntLE(cols).writeIntLE(0).writeLongLE(0);
        block.writeBytes(head);
        for (int len : lengths) {
            block.writeIntLE(len);
        }
        block.writeBytes(data);
        block.setIntLE(4, block.readableBytes());
        return block;
    }

    /** "INSERT INTO ? USING st TAGS (?..) VALUES (?..)": the table name, every tag and every column of the super table. */
    private JSONObject prepare(JSONObject resp, long id, String sql) throws Exception {
        Matcher m = INSERT.matcher(sql);
        // Only this insert form is prepared here, whereas taosAdapter's stmt2 also prepares other
        // inserts and queries.
        if (!m.matches()) {
            return fail(resp, TdEngine.ERR_SYNTAX, "only INSERT INTO ? USING <stable> TAGS (..) VALUES (..) is served");
        }
        String stable = m.group(1);
        stmtTables.put(id, stable);
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(field("tbname", 8, 192, 4));
        TdEngine.Result d = owner.engine.execute("DESCRIBE " + stable, db);
        for (String kind : new String[]{"TAG", ""}) {
            for (List<Object> row : d.rows) {
                if (kind.equals(row.get(3))) {
                    fields.add(field((String) row.get(0), TYPES.getOrDefault(String.valueOf(row.get(1)), 8), ((Number) row.get(2)).intValue(), kind.isEmpty() ? 1 : 2));
                }
            }
        }
        resp.put("stmt_id", id);
        resp.put("is_insert", true);
        resp.put("fields_count", fields.size());
        resp.put("fields", fields);
        return resp;
    }

    /** A stmt2 bind block: per table its name, tags and columns; kept as INSERT statements until exec. */
    private void bind(long id, ByteBuf b) {
        int count = b.getIntLE(4);
        int tagCount = b.getIntLE(8);
        int colCount = b.getIntLE(12);
        int namesAt = b.getIntLE(16);
        int tagsAt = b.getIntLE(20);
        int colsAt = b.getIntLE(24);
        int namePos = namesAt + 2 * count;
        int tagPos = tagsAt + 4 * count;
        int colPos = colsAt + 4 * count;
        for (int t = 0; t < count; t++) {
            int nameLen = b.getShortLE(namesAt + 2 * t) & 0xFFFF;
            String name = b.toString(namePos, nameLen, StandardCharsets.UTF_8).replace("\0", "");
            namePos += nameLen;
            List<List<String>> tags = new ArrayList<>();
            if (tagsAt > 0) {
                for (int c = 0; c < tagCount; c++) {
                    tags.add(column(b, tagPos));
                    tagPos += b.getIntLE(tagPos);
                }
            }
            List<List<String>> cols = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                cols.add(column(b, colPos));
                colPos += b.getIntLE(colPos);
            }
            // the name as bound: plain or already quoted
            String table = name.startsWith("`") ? name : "`" + name.replace("`", "``") + "`";
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" USING ").append(stmtTables.get(id));
            if (!tags.isEmpty()) {
                sql.append(" TAGS (");
                for (int c = 0; c < tags.size(); c++) {
                    sql.append(c == 0 ? "" : ", ").append(tags.get(c).get(0));
                }
                sql.append(")");
            }
            sql.append(" VALUES");
            for (int row = 0; row < cols.get(0).size(); row++) {
                sql.append(" (");
                for (int c = 0; c < cols.size(); c++) {
                    sql.append(c == 0 ? "" : ", ").append(cols.get(c).get(row));
                }
                sql.append(")");
            }
            stmtInserts.get(id).add(sql.toString());
        }
    }

    /** One bound column as SQL literals: totalLength, type, num, isNull[num], haveLength, [lengths], bufferLength, buffer. */
    private static List<String> column(ByteBuf b, int at) {
        int type = b.getIntLE(at + 4);
        int num = b.getIntLE(at + 8);
        int p = at + 12;
        boolean[] isNull = new boolean[num];
        for (int i = 0; i < num; i++) {
            isNull[i] = b.getByte(p++) == 1;
        }
        boolean haveLength = b.getByte(p++) == 1;
        int[] lens = new int[num];
        for (int i = 0; haveLength && i < num; i++) {
            lens[i] = b.getIntLE(p);
            p += 4;
        }
        p += 4; // buffer length
        List<String> out = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            String v;
            switch (type) {
                case 1: v = b.getByte(p) != 0 ? "true" : "false"; p += 1; break;
                case 2: v = String.valueOf(b.getByte(p)); p += 1; break;
                case 3: v = String.valueOf(b.getShortLE(p)); p += 2; break;
                case 4: v = String.valueOf(b.getIntLE(p)); p += 4; break;
                case 6: v = String.valueOf(b.getFloatLE(p)); p += 4; break;
                case 7: v = String.valueOf(b.getDoubleLE(p)); p += 8; break;
                case 5: case 9: v = String.valueOf(b.getLongLE(p)); p += 8; break;
                default:
                    v = "'" + b.toString(p, lens[i], StandardCharsets.UTF_8).replace("\\", "\\\\").replace("'", "\\'") + "'";
                    p += lens[i];
            }
            out.add(isNull[i] ? "NULL" : v);
        }
        return out;
    }

    private static Map<String, Object> field(String name, int type, int bytes, int bindType) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", name);
        f.put("field_type", type);
        f.put("precision", 0);
        f.put("scale", 0);
        f.put("bytes", bytes);
        f.put("bind_type", bindType);
        return f;
    }

    private static JSONObject answer(String action, long reqId) {
        JSONObject resp = new JSONObject(new LinkedHashMap<>());
        resp.put("code", 0);
        resp.put("message", "");
        resp.put("action", action);
        resp.put("req_id", reqId);
        resp.put("timing", 0);
        return resp;
    }

    private static JSONObject fail(JSONObject resp, int code, String message) {
        resp.put("code", code);
        resp.put("message", message);
        return resp;
    }
}
