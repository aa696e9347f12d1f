package com.tordenix.rum.android.sdk.action;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/** How user actions are found and described on one UI platform. */
public interface ActionTrackingStrategy {
    boolean isActionable(View view);

    String describeView(View view);

    Map<String, Object> buildTargetAttributes(View view);

    View findTargetView(View rootView, MotionEvent motionEvent, boolean findScrollable);

    boolean isScrollableView(View view);
}
