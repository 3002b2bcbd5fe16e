/*
 * Lists the consent flow's steps in the order they run.
 */
package com.melvadex.java.network;

/**
 * The three steps of the consent flow, each with its own endpoint.
 */
public enum ConsentStep {
    REQUEST_MODES,
    SELECT_MODE,
    CONFIRM_OTP
}
