package com.velnenor.sonymap.cloud;

/**
 * HTTP request methods the cloud calls use; getMethod gives the name sent on the request line.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE;

    public String getMethod() {
        return name();
    }
}
