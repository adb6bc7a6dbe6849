/*
 * Holds the status code, ETag and body text taken from one HTTP response.
 */
package com.netease.etag;

/**
 * 抽离HttpClient.execute(httpuri)返回值的元素
 * 
 */
public class HttpResult {
    public int statusCode;
    public String etag;
    public String body;
}
