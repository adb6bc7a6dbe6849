package com.netease.etag;

import android.text.TextUtils;

import com.netease.etag.disc.L;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Adapts an Apache HttpClient request to the ETag cache. It builds the cache key from the request,
 * adds the If-None-Match header, runs the request, and reduces the response to its status, first
 * ETag and body text. The response from excute is kept in a field that useCacheBody and
 * getFullResponse act on, so excute must run before either.
 */
public class HttpClientWrapper implements HttpWrapperInterface<HttpResponse> {
    private HttpClient client;
    private HttpUriRequest request;
    private HttpResponse response;

    public HttpClientWrapper(HttpClient client, HttpUriRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Produces method-URL-headers-body.
     */
    @Override
    public String getRawKey() {
        // Example: a GET to URL u with one header A: b and no entity yields "GET-u-A:b-"; header
        // pairs are joined with no separator between them.
        String url = request.getURI().toString();
        String method = request.getMethod();
        Header[] headers = request.getAllHeaders();
        HttpEntity entity = null;
        String entityString = null;
        if (request instanceof HttpEntityEnclosingRequestBase) {
            entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
        }
        if (entity != null) {
            try {
                // Reading a non-repeatable entity here would consume it before the request is
                // sent, so the request sends a buffered copy.
                if (!entity.isRepeatable()) {
                    entity = new BufferedHttpEntity(entity);
                    ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
                }
                // Parse or IO failures are only logged, so the key is then built without the body.
                entityString = EntityUtils.toString(entity);
            } catch (ParseException e) {
                L.d("generateKey", e);
            } catch (IOException e) {
                L.d("generateKey", e);
            }
        }
        StringBuilder sbr = new StringBuilder(method);
        sbr.append('-');
        sbr.append(url);
        sbr.append('-');
        if (headers != null) {
            for (Header header : headers) {
                sbr.append(header.getName()).append(':').append(header.getValue());
            }
            // Appended only when headers is non-null; an empty array still adds this dash.
            sbr.append('-');
        }
        if (!TextUtils.isEmpty(entityString)) {
            sbr.append(entityString);
        }
        return sbr.toString();
    }

    @Override
    public void addEtagHeader(String etag) {
        // Added rather than set, so the header is appended to any existing ones on the request.
        request.addHeader(EtagCache.ETAG_REQUEST_HEADER, etag);
    }

    @Override
    public HttpResult excute() throws IOException {
        response = client.execute(request);
        HttpResult result = new HttpResult();
        StatusLine line = response.getStatusLine();
        result.statusCode = line.getStatusCode();
        if (response.getEntity() != null) {
            // Reading the body consumes the entity stream; useCacheBody later puts a fresh entity
            // back.
            result.body = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
        // Only the first ETag header is used; result.etag stays null when none is present.
        Header tag = response.getFirstHeader(EtagCache.ETAG_RESPONSE_HEADER);
        if (tag != null) {
            result.etag = tag.getValue();
        }
        return result;
    }

    @Override
    public void useCacheBody(String body, boolean isFromCache) {
        try {
            StringEntity entity = new StringEntity(body, "UTF-8");
            response.setEntity(entity);
            if (isFromCache) {
                // Turns the 304 into a 200 so callers see an ordinary success carrying the cached
                // body.
                response.setStatusCode(HttpStatus.SC_OK);
            }
        } catch (UnsupportedEncodingException e) {
            L.d("useCacheBody", e);
        }
    }

    @Override
    public HttpResponse getFullResponse() {
        return response;
    }


}
