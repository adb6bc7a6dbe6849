/*
 * Caches HTTP response bodies on disk, keyed by ETag. execute hashes the wrapper's raw key, loads
 * any stored etag and body for it, and sends the request with If-None-Match when both exist. On a
 * 304 it hands the stored body back to the wrapper. On any other status a non-empty body is passed
 * through, and when the response also carries an ETag, both are written to the cache. init must
 * set up the shared DiskLruCache before execute runs, and close drops it.
 */
package com.netease.etag;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.etag.disc.DiskLruCache;
import com.netease.etag.disc.IoUtils;
import com.netease.etag.disc.L;
import com.netease.etag.disc.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * http协议中，etag分为强etag{@code ETag}和弱etag{@code W/ETag}两种。
 * <b>此方案缓存了response的body和etag，注意其生命周期和LRU策略，防止缓存过多的数据占用过多空间</b>
 * 
 */
public class EtagCache {
    private static final String INIT_EXCEPTION = "Disk cache is not initialized";
    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Кб
    public static final String ETAG_REQUEST_HEADER = "If-None-Match";
    public static final String ETAG_RESPONSE_HEADER = "ETag";
    /**
     * Stays null until init succeeds, and again after close; execute throws InitException while it
     * is null.
     */
    private DiskLruCache cache;

    private static EtagCache sInstance;

    public static EtagCache getInstance() {
        if (sInstance == null) {
            sInstance = new EtagCache();
        }
        return sInstance;
    }

    private EtagCache() {
    }

    /**
     * An IOException from opening is only printed, which leaves the cache null so later execute
     * calls fail with InitException.
     */
    public void init(File dir, long maxSize, int maxFileCount) {
        try {
            // Entries below use two files: index 0 holds the etag and index 1 the body.
            this.cache = DiskLruCache.open(dir, 1, 2, maxSize, maxFileCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (cache != null) cache.close();
        } catch (IOException e) {
            // nothing to do
        }
        // Cleared even when close fails, so the instance reads as uninitialized afterwards.
        cache = null;
    }

    public static class InitException extends RuntimeException {
        private static final long serialVersionUID = 4719023423148822804L;

        public InitException() {
            super(INIT_EXCEPTION);
        }
    }

    public <T> T execute(HttpWrapperInterface<T> httpWrapper) throws ClientProtocolException, IOException {
        if (cache == null) {
            throw new InitException();
        }
        // The raw key is read before any If-None-Match header is added, so the stored etag never
        // becomes part of its own key.
        String key = Util.getMD5(httpWrapper.getRawKey());
        Entry entry = new Entry(key);
        if (entry.isValid()) {// 如果有缓存
            L.d("use tag:" + entry.etag);
            httpWrapper.addEtagHeader(entry.etag);
        }
        HttpResult result = httpWrapper.excute();// 执行一次http
        switch (result.statusCode) {
        case HttpStatus.SC_NOT_MODIFIED:// 使用缓存
            L.d("hit:" + entry.etag);
            // A 304 carries no body, so the stored body is put into the response, and the true
            // flag makes the wrapper report status 200.
            httpWrapper.useCacheBody(entry.body, true);
            break;
        default:// 使用服务器返回的是新内容，缓存新值
            L.d("miss:" + entry.etag);
            // An empty body is neither cached nor put back, leaving the response as the wrapper
            // returned it.
            if (!TextUtils.isEmpty(result.body)) {
                entry.body = result.body;
                // Puts the body string back into the response, whose own entity was read while
                // building the result.
                httpWrapper.useCacheBody(entry.body, false);
                if (!TextUtils.isEmpty(result.etag)) {// 请求带etag的接口,返回etag,则返回的body也是带etag的
                    entry.etag = result.etag;
                    entry.save();
                    L.d("save:" + entry.etag);
                }
            }
            break;
        }
        return httpWrapper.getFullResponse();
    }

    private class Entry {
        /**
         * Looks up the key at construction; on a miss or read error, etag and body stay null, so
         * isValid returns false.
         */
        public Entry(String key) {
            this.key = key;
            L.d("Entry key:" + key);
            if (cache == null) {
                return;
            }
            try {
                DiskLruCache.Snapshot snapshot = cache.get(key);
                if (snapshot == null) {
                    L.d("snapshot is null");
                    return;
                }
                etag = new String(Base64.decode(Util.readFile(snapshot.getFile(0).getAbsolutePath()), Base64.DEFAULT));
                body = new String(Base64.decode(Util.readFile(snapshot.getFile(1).getAbsolutePath()), Base64.DEFAULT));
            } catch (IOException e) {
                L.d("new Entry", e);
            }
        }

        boolean isValid() {
            return !TextUtils.isEmpty(etag) && !TextUtils.isEmpty(body);
        }

        void save() throws IOException {
            // Skipped when either value is empty, since isValid needs both files to accept the
            // entry on the next read.
            if (TextUtils.isEmpty(etag) || TextUtils.isEmpty(body)) return;
            DiskLruCache.Editor editor = cache.edit(key);
            if (editor == null) {
                L.d("editor is null when save");
                return;
            }
            OutputStream etagOutputStream = editor.newOutputStream(0);
            OutputStream bodyOutputStream = editor.newOutputStream(1);
            try {
                // NOTE:base64 encode,多一次操作,但能统一缓存策略,前提是etag和body都不是空,
                etagOutputStream.write(Base64.encode(etag.getBytes(), Base64.DEFAULT));
                bodyOutputStream.write(Base64.encode(body.getBytes(), Base64.DEFAULT));
                etagOutputStream.flush();
                bodyOutputStream.flush();
            } catch (IOException e) {
                L.d("save", e);
            } finally {
                IoUtils.closeSilently(etagOutputStream);
                IoUtils.closeSilently(bodyOutputStream);
                editor.commit();
                // Must call commit at this point, otherwise next get(key) call will return null.
            }
        }

        String etag, body, key;
    }
}
