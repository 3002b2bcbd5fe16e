/*
 * Holds an intent extra key and a process-wide tooltip flag that the capture screens share.
 */
package com.lanrenix.smileidui;

/**
 * Extra keys and flags shared by the capture screens.
 */
public class IntentHelper {
    public static final String AGENT_MODE_ALLOWED = "com.lanrenix.smileidui.AGENT_MODE_ALLOWED";

    /**
     * Whether the agent-mode tooltip is still to be shown in this process.
     */
    public static boolean SHOW_TOOLTIP = true;
}
