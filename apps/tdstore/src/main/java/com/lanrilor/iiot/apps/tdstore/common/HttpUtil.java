package com.lanrilor.iiot.apps.tdstore.common;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * http请求工具
 */
public class HttpUtil {

    /**
     * One shared pooled client serves all calls, and reads time out after 60 s.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(TDStoreConstant.CONNECT_TIMEOUT_MS)
                    .setSocketTimeout(60000)
                    .build())
            .build();

    /**
     * POST请求，返回响应内容
     */
    public static String post(String url, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // Closing the response releases the connection. The status is not checked, so an error
        // body is returned like any other.
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
