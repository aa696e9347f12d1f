/*
 * Translates AudioDeviceInfo type codes into a few output kinds. It also picks, from arrays of
 * type codes, the index of the device to use for a requested route or for Bluetooth microphone
 * input. Every method is static and works on plain int arrays. Callers build those arrays from
 * device lists in the same order and use the returned index to select the entry in the original
 * list.
 */
package com.jalmera.app;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 Android 的 AudioDeviceInfo 类型映射成 JalmeRa 自己的“输出类别”。
 */
final class AudioRouteMapper {
  static final String KIND_EARPIECE = "earpiece";
  static final String KIND_SPEAKER = "speaker";
  static final String KIND_BLUETOOTH = "bluetooth";
  static final String KIND_WIRED = "wired";
  static final String KIND_OTHER = "other";

  private AudioRouteMapper() {}

  /** 把 AudioDeviceInfo.getType() 的整数 → 我们的输出类别 */
  static String kindOf(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return KIND_EARPIECE;
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return KIND_SPEAKER;
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      // Android 12 (API 31) 引入；用 SDK 常量还要兼容老版本编译，直接用字面量
      case 26:  // BLE_HEADSET
      case 27:  // BLE_SPEAKER
        return KIND_BLUETOOTH;
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case 22:  // USB_HEADSET
        return KIND_WIRED;
      // Any type not listed here maps to other, so isHeadsetOutput and hasHeadset ignore it.
      default:
        return KIND_OTHER;
    }
  }

  /** 是否是“耳机类路由”（蓝牙或有线） */
  static boolean isHeadsetOutput(int type) {
    String kind = kindOf(type);
    return KIND_BLUETOOTH.equals(kind) || KIND_WIRED.equals(kind);
  }

  /**
   * 给定目标 route（speaker|headset|auto），在可用设备列表中找一条命中项索引。
   * 返回 index >= 0 表示找到；<0 表示不可用。
   * "auto" 永远返回 -1：调用方应该 clearCommunicationDevice() 让系统自选。
   */
  static int pickCommunicationDevice(int[] types, String route) {
    if (types == null) return -1;
    // Any route other than speaker or headset, including null, ends at the final -1.
    if ("speaker".equals(route)) {
      for (int i = 0; i < types.length; i++) {
        if (types[i] == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return i;
      }
      return -1;
    }
    if ("headset".equals(route)) {
      // 优先级：SCO → BLE_HEADSET → wired/usb → A2DP
      int[][] priority = new int[][]{
        new int[]{AudioDeviceInfo.TYPE_BLUETOOTH_SCO},
        new int[]{26 /* BLE_HEADSET */},
        new int[]{AudioDeviceInfo.TYPE_WIRED_HEADSET,
                  AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                  22 /* USB_HEADSET */},
        new int[]{AudioDeviceInfo.TYPE_BLUETOOTH_A2DP},
      };
      // The outer loop runs over priority groups, so group order beats position in the array; for
      // types [A2DP, WIRED_HEADSET] the wired entry at index 1 wins, and within one group the
      // lowest index wins.
      for (int[] group : priority) {
        for (int i = 0; i < types.length; i++) {
          for (int t : group) if (types[i] == t) return i;
        }
      }
      return -1;
    }
    // auto：返回 -1，调用方清空 communication device
    return -1;
  }

  /** 是否存在可用耳机类输出 */
  static boolean hasHeadset(int[] types) {
    if (types == null) return false;
    for (int t : types) if (isHeadsetOutput(t)) return true;
    return false;
  }

  /**
   * 输出回退决策：请求 headset 路由时，只有没有可用耳机类输出，
   * 才回退到 auto。
   */
  static boolean shouldFallbackToDefault(String route, int[] types) {
    // Only a headset request can fall back; a speaker route with no built-in speaker listed still
    // returns false here.
    return "headset".equals(route) && !hasHeadset(types);
  }

  /**
   * 挑一个适合蓝牙麦克风采集的输入设备下标（拿不到返回 -1）。
   *
   * 优先级：SCO（经典蓝牙麦）→ BLE_HEADSET。
   */
  static int pickScoInput(int[] inputTypes) {
    if (inputTypes == null) return -1;
    List<Integer> prefer = new ArrayList<>();
    prefer.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO); // 7
    prefer.add(26);                                 // BLE_HEADSET
    // As with headsets, preference order decides before position: an array with BLE_HEADSET at 0
    // and SCO at 1 returns 1.
    for (int t : prefer) {
      for (int i = 0; i < inputTypes.length; i++) {
        if (inputTypes[i] == t) return i;
      }
    }
    return -1;
  }
}
