/*
 * A capture is in one of two states: installed or uninstalled.
 */
package com.tordenix.rum.core.capture;

public enum CaptureState {
    INSTALLED,
    UNINSTALLED
}
