/*
 * Holds one request's settings as plain mutable fields that a task reads when sending; nothing is
 * checked or normalised on set, so the method is kept as given and parameters keep the order of
 * their first set.
 */
package net.lanrelor.pmlib.net.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plain request: method ("post" or "get"), url, optional user agent and content type, and form
 * parameters kept in the order they were set.
 */
public class SimpleHttpRequest implements IRequest {

    private String mUrl;
    private String mMethod;
    private String mUserAgent;
    private String mContentType;
    /**
     * A key set again keeps its first position and takes the new value; null values are stored as
     * given.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public SimpleHttpRequest(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    @Override
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void setMethod(String method) {
        mMethod = method;
    }

    @Override
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public void setParam(String key, String value) {
        mParams.put(key, value);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public String getUserAgent() {
        return mUserAgent;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public String getParam(String key) {
        return mParams.get(key);
    }

    @Override
    public Set<String> getParamsKey() {
        // This is the map's live key view, so removing a key through it drops that parameter.
        return mParams.keySet();
    }
}
