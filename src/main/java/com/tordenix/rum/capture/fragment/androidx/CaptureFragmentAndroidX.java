package com.tordenix.rum.capture.fragment.androidx;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordenix.rum.android.sdk.time.TimeUtils;
import com.tordenix.rum.capture.view.ViewManager;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The fragment capture's callbacks on an AndroidX FragmentManager (FragmentCaptureService loads
 * this class by name): a fragment's view shown (resumed) and hidden (paused) become view events,
 * "enter" and "leave", under one view id for the fragment's life.
 */
public class CaptureFragmentAndroidX extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Weak keys, so a fragment's id survives its pauses but goes away with the fragment.
     */
    public final Map<Fragment, String> viewIds = new WeakHashMap<>();
    public final Map<Fragment, Long> shownAt = new WeakHashMap<>();

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        // A fragment without a view is not reported. With no shownAt entry, its pause then reports
        // nothing either.
        if (f.getView() == null) {
            return;
        }
        // Only this fragment instance's first resume counts as a first open. Later resumes reuse
        // the same id.
        boolean firstOpen = !viewIds.containsKey(f);
        if (firstOpen) {
            viewIds.put(f, UUID.randomUUID().toString());
        }
        shownAt.put(f, TimeUtils.now());
        ViewManager.Holder.INSTANCE.reportView(viewIds.get(f), 0, firstOpen, f.getClass().getName(), "enter");
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        // Removed here, so a second pause without a resume in between reports nothing.
        Long shown = shownAt.remove(f);
        if (shown == null) {
            return;
        }
        // The time between the resume and this pause, narrowed to int.
        int duration = (int) (TimeUtils.now() - shown);
        ViewManager.Holder.INSTANCE.reportView(viewIds.get(f), duration, false, f.getClass().getName(), "leave");
    }
}
