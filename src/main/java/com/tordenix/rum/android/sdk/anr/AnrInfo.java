/*
 * Holds one ANR's details as public fields and turns them into a JSON string and back, so an ANR
 * can be kept as text and reported later; the getters map those fields onto the names an error
 * report uses, such as cause, stack and snapshots.
 */
package com.tordenix.rum.android.sdk.anr;

import org.json.JSONException;
import org.json.JSONObject;

/** What was seen of an ANR, kept as JSON until it is reported. */
public class AnrInfo {
    public long timestamp;
    public String packageName;
    public int pid;
    public String threads;
    public String blockedOn;
    public String cpuInfo;
    public String memoryInfo;
    public String sessionId;
    public String viewId;
    public String viewName;
    public String userId;
    public String userName;
    public String userExtraInfo;
    public String properties;
    public String connectionType;
    public String localAddress;

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCausedBy() {
        return blockedOn;
    }

    /**
     * The exception name is the fixed text ANR for every record.
     */
    public String getExceptionName() {
        return "ANR";
    }

    public String getStack() {
        return threads;
    }

    /**
     * Joins the CPU and memory text with a newline; a null part appears as the word null.
     */
    public String getSnapshots() {
        return cpuInfo + "\n" + memoryInfo;
    }

    /**
     * Each field goes under its own key, except userId, which is written as buildType, and
     * userName, written as appVersion; parse reads those same keys back.
     */
    public String toJson() throws JSONException {
        return new JSONObject()
                .put("timestamp", timestamp).put("packageName", packageName).put("pid", pid)
                .put("threads", threads).put("blockedOn", blockedOn).put("cpuInfo", cpuInfo)
                .put("memoryInfo", memoryInfo).put("sessionId", sessionId).put("viewId", viewId)
                .put("viewName", viewName).put("buildType", userId).put("appVersion", userName)
                .put("userExtraInfo", userExtraInfo).put("properties", properties)
                .put("connectionType", connectionType).put("localAddress", localAddress).toString();
    }

    /**
     * Keys missing from the JSON leave timestamp and pid at 0 and the string fields null, so a
     * partly filled record still parses.
     */
    public static AnrInfo parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AnrInfo info = new AnrInfo();
        info.timestamp = o.optLong("timestamp");
        info.packageName = o.optString("packageName", null);
        info.pid = o.optInt("pid");
        info.threads = o.optString("threads", null);
        info.blockedOn = o.optString("blockedOn", null);
        info.cpuInfo = o.optString("cpuInfo", null);
        info.memoryInfo = o.optString("memoryInfo", null);
        info.sessionId = o.optString("sessionId", null);
        info.viewId = o.optString("viewId", null);
        info.viewName = o.optString("viewName", null);
        info.userId = o.optString("buildType", null);
        info.userName = o.optString("appVersion", null);
        info.userExtraInfo = o.optString("userExtraInfo", null);
        info.properties = o.optString("properties", null);
        info.connectionType = o.optString("connectionType", null);
        info.localAddress = o.optString("localAddress", null);
        return info;
    }
}
