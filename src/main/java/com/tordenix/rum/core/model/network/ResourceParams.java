/*
 * Plain data holder with public mutable fields and no logic: the URL and method, request and
 * response headers both as one string and as a name-to-values map, response metadata and status,
 * error text, and a free-form property map.
 */
package com.tordenix.rum.core.model.network;

import java.util.List;
import java.util.Map;

/** What a request and its response (or its failure) showed. */
public class ResourceParams {
    public String url;
    public String resourceMethod;
    public String requestHeader;
    public Map<String, List<String>> requestHeaderMap;
    public String responseHeader;
    public Map<String, List<String>> responseHeaderMap;
    public String responseContentType;
    public String responseConnection;
    public String responseContentEncoding;
    public long responseContentLength;
    public int resourceStatus;
    public String requestErrorStack;
    public String requestErrorMsg;
    public Map<String, Object> property;
}
