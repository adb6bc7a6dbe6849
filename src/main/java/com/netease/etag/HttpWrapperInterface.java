package com.netease.etag;

import java.io.IOException;

/**
 * 包装httpclient, 为etagcache使用，主要提供请求取key和内部http请求，填充etag,统一返回结果
 * 
 */
public interface HttpWrapperInterface<T> {

    /**
     * 用request的url、method、header、entity组成字符串，作为缓存key的原始值，如果domain迁移，缓存的设计需要处理
     */
    String getRawKey();

    /**
     * 给http请求对象添加etag字段
     * 
     * @param etag
     */
    void addEtagHeader(String etag);

    /**
     * 发送请求
     */
    HttpResult excute() throws IOException;

    /**
     * 替换成服务器body,收到304时第二个参数为true
     * 
     * @param body
     * @param create200Status
     */
    void useCacheBody(String body, boolean create200Status);

    /**
     * 返回完整response信息
     */
    T getFullResponse();
}
