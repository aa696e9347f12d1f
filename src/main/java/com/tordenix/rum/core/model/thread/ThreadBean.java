package com.tordenix.rum.core.model.thread;

/** A thread's name, state and stack at the moment it was taken. */
public class ThreadBean {
    public final String name;
    public final String state;
    public final StackTraceElement[] stack;

    /**
     * The stack array is stored as passed, not copied, so later changes to it show here.
     */
    public ThreadBean(String name, String state, StackTraceElement[] stack) {
        this.name = name;
        this.state = state;
        this.stack = stack;
    }
}
