/*
 * Exposes Android audio routing to the web layer as Capacitor plugin methods. They list devices,
 * set the playback route, start and stop the Bluetooth communication link, and request the
 * Bluetooth permission. On Android 12 and later, routes go through the communication-device API;
 * older versions toggle mode, speakerphone and SCO instead. currentRoute and scoRequested are
 * shared between these calls and the device callback registered in load. That callback re-checks a
 * headset route whenever devices appear or vanish, resets it to auto when no headset output
 * remains, and pushes an audioDeviceChanged event with a fresh snapshot.
 */
package com.jalmera.app;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * 原生音频路由插件
 *
 * 功能：
 *  - 枚举系统所有可用输入/输出设备
 *  - 显式设置 playback 路由（speaker | headset | auto），落到 AudioManager
 *  - 显式开启/关闭蓝牙 SCO（麦克风链路），返回真实成功/失败
 *  - 订阅设备变更，把 device_added/device_removed 回推给前端
 *  - 读回当前路由状态
 *
 * Android 12+ 的 BLUETOOTH_CONNECT 只在 requestBluetoothPermission 中按需申请。
 */
@CapacitorPlugin(
  name = "AudioRoute",
  permissions = {
    @Permission(
      alias = AudioRoutePlugin.PERM_BLUETOOTH,
      strings = { Manifest.permission.BLUETOOTH_CONNECT }
    )
  }
)
public class AudioRoutePlugin extends Plugin {

  // Alias that ties the BLUETOOTH_CONNECT permission in the annotation to the getPermissionState
  // and requestPermissionForAlias calls.
  static final String PERM_BLUETOOTH = "bluetooth";

  private static final String TAG = "AudioRoute";

  // Assigned in load; the other methods dereference it without a null check, so they rely on load
  // having run.
  private AudioManager am;
  private AudioDeviceCallback deviceCallback;
  // The route and SCO flags change on the plugin thread and, from the device callback, on the main
  // looper; the methods that change them are synchronized so the stored route matches the one applied.
  /** 上次成功设置的路由 */
  private String currentRoute = "auto";
  /** 是否显式 startSco 过（stopSco / 回退默认路由时清除） */
  private boolean scoRequested = false;

  @Override
  public void load() {
    am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    deviceCallback = new AudioDeviceCallback() {
      @Override
      public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        emitDeviceChange("device_added");
      }

      @Override
      public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        emitDeviceChange("device_removed");
      }
    };
    // A null handler delivers the callbacks on the main looper, which is why emitDeviceChange is
    // synchronized together with the route setters.
    am.registerAudioDeviceCallback(deviceCallback, null);
  }

  @Override
  protected void handleOnDestroy() {
    try {
      if (am != null && deviceCallback != null) {
        am.unregisterAudioDeviceCallback(deviceCallback);
      }
    } catch (Exception ignored) { /* ignore */ }
  }

  private synchronized void emitDeviceChange(String trigger) {
    try {
      AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
      int[] types = new int[outputs.length];
      for (int i = 0; i < outputs.length; i++) types[i] = outputs[i].getType();
      boolean fallback = AudioRouteMapper.shouldFallbackToDefault(currentRoute, types);
      // The fallback runs before snapshot so the emitted route already reads auto; e.g. route
      // headset with only the speaker left gives degraded true, reason HEADSET_DISCONNECTED and
      // route auto.
      if (fallback) applySafeDefaultRoute();
      JSObject obj = snapshot();
      obj.put("trigger", trigger);
      obj.put("degraded", fallback);
      obj.put("reason", fallback ? "HEADSET_DISCONNECTED" : "");
      notifyListeners("audioDeviceChanged", obj);
    } catch (Exception e) {
      Log.w(TAG, "emitDeviceChange failed", e);
    }
  }

  private void applySafeDefaultRoute() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice();
      } else {
        if (am.isBluetoothScoOn()) am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
      }
    } finally {
      scoRequested = false;
      currentRoute = "auto";
    }
  }

  private JSObject describe(AudioDeviceInfo d) {
    JSObject obj = new JSObject();
    obj.put("id", d.getId());
    obj.put("type", d.getType());
    obj.put("kind", AudioRouteMapper.kindOf(d.getType()));
    // String.valueOf turns the CharSequence product name into a String, giving "null" when the
    // name is null.
    obj.put("name", String.valueOf(d.getProductName()));
    obj.put("isSource", d.isSource());
    return obj;
  }

  /**
   * 返回当前可用输出设备列表 + 输入设备 + 是否有耳机类输出 + 当前路由状态。
   */
  @PluginMethod
  public void listAudioDevices(PluginCall call) {
    try {
      call.resolve(snapshot());
    } catch (Exception e) {
      call.reject("listAudioDevices failed: " + e.getMessage(), e);
    }
  }

  /** 快照 = 输出 + 输入 + 是否有耳机类输出 + 当前路由状态。 */
  private JSObject snapshot() {
    JSObject obj = new JSObject();
    JSArray outs = new JSArray();
    JSArray ins = new JSArray();
    AudioDeviceInfo[] outDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    AudioDeviceInfo[] inDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
    // outTypes keeps the order of outDevices and feeds hasHeadset, so hasHeadset reflects outputs
    // only.
    int[] outTypes = new int[outDevices.length];
    for (int i = 0; i < outDevices.length; i++) {
      outTypes[i] = outDevices[i].getType();
      outs.put(describe(outDevices[i]));
    }
    for (AudioDeviceInfo d : inDevices) ins.put(describe(d));
    obj.put("outputs", outs);
    obj.put("inputs", ins);
    obj.put("hasHeadset", AudioRouteMapper.hasHeadset(outTypes));
    obj.put("route", currentRoute);
    obj.put("scoOn", isScoOn());
    return obj;
  }

  private boolean isScoOn() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioDeviceInfo comm = am.getCommunicationDevice();
        // Any device that kindOf maps to bluetooth counts, so an A2DP or BLE communication device
        // also reports scoOn true.
        return comm != null && AudioRouteMapper.kindOf(comm.getType()).equals(AudioRouteMapper.KIND_BLUETOOTH);
      }
      return am.isBluetoothScoOn();
    } catch (Exception ex) { return false; }
  }

  /**
   * 显式设置 playback 路由。
   * route ∈ { 'speaker', 'headset', 'auto' }
   * - speaker：选内置喇叭作为通信设备
   * - headset：按 SCO / BLE_HEADSET / 有线 / A2DP 的优先级选通信设备
   * - auto：清空通信设备，让系统自选
   * Android 12+ 用 setCommunicationDevice；老版本用 mode + speakerphone + SCO。
   */
  @PluginMethod
  public synchronized void setPlaybackRoute(PluginCall call) {
    // A missing route means auto.
    String route = call.getString("route", "auto");
    long start = System.currentTimeMillis();
    boolean applied = false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if ("auto".equals(route)) {
          am.clearCommunicationDevice();
          applied = true;
        } else {
          List<AudioDeviceInfo> candidates = am.getAvailableCommunicationDevices();
          int[] candTypes = new int[candidates.size()];
          for (int i = 0; i < candidates.size(); i++) candTypes[i] = candidates.get(i).getType();
          // candTypes is built in list order, so the returned index selects the matching entry in
          // candidates; with no match, applied stays false and the stored route is unchanged.
          int idx = AudioRouteMapper.pickCommunicationDevice(candTypes, route);
          if (idx >= 0) {
            applied = am.setCommunicationDevice(candidates.get(idx));
          } else {
            applied = false;
          }
        }
      } else {
        // < S：通过 MODE_IN_COMMUNICATION + speakerphone 决定输出
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if ("speaker".equals(route)) {
          if (am.isBluetoothScoOn()) am.stopBluetoothSco();
          am.setSpeakerphoneOn(true);
          applied = true;
        } else if ("headset".equals(route)) {
          am.setSpeakerphoneOn(false);
          // 如果之前 startSco 过，再尝试 push 蓝牙
          if (scoRequested) am.startBluetoothSco();
          applied = true;
        } else {
          am.setMode(AudioManager.MODE_NORMAL);
          am.setSpeakerphoneOn(false);
          applied = true;
        }
      }
      // ok is true whenever no exception occurs; callers learn from applied whether the route took
      // effect. route echoes the stored value, which stays the previous one when applied is false.
      if (applied) currentRoute = route;
      JSObject obj = new JSObject();
      obj.put("ok", true);
      obj.put("applied", applied);
      obj.put("route", currentRoute);
      obj.put("tookMs", System.currentTimeMillis() - start);
      call.resolve(obj);
    } catch (Exception e) {
      Log.e(TAG, "setPlaybackRoute(" + route + ") failed", e);
      call.reject("setPlaybackRoute failed: " + e.getMessage(), e);
    }
  }

  /**
   * 显式开启蓝牙 SCO（连接麦克风）。
   * Android 12+：通过 setCommunicationDevice 选定耳机类设备，返回真实 applied 结果。
   * < S：startBluetoothSco + setBluetoothScoOn(true)。
   */
  @PluginMethod
  public synchronized void startSco(PluginCall call) {
    try {
      // Set before the attempt, so it stays true even when no device is selected; only stopSco and
      // the safe default route clear it.
      scoRequested = true;
      boolean ok = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        List<AudioDeviceInfo> candidates = am.getAvailableCommunicationDevices();
        int[] candTypes = new int[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) candTypes[i] = candidates.get(i).getType();
        // The headset priority list is reused, so a wired or A2DP device can be chosen; with only
        // a wired headset present, ok is true while scoOn is false.
        int idx = AudioRouteMapper.pickCommunicationDevice(candTypes, "headset");
        ok = idx >= 0 && am.setCommunicationDevice(candidates.get(idx));
        JSObject obj = new JSObject();
        obj.put("ok", ok);
        obj.put("scoOn", isScoOn());
        call.resolve(obj);
        return;
      }
      // < S：startBluetoothSco() 异步建链，scoOn 只反映调用时的状态
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      am.startBluetoothSco();
      am.setBluetoothScoOn(true);
      JSObject obj = new JSObject();
      obj.put("ok", true);          // 已发起；最终成败查 scoOn
      obj.put("scoOn", am.isBluetoothScoOn());
      call.resolve(obj);
    } catch (Exception e) {
      Log.e(TAG, "startSco failed", e);
      call.reject("startSco failed: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public synchronized void stopSco(PluginCall call) {
    try {
      // Stopping also resets the stored route to auto on both API paths.
      scoRequested = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice();
      } else {
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
      }
      currentRoute = "auto";
      JSObject obj = new JSObject();
      obj.put("ok", true);
      call.resolve(obj);
    } catch (Exception e) {
      call.reject("stopSco failed: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void getRouteState(PluginCall call) {
    try {
      call.resolve(snapshot());
    } catch (Exception e) {
      call.reject("getRouteState failed: " + e.getMessage(), e);
    }
  }

  /**
   * 按需申请 Android 12+ 蓝牙连接权限（BLUETOOTH_CONNECT）。
   * < 12 或已授予：直接返回已授予。
   */
  @PluginMethod
  public void requestBluetoothPermission(PluginCall call) {
    // Below Android 12 the permission is not requested at runtime, so granted true is returned
    // without checking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && getPermissionState(PERM_BLUETOOTH) != PermissionState.GRANTED) {
      requestPermissionForAlias(PERM_BLUETOOTH, call, "onBluetoothPermission");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("granted", true);
    call.resolve(ret);
  }

  // Invoked by name from requestPermissionForAlias, so the string there must match this method
  // name. It reports the state after the dialog, so a denial resolves with granted false rather
  // than rejecting.
  @PermissionCallback
  private void onBluetoothPermission(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("granted", getPermissionState(PERM_BLUETOOTH) == PermissionState.GRANTED);
    call.resolve(ret);
  }
}
