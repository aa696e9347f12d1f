/*
 * Captures fragment lifecycle events by hooking into each Activity as it is created. onInstall
 * registers this object for activity lifecycle callbacks on the Application, and onUninstall
 * removes it. For each new activity, onActivityCreated uses reflection to get the activity's
 * fragment manager and attaches a fragment-callback object loaded by class name, trying AndroidX
 * first and the old support library if any AndroidX step throws. The other activity callbacks do
 * nothing.
 */
package com.tordenix.rum.android.sdk.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tordenix.rum.android.sdk.capture.BaseCaptureService;
import com.tordenix.rum.android.sdk.config.Options;
import com.tordenix.rum.android.sdk.configmodel.CaptureConfig;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.util.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FragmentCaptureService extends BaseCaptureService implements Application.ActivityLifecycleCallbacks {

    public final Application application;
    public static FragmentCaptureService instance;
    public static final String TAG = "CaptureFragmentService";

    public FragmentCaptureService(Options options, OtelManager otelManager) {
        super(options, otelManager);
        // The cast fails for any Context that is not the Application, so Options must be given the
        // Application object.
        this.application = Preconditions.checkNotNull((Application) options.getContext(), "Application is required");
    }

    public static FragmentCaptureService create(Options options, OtelManager otelManager) {
        return new FragmentCaptureService(options, otelManager);
    }

    @Override
    public String captureName() {
        return "fragment";
    }

    @Override
    public String captureType() {
        return "view";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(TAG, "ActivityLifecycleIntegration onActivityCreated fragment");
        try {
            //androidx start
            Class<?> clazz = Class.forName("androidx.fragment.app.FragmentActivity");
            // An activity that is not an AndroidX FragmentActivity is skipped without an
            // exception, so the support-library fallback is not tried for it.
            if (clazz.isInstance(activity)) {
                Logger.debug(TAG, "ActivityLifecycleIntegration add androidx. start");
                Object fragmentActivity = clazz.cast(activity);
                Method method = clazz.getMethod("getSupportFragmentManager");
                Object fragmentManager = method.invoke(fragmentActivity);

                // Loaded only to check that the AndroidX fragment classes are present; if they are
                // missing, ClassNotFoundException sends control to the fallback.
                Class.forName("androidx.fragment.app.Fragment");
                Object fragmentCallbacks = Class.forName("com.tordenix.rum.capture.fragment.androidx.CaptureFragmentAndroidX").newInstance();
                Method registerFragmentLifecycleCallbacks = fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks",
                        Class.forName("androidx.fragment.app.FragmentManager$FragmentLifecycleCallbacks"),
                        boolean.class);
                // The true argument asks the fragment manager to report child fragments as well.
                // Each created activity gets its own new callbacks instance.
                registerFragmentLifecycleCallbacks.invoke(fragmentManager, fragmentCallbacks, true);
                Logger.debug(TAG, "ActivityLifecycleIntegration add androidx. end");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 InstantiationException e) {
            // Runs only when the AndroidX path threw one of the caught exceptions, for example
            // when AndroidX classes are not on the classpath.
            try {
                //android support library fallback
                Class<?> clazz = Class.forName("android.support.v4.app.FragmentActivity");
                if (clazz.isInstance(activity)) {
                    Logger.debug(TAG, "ActivityLifecycleIntegration add android support. start");
                    Object fragmentActivity = clazz.cast(activity);
                    Method method = clazz.getMethod("getSupportFragmentManager");
                    Object fragmentManager = method.invoke(fragmentActivity);

                    Object fragmentCallbacks = Class.forName("com.tordenix.rum.capture.fragment.support.CaptureFragmentSupport").newInstance();
                    Method registerFragmentLifecycleCallbacks = fragmentManager.getClass().getMethod("registerFragmentLifecycleCallbacks",
                            Class.forName("android.support.v4.app.FragmentManager$FragmentLifecycleCallbacks"),
                            boolean.class);
                    registerFragmentLifecycleCallbacks.invoke(fragmentManager, fragmentCallbacks, true);
                    Logger.debug(TAG, "ActivityLifecycleIntegration add android support. end");
                }


            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                     InvocationTargetException | InstantiationException ex) {
                // If both paths fail, only a warning is logged and activity creation carries on
                // with no fragment capture.
                Logger.warn(TAG, "onActivityCreated error: %s", ex.getMessage());
            }

        }


    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onInstall(CaptureConfig config) {
        Logger.info(TAG, "start install");
        // Only activities created after this call reach onActivityCreated; activities that already
        // exist are not hooked.
        this.application.registerActivityLifecycleCallbacks(this);
        Logger.info(TAG, "end install");
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        Logger.info(TAG, "start uninstall");
        // Stops hooking new activities, but fragment callbacks already registered on existing
        // fragment managers stay in place.
        this.application.unregisterActivityLifecycleCallbacks(this);
        Logger.info(TAG, "end uninstall");
    }
}
