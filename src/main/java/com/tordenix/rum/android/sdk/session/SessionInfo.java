package com.tordenix.rum.android.sdk.session;

/** The current session's id, carried as "session.id" on events; null until a session is begun. */
public class SessionInfo {
    /**
     * Volatile, so a new id is seen at once on every thread.
     */
    public static volatile String sessionId;
}
