// Stand-in for the page's side of the monitoring SDK's web view bridge (the monitoring script a
// web page runs, not part of this app): the host action {"host":"rumBridge","message":{...}} posts
// the message as the page's window.__tordenixRumBridge.postMessage(JSON) does, lets the app run,
// and prints each script the app then evaluates in the page as a PAGE_SCRIPT line. Hooked into
// AppHost with one line (install()).
package stubs.rum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

public final class RumPage {
    private static WebView webView;

    private RumPage() {
    }

    public static void install() {
        AppHost.beforeStart.add(() -> RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle state) { }
                    @Override public void onActivityStarted(Activity activity) {
                        if (activity instanceof BridgeActivity) webView = ((BridgeActivity) activity).getBridge().getWebView();
                    }
                    @Override public void onActivityResumed(Activity activity) { }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                }));
        AppHost.actions.put("rumBridge", line -> {
            Object bridge = webView == null ? null : shadowOf(webView).getJavascriptInterface("__tordenixRumBridge");
            if (bridge == null) {
                System.out.println("PAGE_SCRIPT none: no monitoring bridge on the page");
                return;
            }
            int seen = AppHost.scripts.size();
            try {
                // Called on the thread running the host action, where a WebView calls interface
                // methods on its own background thread.
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, line.optJSONObject("message").toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<String> added;
            synchronized (AppHost.scripts) {
                added = new ArrayList<>(AppHost.scripts.subList(seen, AppHost.scripts.size()));
            }
            for (String script : added) {
                if (!script.startsWith("window.Capacitor")) System.out.println("PAGE_SCRIPT " + script);
            }
        });
    }
}
