/*
 * Installs OkHttp3 network capture on client builders and tracks the active capture service.
 * create builds the service around an OkHttp3CapturePipeline. onInstall publishes the service in
 * the static instance field and onUninstall clears it; the interceptor and the listener factory
 * read that field on every call to decide whether to record anything. instrument puts a resource
 * interceptor at the front of the builder's interceptors and wraps the built client's event
 * listener factory. It skips each part that is already present, so wrapping the same builder twice
 * does not stack them.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.url.DefaultResourceUrlHandler;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * 提供切面改造逻辑
 *
 */
public class CaptureOkHttp3Service extends BaseCaptureService {
    final public static String TAG = "CaptureOkHttp3Service";
    // 静态成员变量，用来保存当前实例
    public static CaptureOkHttp3Service instance = null;

    public static CaptureOkHttp3Service create(Options options, OtelManager otelManager) {
        return new CaptureOkHttp3Service(options, otelManager,
                new OkHttp3CapturePipeline(options, otelManager));
    }

    /**
     * 把okhttp3的性能捕获附加到builder上
     */
    public static OkHttpClient wrap(OkHttpClient.Builder builder) {
        // The builder passed in is itself changed, because instrument inserts the interceptor into
        // the builder's live interceptor list.
        return instrument(builder);
    }

    /**
     * This is the same object the superclass receives, held under its concrete type.
     */
    public final OkHttp3CapturePipeline capturePipeline;

    public CaptureOkHttp3Service(Options options, OtelManager otelManager, ICapturePipeline<?> otelCapturePipeline) {
        super(options, otelManager, otelCapturePipeline);

        // The cast throws ClassCastException if a pipeline that is not an OkHttp3CapturePipeline
        // is passed in.
        this.capturePipeline = (OkHttp3CapturePipeline) otelCapturePipeline;
    }

    @Override
    public String captureName() {
        return "okhttp3";
    }

    @Override
    public String captureType() {
        return "network";
    }

    @Override
    public void onInstall(CaptureConfig captureConfig) {
        // Capture starts only once the instance is published, because already instrumented clients
        // look it up per call rather than holding a reference.
        instance = this;
    }


    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        // 当服务不再需要时，清空静态引用
        instance = null;
    }

    // 静态方法，用来获取实例
    public static CaptureOkHttp3Service getInstance() {
        return instance;
    }

    // 给builder加上资源拦截器和事件监听工厂，已存在时跳过
    public static OkHttpClient instrument(OkHttpClient.Builder builder) {
        boolean okhttpResourceInterceptorSet = false;
        for (Interceptor interceptor : builder.interceptors()) {
            if (interceptor instanceof OkHttpResourceInterceptor) {
                okhttpResourceInterceptorSet = true;
                break;
            }
        }
        if (!okhttpResourceInterceptorSet) {
            // Index 0 makes it the first application interceptor, so it sees the request before
            // any other interceptor and its timing spans all of them. It is built with no
            // callback.
            builder.interceptors().add(0, new OkHttpResourceInterceptor(null, new DefaultResourceUrlHandler(Options.getInstance())));
        } else {
            Logger.log(TAG, "Skip OkhttpResourceInterceptor setting");
        }
        // The client is built once to read its listener factory, then rebuilt through newBuilder
        // only if that factory must be replaced.
        OkHttpClient originalOkHttpClient = builder.build();

        EventListener.Factory originalFactory = originalOkHttpClient.eventListenerFactory();
        // 是否已经是我们自己的监听工厂
        if (!(originalFactory instanceof ResourceEventListener.ResourceEventListenerFactory)) {
            OkHttpClient.Builder restored = originalOkHttpClient.newBuilder();
            // The client's previous factory becomes the delegate, so the app's own listeners still
            // get every event; recordPort is always true here.
            restored.eventListenerFactory(new ResourceEventListener.ResourceEventListenerFactory(
                    true,
                    new DefaultResourceUrlHandler(Options.getInstance()), originalFactory));
            return restored.build();
        } else {
            Logger.log(TAG, "Skip default ResourceEventListener.Factory setting");
            return originalOkHttpClient;

        }
    }

}
