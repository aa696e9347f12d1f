package com.tordenix.rum.android.sdk.action;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Android platform implementation of action tracking strategy.
 *
 * <p>Features:
 *
 * <ul>
 *   <li>Actionability detection: clickable && enabled && visible
 *   <li>Target extraction: class name + resource ID (developer-friendly format)
 *   <li>Hit testing: coordinates within view bounds check
 *   <li>Scrollable view detection: ScrollView, AbsListView, RecyclerView, NestedScrollView, etc.
 *
 * <p>Dependency decoupling: Uses reflection to detect RecyclerView and NestedScrollView classes.
 * Supports AndroidX (priority) and Old Support Library (fallback). If the corresponding dependency
 * is not included in the project, this feature will be automatically disabled without affecting
 * other function.
 */
public class AndroidActionTrackingStrategy implements ActionTrackingStrategy {

  public static final String TAG = "AndroidActionTrackingStrategy";

  // ========== RecyclerView and NestedScrollView support (AndroidX + Old Support Library) ==========
  // AndroidX class names (priority)
  public static final String ANDROIDX_RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";
  public static final String ANDROIDX_NESTED_SCROLL_VIEW =
      "androidx.core.widget.NestedScrollView";

  // Old Support Library class names (fallback)
  public static final String SUPPORT_RECYCLER_VIEW = "android.support.v7.widget.RecyclerView";
  public static final String SUPPORT_NESTED_SCROLL_VIEW =
      "android.support.v4.widget.NestedScrollView";

  public static Boolean androidxDetected = null;
  public static Boolean supportDetected = null;

  public static Class<?> recyclerViewClass = null;
  public static Class<?> nestedScrollViewClass = null;

  /**
   * Static initialization block: Executed when class is first loaded. Dynamically load class
   * references for detected dependencies. If the corresponding dependency is not included in the
   * project, the reference is null and does not affect other features.
   */
  static {
    // Runs once per class load, so the class lookups and their log line happen only the first time
    // this class is touched.
    loadViewClasses();
  }

  /** Dynamically load class references for detected RecyclerView and NestedScrollView. */
  public static void loadViewClasses() {
    // Priority: AndroidX
    try {
      // Both AndroidX classes must resolve before androidxDetected is set; if the second lookup
      // fails, recyclerViewClass stays set from the first while the code falls through to the
      // support lookups.
      recyclerViewClass = Class.forName(ANDROIDX_RECYCLER_VIEW);
      nestedScrollViewClass = Class.forName(ANDROIDX_NESTED_SCROLL_VIEW);
      androidxDetected = true;
      Logger.info(TAG, "AndroidX libraries detected");
      return;
    } catch (ClassNotFoundException e) {
      androidxDetected = false;
    }

    // Fallback: Old Support Library
    try {
      // Reached only when AndroidX failed. If neither library resolves, both class fields can end
      // up null and isScrollableView skips those checks.
      recyclerViewClass = Class.forName(SUPPORT_RECYCLER_VIEW);
      nestedScrollViewClass = Class.forName(SUPPORT_NESTED_SCROLL_VIEW);
      supportDetected = true;
      Logger.info(TAG, "Support Library detected");
    } catch (ClassNotFoundException e) {
      supportDetected = false;
      Logger.warn(TAG, "Neither AndroidX nor Support Library detected for RecyclerView/NestedScrollView");
    }
  }

  @Override
  public boolean isActionable(View view) {
    if (view == null) {
      return false;
    }
    return view.getVisibility() == View.VISIBLE
        && view.isClickable()
        && view.isEnabled();
  }

  @Override
  public String describeView(View view) {
    if (view == null) {
      return "unknown";
    }

    int id = view.getId();
    if (id != View.NO_ID) {
      String resourceName = resolveViewName(view.getContext(), id);
      // resolveViewName falls back to a "0x%08x" string when no name resolves, so this prefix
      // check tells a real entry name from that fallback, which then yields to the class name.
      if (!resourceName.startsWith("0x")) {
        return resourceName;
      }
    }

    String canonicalName = view.getClass().getCanonicalName();
    // getCanonicalName returns null for anonymous and local classes, so the simple name is used
    // instead.
    return canonicalName != null ? canonicalName : view.getClass().getSimpleName();
  }

  @Override
  public Map<String, Object> buildTargetAttributes(View view) {
    Map<String, Object> attributes = new HashMap<>();
    if (view == null) {
      return attributes;
    }

    // Always include class name
    String canonicalName = view.getClass().getCanonicalName();
    // Holds the class name even when an id is present; the resource id goes under its own key,
    // possibly in hex form.
    attributes.put("action.target_name", canonicalName != null ? canonicalName : view.getClass().getSimpleName());

    // Include resource ID if present
    int id = view.getId();
    if (id != View.NO_ID) {
      attributes.put("action.target.resource_id", resolveViewName(view.getContext(), id));
    }

    return attributes;
  }

  @Override
  public View findTargetView(
      View rootView, MotionEvent motionEvent, boolean findScrollable) {
    if (rootView == null || motionEvent == null) {
      return null;
    }

    // Get screen coordinates of touch point
    float screenX = motionEvent.getRawX();
    float screenY = motionEvent.getRawY();

    // Track target view (deepest matching view)
    View targetView = null;

    // Level traversal: collect all candidate views
    LinkedList<View> candidates = new LinkedList<>();
    // Breadth-first walk: the target is overwritten by every later match, so the last hit in level
    // order wins, which is the deepest one on the touched path.
    candidates.offer(rootView);

    while (!candidates.isEmpty()) {
      View currentView = candidates.poll();

      // Hit testing: check if coordinates are within view bounds
      if (containsPoint(currentView, screenX, screenY)) {
        // Record current view as candidate target (update to deepest view)
        if (findScrollable) {
          if (isScrollableView(currentView)) {
            targetView = currentView;
          }
        } else {
          if (isActionable(currentView)) {
            targetView = currentView;
          }
        }

        // If ViewGroup, queue its visible child views for deeper matches
        if (currentView instanceof ViewGroup) {
          ViewGroup viewGroup = (ViewGroup) currentView;
          int childCount = viewGroup.getChildCount();
          for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            // Invisible children are not queued; a GONE or INVISIBLE subtree cannot become the
            // target.
            if (child != null && child.getVisibility() == View.VISIBLE) {
              candidates.offer(child);
            }
          }
        }
      }
    }

    return targetView;
  }

  /**
   * Check if coordinates are within view bounds.
   *
   * @param view View to check
   * @param x X coordinate of touch point (screen coordinates)
   * @param y Y coordinate of touch point (screen coordinates)
   * @return true if view contains the point, false otherwise
   */
  public final boolean containsPoint(View view, float x, float y) {
    int[] viewLocation = new int[2];
    view.getLocationOnScreen(viewLocation);

    int left = viewLocation[0];
    int top = viewLocation[1];
    int right = left + view.getWidth();
    int bottom = top + view.getHeight();

    // Bounds are inclusive on all sides, so a point on the shared edge of two siblings hits both,
    // and the one queued later wins.
    return x >= left && x <= right && y >= top && y <= bottom;
  }

  @Override
  public boolean isScrollableView(View view) {
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return false;
    }

    if (view instanceof ScrollView || view instanceof AbsListView) {
      return true;
    }

    if (recyclerViewClass != null && recyclerViewClass.isInstance(view)) {
      return true;
    }

    if (nestedScrollViewClass != null && nestedScrollViewClass.isInstance(view)) {
      return true;
    }

    // Fallback for custom containers: a scroll-container flag alone counts only on a ViewGroup.
    return view.isScrollContainer() && view instanceof ViewGroup;
  }

  /**
   * Resolve Resource ID to readable name.
   *
   * <p>Returns Resource name if available (developer-readable), otherwise returns hex ID string.
   *
   * @param context Android Context (optional)
   * @param id Resource ID
   * @return Resource name or hex ID string
   */
  public final String resolveViewName(Context context, int id) {
    try {
      // If Context is available, try to get Resource name
      if (context != null) {
        // getResourceEntryName throws Resources.NotFoundException for ids without an entry, such
        // as generated ones; that is caught below and turned into hex.
        return context.getResources().getResourceEntryName(id);
      }
      // No Context: directly return hex ID string
      return formatHexId(id);
    } catch (Resources.NotFoundException e) {
      // Resource not found, return hex ID string
      return formatHexId(id);
    }
  }

  /**
   * Format int ID to hex string (standard Android format).
   *
   * @param id Resource ID
   * @return Hex string (e.g. "0x7f0a0001")
   */
  public final String formatHexId(int id) {
    // Pads to eight hex digits, e.g. id 2131361793 gives "0x7f0a0001"; negative ids print as their
    // two's-complement hex.
    return String.format("0x%08x", id);
  }
}
