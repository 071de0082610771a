/*
 * Holds the SDK's settings as static fields: version and charset constants, the endpoint and
 * access keys, upload block and slice sizes, HTTP timeouts and pool size, and resumable-upload
 * limits. Non-final fields can be changed at runtime, but values copied during class loading stay
 * fixed. PUT_THRESHOLD takes BLOCK_SIZE when Config loads, and Client reads the timeouts and
 * MAX_CONNECTIONS once when it builds its shared HttpClient. BLOCK_SIZE is 16 times SLICE_SIZE
 * (4194304 against 262144 bytes). The 870000 ms token refresh interval, 14.5 minutes, stays under
 * the 900-second cap that PutPolicy.token places on expires.
 */
package com.pingan.iobs.sdk.common;

import java.nio.charset.Charset;

/**
 * SDK基础参数配置
 */
public class Config {
    /**
     * 码包SDK版本
     */
    public static final String VERSION = "6.1.9";
    /**
     * HTTP请求字符集编码 :utf-8
     */
    public static final String CHARSET = "utf-8";

    public static final int ERROR_CODE = 0;
    /**
     * HTTP请求字符集编码 :utf-8
     */
    public static final Charset UTF_8 = Charset.forName(CHARSET);
    /**
     * 对象存储API endpoint地址
     */
    public static String HOST = "http://storage.example";

    /**
     * 对象存储 API 使用的AK
     */
    public static String ACCESS_KEY = "";

    /**
     * 对象存储 API 使用的SK
     */
    public static String SECRET_KEY = "";

    /**
     * 对象存储分块上传，分块大小(不能随意改动) :4M
     */
    public static int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * 对象存储分块上传，分片大小 :256K
     */
    public static int SLICE_SIZE = 256 * 1024;

    /**
     * 文件读取到内存的阈值 :BLOCK_SIZE
     */
    public static int PUT_THRESHOLD = BLOCK_SIZE;

    /**
     * HTTP连接的 Socket 超时，单位毫秒 : 默认30分钟 = 30 * 60 * 1000 ms
     */
    public static int SOCKET_TIMEOUT = 1800000;

    /**
     * HTTP建立连接及从连接池获取连接的超时时间，单位毫秒 ：默认30秒 = 30 * 1000 ms
     */
    public static int CONNECTION_TIMEOUT = 30000;

    /**
     * HTTP 线程池的最大线程数
     */
    public static int MAX_CONNECTIONS = 40;

    /**
     * 临时文件路径
     */
    public static String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir");

    /**
     * 断点上传：文件大小阈值500M
     */
    public static final long BIG_FILE_THRESHOLD = 500 * 1024 * 1024;

    /**
     * 断点上传：分片大小：5M
     */
    public static final int BIG_FILE_SLICE_SIZE = 5 * 1024 * 1024;

    /**
     * 断点上传缓存文件名模板
     */
    public static final String BIG_FILE_CACHE_FILE_FORMATTER = "%s/%s_%s.json";

    /**
     * 断点上传缓存文件刷新频率
     */
    public static int BIG_FILE_CACHE_REFRESH_RATE = 10;

    /**
     * 断点上传过程中上传凭证刷新时间间隔：14.5min
     */
    public static int BIG_FILE_TOKEN_REFRESH_INTERVAL = 870000;

    /**
     * 断点上传过程中是否全文件校验断点缓存中的数据正确性
     */
    public static boolean BIG_FILE_IS_ETAG_VALIDATE = true;
}
