// Stand-in for TDengine (taosAdapter's REST SQL endpoint) and for the "TDengine proxy" write
// service that tdstore sends gzip batches to, and for taosAdapter's WebSocket SQL interface
// (/ws, see WsSession) on the same port. Not TDengine: a small HTTP server over an H2 database
// that answers the SQL subset the platform sends, in the TDengine REST answer format.
package com.lanrilor.iiot.stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TDengineStandIn implements AutoCloseable {

    private final EventLoopGroup group = new NioEventLoopGroup(4);
    private final Channel server;
    final TdEngine engine;
    final String user;
    final String password;

    private TDengineStandIn(int port, String jdbcUrl, String user, String password) throws Exception {
        this.engine = new TdEngine(jdbcUrl);
        this.user = user;
        this.password = password;
        this.server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(256 << 20),
                                new WebSocketServerProtocolHandler("/ws", null, true, 256 << 20),
                                new WebSocketFrameAggregator(256 << 20), new WsSession(TDengineStandIn.this), new Http());
                    }
                }).bind(new InetSocketAddress("127.0.0.1", port)).sync().channel();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with an in-memory database and user root/taosdata. */
    public static TDengineStandIn start(int port) throws Exception {
        return start(port, "jdbc:h2:mem:tdengine" + System.nanoTime() + ";DB_CLOSE_DELAY=-1", "root", "taosdata");
    }

    public static TDengineStandIn start(int port, String h2Url, String user, String password) throws Exception {
        String url = h2Url + ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE,KEY,VALUES,TOP,MINUTE,SECOND,HOUR,DAY,MONTH,YEAR,USER";
        return new TDengineStandIn(port, url, user, password);
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    @Override
    public void close() throws Exception {
        server.close().sync();
        group.shutdownGracefully().sync();
        engine.close();
    }

    /** Arguments: port [h2 file path, e.g. ./data/tdengine] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6041;
        String h2 = args.length > 1 ? "jdbc:h2:file:" + args[1] : "jdbc:h2:mem:tdengine;DB_CLOSE_DELAY=-1";
        TDengineStandIn s = start(port, h2, System.getProperty("tdengine.user", "root"), System.getProperty("tdengine.password", "taosdata"));
        System.out.println("TDengine stand-in listening on 127.0.0.1:" + s.port());
    }

    /** The plain HTTP requests: REST SQL and the write proxy. */
    private final class Http extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            if (uri.path().startsWith("/rest/sql")) {
                resp = sql(req, uri.path());
            } else if (uri.path().equals("/TDengineProxyGzip")) {
                resp = proxy(req, uri.rawQuery());
            }
            resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
            if (HttpUtil.isKeepAlive(req)) {
                ctx.writeAndFlush(resp);
            } else {
                ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    private FullHttpResponse sql(FullHttpRequest ex, String path) {
        try {
            if (!"POST".equals(ex.method().name())) {
                return reply(405, error(0xFFFF, "method not allowed"));
            }
            if (!authorized(ex.headers().get("Authorization"))) {
                return reply(401, error(0x0357, "Authentication failure"));
            }
            // Only the path picks the database. Query parameters such as tz or req_id, which
            // taosAdapter reads, are ignored here.
            String db = path.length() > "/rest/sql/".length() ? path.substring("/rest/sql/".length()) : null;
            String body = new String(readBody(ex, false), StandardCharsets.UTF_8);
            TdEngine.Result r = engine.execute(body, db);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", 0);
            List<List<Object>> meta = new ArrayList<>();
            for (Object[] m : r.meta) {
                meta.add(List.of(m));
            }
            out.put("column_meta", meta);
            out.put("data", r.rows);
            out.put("rows", r.rows.size());
            return reply(200, JSON.toJSONString(out, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        } catch (TdException e) {
            return reply(200, error(e.code, e.getMessage()));
        } catch (Exception e) {
            return reply(200, error(TdEngine.ERR_INTERNAL, String.valueOf(e.getMessage())));
        }
    }

    /** POST /TDengineProxyGzip?database=&measurement= with a gzip JSON list; answers "success". */
    @SuppressWarnings("unchecked")
    private FullHttpResponse proxy(FullHttpRequest ex, String rawQuery) {
        try {
            Map<String, String> q = query(rawQuery);
            byte[] body = readBody(ex, true);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Object o : JSONArray.parseArray(new String(body, StandardCharsets.UTF_8))) {
                items.add((Map<String, Object>) o);
            }
            engine.proxyWrite(q.get("database"), q.get("measurement"), items);
            return replyText(200, "success");
        } catch (Exception e) {
            return replyText(500, "error: " + e.getMessage());
        }
    }

    boolean authorized(String header) {
        // Only Basic credentials pass. taosAdapter also accepts a "Taosd" token from /rest/login,
        // which gets 401 in this stub.
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.equals(user + ":" + password);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readBody(FullHttpRequest ex, boolean gzip) throws IOException {
        byte[] data = ByteBufUtil.getBytes(ex.content());
        boolean compressed = gzip || "gzip".equalsIgnoreCase(ex.headers().get("Content-Encoding"));
        if (compressed && data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data));
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                return out.toByteArray();
            }
        }
        return data;
    }

    private static String error(int code, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("desc", desc);
        return JSON.toJSONString(m);
    }

    private static FullHttpResponse reply(int status, String json) {
        return send(status, "application/json", json);
    }

    private static FullHttpResponse replyText(int status, String text) {
        return send(status, "text/plain; charset=utf-8", text);
    }

    private static FullHttpResponse send(int status, String type, String text) {
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        r.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        return r;
    }
}
