/*
 * Records each OkHttp request as a RUM resource. intercept looks up the resource id that
 * ResourceEventListenerFactory stored for the call and starts a resource with ResourceManager. It
 * may inject propagation headers, proceeds, then builds ResourceParams with buildParams from the
 * request and either the response or the exception, and attaches them to the resource. The
 * ResourceEventListener for the same call later adds timings under that id and finishes the
 * resource. An optional CaptureCallback sees the request, response or error and can add properties
 * that are copied into the params.
 */
package com.tordenix.rum.android.sdk.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.propagation.PropagationInjector;
import com.tordenix.rum.android.sdk.util.ThrowableUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.event.RumEvent;
import com.tordenix.rum.android.sdk.url.PropagationResult;
import com.tordenix.rum.android.sdk.url.ResourceUrlHandler;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttp的资源加载拦截器
 */

public class OkHttpResourceInterceptor implements Interceptor {
    public static final String TAG = "OkhttpResourceInterceptor";

    // 最大缓存 32MB
    public static final int MAX_BUFFER_SIZE = 1024 * 1024 * 32;

    /**
     * Decides per URL whether capture is skipped and which propagators are injected.
     */
    public final ResourceUrlHandler urlHandler;

    /**
     * May be null, as instrument passes it. Without a callback, errors are recorded as a stack
     * trace and message in the params.
     */
    public final CaptureCallback callback;
    public OkHttpResourceInterceptor(CaptureCallback callback, ResourceUrlHandler resourceUrlhandler) {
        this.callback = callback;

        this.urlHandler = resourceUrlhandler;
    }

    /**
     * Exactly one of response and exception is expected to be non-null: with no exception, the
     * response headers, status and length are read; otherwise only the error is handled. Only the
     * callback's onResponse can throw the IOException.
     */
    public final ResourceParams buildParams(Request request, Response response, IOException exception) throws IOException {
        ResourceParams params = new ResourceParams();
        params.url = request.url().toString();
        params.requestHeader = request.headers().toString();
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();
        if (callback != null) {
            callback.onRequest(request, CaptureCallback.getProperties(callback));
        }

        if (exception == null) {
            if (callback != null) {
                callback.onResponse(response, CaptureCallback.getProperties(callback));
            }
            params.responseHeader = response.headers().toString();
            params.responseHeaderMap = response.headers().toMultimap();
            params.responseContentType = response.header("Content-Type");
            params.responseConnection =  response.header("Connection");
            params.responseContentEncoding = response.header("Content-Encoding");
            String contentLength = response.header("Content-Length");

            // A missing or empty Content-Length counts as 0, and so does a header that is not a
            // number.
            try {
                params.responseContentLength = Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);
            } catch (NumberFormatException e) {
                params.responseContentLength = 0;
            }
            // For example, a Content-Length of "1024" is stored as 1024 and the status comes
            // straight from the response, such as 200.
            params.resourceStatus = response.code();

        } else {
            if (callback != null) { // 自定义错误抓取
                // With a callback the error goes only to onError, and requestErrorStack and
                // requestErrorMsg stay unset.
                callback.onError(exception, CaptureCallback.getProperties(callback));
            } else {
                params.requestErrorStack = ThrowableUtils.getStackTraceString(exception);
                params.requestErrorMsg = ThrowableUtils.getMessage(exception);

            }
        }

        // Callback properties are copied after the branch above, so values the callback adds in
        // onRequest, onResponse or onError are included.
        if(callback != null) {
            if (params.property == null) {
                params.property = new HashMap<>();
            }
            if (CaptureCallback.getProperties(callback) != null) {
                // putAll copies the entries present now, so later writes to the callback's map do
                // not reach these params.
                params.property.putAll(CaptureCallback.getProperties(callback));
            }
        }
        return params;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        // Computed before the service check, and used both to pass the request through and in the
        // catch below.
        boolean ignore = urlHandler.isIgnored(url);
        CaptureOkHttp3Service captureService = CaptureOkHttp3Service.getInstance();
        // The service is checked before any resource is started, so nothing is recorded while
        // capture is off or uninstalled.
        if (captureService == null || !captureService.isEnabled()) {
            Logger.log(TAG, "%s, service disable", url);
            return chain.proceed(request);
        }

        if (ignore) {
            Logger.log(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }

        // ResourceId在ResourceEventListener.Factory创建时生成
        String resourceId = ResourceEventListener.ResourceEventListenerFactory.getResourceId(chain.call());
        // A null id means the listener factory stored none for this call. A fresh UUID still lets
        // the params be recorded, but they are then not tied to any listener's timings.
        if (resourceId == null) {
            Logger.e(TAG, "resourceId not found for call: %s. Generating new one.", url);
            resourceId = UUID.randomUUID().toString(); // 找不到时生成一个随机的ID
        }

        Logger.d(TAG, "intercept id: %s", resourceId);
        RumEvent item = ResourceManager.getInstance().startResource(resourceId, request.url().toString());

        // 创建传播上下文
        PropagationResult propagationResult = urlHandler.getPropagation(url);
        // When propagation is enabled, request is replaced by a copy carrying the added headers,
        // so both proceed and buildParams see the injected headers.
        if (propagationResult.enabled) {
            final Request originalRequest = request;
            // The adapter keeps PropagationInjector independent of OkHttp types; its casts assume
            // the builder it hands out is a Request.Builder.
            request = PropagationInjector.inject(request, Uri.parse(request.url().toString()), item, propagationResult.propagators, new PropagationInjector.RequestAdapter() {
                @Override
                public <T> T newBuilder() {
                    return (T) originalRequest.newBuilder();
                }

                @Override
                public <T> T build(T t) {
                    return (T) ((Request.Builder)t).build();
                }

                @Override
                public <T> void addHeader(T t, String key, String value) {
                    ((Request.Builder)t).addHeader(key, value);
                }
            });
        }

        IOException exception = null;
        Response response = null;

        try {
            response = chain.proceed(request);
        } catch (IOException ioException) {
            if (ignore) {
                throw new IOException(ioException);
            }
            exception = ioException;
        } finally {
            // Removed in finally so the static map drops the entry whether proceed returns or
            // throws; the listener keeps its own copy of the id.
            ResourceEventListener.ResourceEventListenerFactory.removeResourceId(chain.call());
        }

        // Params are built and added even when the call failed, so the error is recorded before
        // the original exception is rethrown to the caller.
        ResourceParams params = buildParams(request, response, exception);
        ResourceManager.getInstance().addResourceParams(resourceId, params);
        if (exception != null) {
            throw exception;
        }
        return response;
    }


    // 自定义捕获回调，携带附加到资源上的属性
    public static abstract class CaptureCallback {
        /**
         * There is one map per callback instance, shared by every request the interceptor handles,
         * so entries persist across requests unless the callback removes them.
         */
        public final ConcurrentHashMap<String, Object> properties;

        public CaptureCallback() {
            properties = new ConcurrentHashMap<>();
        }

        public static ConcurrentHashMap getProperties(CaptureCallback callback) {
            return callback.properties;
        }

        public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> properties);

        /**
         * An IOException thrown here leaves buildParams and intercept, and the resource then gets
         * no params.
         */
        public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> properties) throws IOException;

        // 在错误时回调
        public abstract void onError(Exception exception, ConcurrentHashMap<String, Object> properties);

    }
}
