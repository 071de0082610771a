/*
 * Builds the HttpClient that Client shares, from Config values. CONNECTION_TIMEOUT bounds both
 * connecting and waiting for a pooled connection, and SOCKET_TIMEOUT bounds reads. MAX_CONNECTIONS
 * caps the pool both per route and in total, so one host may take every connection.
 */
package com.pingan.iobs.sdk.http;

import com.pingan.iobs.sdk.common.Config;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/**
 * Http请求客服端工厂
 */
public class HttpClientFactory {

    public static HttpClient createHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Config.CONNECTION_TIMEOUT)
                .setConnectTimeout(Config.CONNECTION_TIMEOUT)
                .setSocketTimeout(Config.SOCKET_TIMEOUT)
                .build();
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnPerRoute(Config.MAX_CONNECTIONS)
                .setMaxConnTotal(Config.MAX_CONNECTIONS)
                .build();
    }
}
