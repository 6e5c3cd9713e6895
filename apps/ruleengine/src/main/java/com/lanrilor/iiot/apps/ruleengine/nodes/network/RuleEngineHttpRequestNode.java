/*
 * Sends one outbound HTTP request per message with OkHttp and turns the reply into a new message.
 * processMessage merges settings with message props (url, method, headers), attaches a JSON body
 * only for POST, PUT or PATCH, adds auth and Content-Type headers, then executes synchronously on
 * a client built for that call. The reply body is converted according to the "ret" setting, and
 * status, URL and headers become props. Status dots go yellow while sending, green or red by
 * status code, red on connection failure, and blue when complete runs at the end of
 * processMessage.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.network;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineHttpRequestNode extends AbsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleEngineHttpRequestNode.class);
    private String method;
    private String url;
    /**
     * When "query", a Map payload is appended to the URL as a query string.
     */
    private String paytoqs;
    private String authType;
    private Map<String, Object> credentials;
    private Boolean persist;
    private String proxy;
    private Boolean senderr;
    private Boolean insecureHTTPParser;
    /**
     * Selects reply conversion: "txt", "bin" or "obj"; any other value yields a null payload.
     */
    private String ret;
    /**
     * Each entry is read through its "keyValue" and "valueValue" keys in parseHeaders.
     */
    private List<Map<String, Object>> headers;
    private String tls;

    public RuleEngineHttpRequestNode(Map<String, Object> ruleEngineNodeMap) {
        super(ruleEngineNodeMap);
        Map<String, Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.method = MapUtils.getString(settings, "method", "POST");
        this.url = MapUtils.getString(settings, "url");
        this.paytoqs = MapUtils.getString(settings, "paytoqs");
        this.authType = MapUtils.getString(settings, "authType");
        this.credentials = MapUtils.getMap(settings, "credentials");
        this.persist = MapUtils.getBoolean(settings, "persist");
        this.proxy = MapUtils.getString(settings, "proxy");
        this.senderr = MapUtils.getBoolean(settings, "senderr");
        this.insecureHTTPParser = MapUtils.getBoolean(settings, "senderr");
        this.ret = MapUtils.getString(settings, "ret");
        // Unlike the MapUtils reads, this direct get requires settings to be non-null.
        this.headers = (List<Map<String, Object>>) settings.get("headers");
        this.tls = MapUtils.getString(settings, "tls");
    }

    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        if (!getActive()) {
            LOGGER.info("规则引擎【{}】HttpRequest节点【{}】未激活", getFlowName(), getName());
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
        sendStatus(this, "blue", "dot", "HttpRequest 请求完成", "HttpRequest");
    }

    @Override
    public Message processMessage(Message message) {
        LOGGER.info("规则引擎->http request节点初始化信息{}", message);
        sendStatus(this, "yellow", "ring", "HttpRequest 请求中...", "HttpRequest");
        // Props are cast directly, so a value of another type throws ClassCastException before any
        // request is sent.
        String urlByMessage = (String) message.getProp("url");
        String methodByMessage = (String) message.getProp("method");
        Map<String, Object> headersByMessage = (Map<String, Object>) message.getProp("headers");
        Map<String, Object> cookiesByMessage = (Map<String, Object>) message.getProp("cookies");
        Object payloadByMessage = message.getPayload();
        Boolean rejectUnauthorizedByMessage = (Boolean) message.getProp("rejectUnauthorized");
        Boolean followRedirectsByMessage = (Boolean) message.getProp("followRedirects");
        Integer requestTimeoutByMessage = (Integer) message.getProp("requestTimeout");
        String finalPayload;
        // A String payload is sent as is; anything else is serialised to JSON text with fastjson.
        if (payloadByMessage instanceof String) {
            finalPayload = (String) payloadByMessage;
        } else {
            finalPayload = JSONObject.toJSONString(payloadByMessage);
        }
        // The configured URL wins; the message's "url" prop is used only when the setting is
        // blank.
        String finalUrl = this.url;
        if (StringUtils.isBlank(finalUrl)) {
            finalUrl = urlByMessage;
        }
        if ("query".equals(this.paytoqs)) {
            if (payloadByMessage instanceof Map) {
                if (finalUrl.contains("?")) {
                    finalUrl = finalUrl + "&" + mapToQueryString((Map) payloadByMessage);
                } else {
                    finalUrl = finalUrl + "?" + mapToQueryString((Map) payloadByMessage);
                }
            }
        }
        String finalMethod = new String(this.method);
        // A blank setting or "use" takes the method from the message's "method" prop instead.
        if (StringUtils.isBlank(finalMethod) || ObjectUtil.equals(finalMethod, "use")) {
            finalMethod = methodByMessage;
        }
        // Headers from settings are applied after the message's, so they win on an exact key
        // match.
        Map<String, Object> finalHeaders = parseHeaders(headersByMessage);
        //创建OkHttpClient实例
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        //创建请求体
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), finalPayload);
        //创建Request对象
        Request.Builder httpRequestBuilder = new Request.Builder().url(finalUrl);
        // Case-sensitive: only exact "POST", "PUT" or "PATCH" gets a body; any other method,
        // including "post", is sent without one.
        if ("POST".equals(finalMethod) || "PUT".equals(finalMethod) || "PATCH".equals(finalMethod)) {
            httpRequestBuilder.method(finalMethod, body);
        } else {
            httpRequestBuilder.method(finalMethod, null);
        }
        // Each value is sent via toString; Content-Type is added with addHeader further down, so a
        // Content-Type header from settings or message is kept next to it rather than replaced.
        for (String headerName : finalHeaders.keySet()) {
            httpRequestBuilder.addHeader(headerName, finalHeaders.get(headerName).toString());
        }

        // Unknown authType values add no header, and empty credentials add none for any type;
        // bearer takes its token from the "password" entry.
        if (StringUtils.isNotBlank(authType)) {
            if ("basic".equals(authType)) {
                if (credentials != null && credentials.size() > 0) {
                    String username = MapUtils.getString(credentials, "user");
                    String password = MapUtils.getString(credentials, "password");
                    // Credentials.basic already yields the "Basic " prefix
                    httpRequestBuilder.addHeader("Authorization", Credentials.basic(username, password));
                }
            } else if ("digest".equals(authType)) {
                if (credentials != null && credentials.size() > 0) {
                    String username = MapUtils.getString(credentials, "user");
                    String password = MapUtils.getString(credentials, "password");
                    httpRequestBuilder.addHeader("Authorization", "Digest " + Credentials.basic(username, password));
                }
            } else if ("bearer".equals(authType)) {
                if (credentials != null && credentials.size() > 0) {
                    String token = MapUtils.getString(credentials, "password");
                    httpRequestBuilder.addHeader("Authorization", "Bearer " + token);
                }
            }
        }
        // Only adds the header; the client itself is built afresh on every call.
        if (persist != null && persist) {
            httpRequestBuilder.addHeader("Connection", "keep-alive");
        }
        if (StringUtils.isNotBlank(this.proxy)) {
            String proxyHost = "";
            Integer proxyPort = 0;
            Boolean enableProxy = true;
            if (enableProxy) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                okClientBuilder.proxy(proxy);
            }
        }
        // 默认传输json
        httpRequestBuilder.addHeader("Content-Type", "application/json");
        Request httpRequest = httpRequestBuilder.build();
        OkHttpClient client = okClientBuilder.build();
        //使用OkHttpClient的newCall方法来发起请求
        Response response = null;
        try {
            // Blocks the current thread until the reply or an IOException arrives.
            response = client.newCall(httpRequest).execute();
            LOGGER.info("规则引擎->http request节点请求返回体{}", response);
            Object finalPayloadByResponse = parseResponseBody(response);
            // The new message keeps the incoming payload data type, whatever conversion "ret"
            // applied.
            Message newMessage = new Message(message.getRuleEngineId(), message.getPayloadDataType(), finalPayloadByResponse, this.getRuntimeContext());
            int statusCode = response.code();
            // Stored as text, e.g. "404"; the response node accepts both text and Integer.
            newMessage.setProp("statusCode", Message.EnumDataType.TEXT, statusCode + "");
            Headers headersByOk = response.headers();
            Map<String, Object> headers = new HashMap<>();
            if (headersByOk != null) {
                for (String name : headersByOk.names()) {
                    // OkHttp's Headers.get returns the last value for a name, so repeated reply
                    // headers collapse to one.
                    headers.put(name, headersByOk.get(name));
                }
            }
            String responseUrl = response.request().url().toString();
            newMessage.setProp("responseUrl", Message.EnumDataType.TEXT, responseUrl);
            newMessage.setProp("headers", Message.EnumDataType.TEXT, headers);
            // Only 2xx counts as success; e.g. 304 shows red.
            if (statusCode >= 200 && statusCode < 300) {
                sendStatus(this, "green", "dot", "HttpRequest 请求成功:" + statusCode, "HttpRequest");
            } else {
                sendStatus(this, "red", "dot", "HttpRequest 响应错误:" + statusCode, "HttpRequest");
            }
            LOGGER.info("规则引擎->http request节点处理后信息{}", newMessage);
            // complete sets the blue status right after, replacing the green or red one.
            this.complete(newMessage);
            return newMessage;
        } catch (IOException e) {
            sendStatus(this, "red", "dot", "HttpRequest 连接失败", "HttpRequest");
            // The failure propagates as an unchecked exception; finally still closes any response
            // that was obtained.
            throw new RuntimeException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Copies the message's headers, then overlays the configured list; an item without "keyValue"
     * throws on toString.
     */
    private Map<String, Object> parseHeaders(Map<String, Object> headersByMessage) {
        Map<String, Object> headersResult = new HashMap<>();
        if (headersByMessage != null && headersByMessage.size() > 0) {
            for (Map.Entry<String, Object> entry : headersByMessage.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                headersResult.put(key, value);
            }
        }
        if (this.headers != null && this.headers.size() > 0) {
            for (Map<String, Object> headItem : headers) {
                headersResult.put(headItem.get("keyValue").toString(), headItem.get("valueValue"));
            }
        }
        return headersResult;
    }

    private Object parseResponseBody(Response response) {
        ResponseBody responseBody = response.body();
        Object finalPayloadByResponse = null;
        try {
            if ("txt".equals(this.ret)) {
                finalPayloadByResponse = responseBody.string();
            } else if ("bin".equals(this.ret)) {
                finalPayloadByResponse = responseBody.bytes();
            } else if ("obj".equals(this.ret)) {
                String resStr = responseBody.string();
                try {
                    // When parsing fails the raw string is returned instead, so "obj" can still
                    // yield text.
                    finalPayloadByResponse = JSONObject.parse(resStr);
                } catch (Exception e) {
                    finalPayloadByResponse = resStr;
                    LOGGER.error("规则引擎->http request节点解析返回数据为Json失败，将返回字符串");
                }
            }
            return finalPayloadByResponse;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins URL-encoded key=value pairs with "&"; a null value gives "key=", and on an encoding
     * error the raw key and value are used.
     */
    public String mapToQueryString(Map<String, Object> params) {
        return params.entrySet().stream()
                .map(entry -> {
                    try {
                        String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                        String value = entry.getValue() != null ? URLEncoder.encode(entry.getValue().toString(), "UTF-8") : "";
                        return key + "=" + value;
                    } catch (Exception e) {
                        return entry.getKey() + "=" + entry.getValue();
                    }
                })
                .collect(Collectors.joining("&"));
    }
}
