/*
 * Limits loud 16-bit little-endian PCM in place, one block at a time. Each process call measures
 * the block's peak and updates an overload counter. Once three overloaded blocks have built up, it
 * lowers a gain that persists between calls, so the peak lands near TARGET_PEAK but never below
 * MIN_GAIN. Quiet blocks then raise the gain in 0.01 steps until it is back at unity. All state
 * lives in the instance, so one protector should follow one stream in order.
 */
package com.jalmera.app;

/**
 * 播放链路的轻量音频质量保护器。
 *
 * 连续多个块过冲时削峰，之后按小步回升增益。
 */
final class AudioQualityProtector {
  static final int OVERLOAD_PEAK = 30000;
  static final int TARGET_PEAK = 27000;

  private static final float MIN_GAIN = 0.35f;
  private static final int TRIGGER_BLOCKS = 3;

  private float gain = 1f;
  private int overloadBlocks;
  private boolean active;
  private boolean warningSent;

  Result process(byte[] data, int offset, int length) {
    int peak = peakOf(data, offset, length);
    // Non-overloaded blocks decay the counter by one instead of resetting it, so alternating loud
    // and quiet blocks can still reach TRIGGER_BLOCKS. It stops at TRIGGER_BLOCKS, so a long loud
    // run does not hold off recovery for as many quiet blocks.
    if (peak >= OVERLOAD_PEAK) overloadBlocks = Math.min(TRIGGER_BLOCKS, overloadBlocks + 1);
    else overloadBlocks = Math.max(0, overloadBlocks - 1);

    // The counter can only reach TRIGGER_BLOCKS on a block whose own peak is at least
    // OVERLOAD_PEAK, so this branch only ever lowers the gain; e.g. a peak of 32000 gives
    // 27000/32000 = 0.84375.
    if (overloadBlocks >= TRIGGER_BLOCKS && peak > 0) {
      gain = Math.max(MIN_GAIN, Math.min(gain, TARGET_PEAK / (float) peak));
      active = true;
    } else if (active && peak < 22000) {
      gain = Math.min(1f, gain + 0.01f);
      if (gain >= 0.999f) active = false;
    }

    if (gain < 0.999f) applyGain(data, offset, length, gain);

    // warningSent is never cleared, so newlyActivated is true at most once per instance.
    boolean newlyActivated = active && !warningSent;
    if (newlyActivated) warningSent = true;
    return new Result(gain < 0.999f, newlyActivated, gain, peak);
  }

  float gain() { return gain; }
  boolean wasActivated() { return warningSent; }

  private static int peakOf(byte[] data, int offset, int length) {
    int limit = offset + length - 1;
    int peak = 0;
    // Stepping two bytes while i < offset+length-1 reads only whole low/high byte pairs; an odd
    // trailing byte is skipped.
    for (int i = offset; i < limit; i += 2) {
      short sample = (short) (((data[i + 1] & 0xFF) << 8) | (data[i] & 0xFF));
      peak = Math.max(peak, Math.abs((int) sample));
    }
    return peak;
  }

  private static void applyGain(byte[] data, int offset, int length, float g) {
    int limit = offset + length - 1;
    for (int i = offset; i < limit; i += 2) {
      short sample = (short) (((data[i + 1] & 0xFF) << 8) | (data[i] & 0xFF));
      int scaled = Math.round(sample * g);
      if (scaled > Short.MAX_VALUE) scaled = Short.MAX_VALUE;
      else if (scaled < Short.MIN_VALUE) scaled = Short.MIN_VALUE;
      data[i] = (byte) (scaled & 0xFF);
      data[i + 1] = (byte) ((scaled >>> 8) & 0xFF);
    }
  }

  static final class Result {
    final boolean protectedAudio;
    final boolean newlyActivated;
    final float gain;
    final int inputPeak;

    Result(boolean protectedAudio, boolean newlyActivated, float gain, int inputPeak) {
      this.protectedAudio = protectedAudio;
      this.newlyActivated = newlyActivated;
      this.gain = gain;
      this.inputPeak = inputPeak;
    }
  }
}
