/*
 * Plain mutable sample holder; each part splits utilization into a system-wide and a this-process
 * value.
 */
package com.tordenix.rum.android.sdk.resource;

/** A CPU and memory utilization sample (fractions of the whole). */
public class ResourceUsage {
    public static class Cpu {
        public double systemUtilization;
        public double processUtilization;
    }

    public static class Memory {
        public double systemUtilization;
        public double processUtilization;

        public double getSystemUtilization() {
            return systemUtilization;
        }
    }

    /**
     * Both parts stay null until assigned, so readers of getCpu and getMemory must check.
     */
    public Cpu cpu;
    public Memory memory;

    public Cpu getCpu() {
        return cpu;
    }

    public Memory getMemory() {
        return memory;
    }
}
