/*
 * Describes an HTTP request passed to ITaskListener.execute: URL, method, user agent, content
 * type, and string parameters stored by key and listed through getParamsKey.
 */
package net.lanrelor.pmlib.net.http;

import java.util.Set;

/**
 * Base request interface
 */
public interface IRequest {

    void setUrl(String url);

    void setMethod(String method);

    void setUserAgent(String userAgent);

    void setContentType(String contentType);

    void setParam(String key, String value);

    String getUrl();

    String getMethod();

    String getUserAgent();

    String getContentType();

    String getParam(String key);

    Set<String> getParamsKey();
}
