// Stand-in for the part of Android's system that declares an app not responding (a device part,
// not rebuilt): ActivityManager.getProcessesInErrorState() lists this process as NOT_RESPONDING
// while a message has waited on its main thread for the input timeout (5 s) or longer, as the
// system does when the app's main thread does not take its input in time. Installed for every
// Robolectric run through src/test/resources/robolectric.properties.
package stubs.anr;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;

import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(ActivityManager.class)
public class SystemAnrWatch extends ShadowActivityManager {
    public static final long INPUT_TIMEOUT_MS = 5000;

    /** Like the system's, null while no process is in an error state. */
    @Implementation
    protected List<ProcessErrorStateInfo> getProcessesInErrorState() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long waited;
        synchronized (queue) {
            Message oldest = ReflectionHelpers.getField(queue, "mMessages");
            if (oldest == null) return null;
            waited = SystemClock.uptimeMillis() - oldest.getWhen();
        }
        // Here any message old enough counts, even with no input pending. The system, by contrast,
        // times out only on an input event not taken.
        if (waited < INPUT_TIMEOUT_MS) return null;
        ProcessErrorStateInfo info = new ProcessErrorStateInfo();
        info.condition = ProcessErrorStateInfo.NOT_RESPONDING;
        info.pid = Process.myPid();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        info.shortMsg = "Input dispatching timed out (waited " + waited + " ms)";
        return Collections.singletonList(info);
    }
}
