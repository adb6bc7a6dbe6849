/*
 * A manual check run with URLs as arguments and one shared client. The line for the second fetch
 * of each URL shows whether the first response left an ETag to send.
 */
package com.netease.etag;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Sends a GET twice through EtagCache for each URL given, and prints what went and came back. */
public class EtagExample {
    public static void main(String[] urls) throws Exception {
        EtagCache cache = EtagCache.getInstance();
        cache.init(new File("target/etag-example"), 1024 * 1024, 100);
        DefaultHttpClient client = new DefaultHttpClient();
        for (String url : urls) {
            for (int i = 0; i < 2; i++) {
                HttpGet request = new HttpGet(url);
                HttpResponse response = cache.execute(new HttpClientWrapper(client, request));
                // The header is read from the request after execute, so it shows any If-None-Match
                // set on it during the call.
                Header sent = request.getFirstHeader("If-None-Match");
                System.out.println(url + "\nIf-None-Match: " + (sent == null ? "none" : sent.getValue()));
                System.out.println(response.getStatusLine() + "\n" + EntityUtils.toString(response.getEntity()));
            }
        }
        cache.close();
    }
}
