/*
 * Launches the capture flow for one caller, which is an Activity, a support Fragment or a
 * framework Fragment, and starts either the ID capture or the selfie capture activity for a result
 * under the request code. Settings come from the nested Builder. start() fills in default configs
 * when none were given. It then passes the tag, both configs, the capture type and the agent-mode
 * flag as Intent extras, using the same keys that BaseSIDActivity reads.
 */
package com.lanrenix.smileidui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class SIDCaptureManager {

    private final Activity activity;
    private final Fragment fragment;
    private final android.app.Fragment appFragment;
    private final int requestCode;
    private final CaptureType captureType;

    private SIDSelfieCaptureConfig sidSelfieConfig;
    private String currentTag;
    private SIDIDCaptureConfig sidIdCaptureConfig;
    private boolean agentModeAllowed;

    /**
     * Each constructor sets one caller and nulls the other two; getContext() and start() test them
     * in the same order: activity, support fragment, framework fragment.
     */
    SIDCaptureManager(Activity activity, CaptureType captureType, int requestCode, boolean agentModeAllowed) {
        this.activity = activity;
        this.fragment = null;
        this.appFragment = null;
        this.captureType = captureType;
        this.requestCode = requestCode;
        this.agentModeAllowed = agentModeAllowed;
    }

    SIDCaptureManager(android.app.Fragment fragment, CaptureType captureType, int requestCode, boolean agentModeAllowed) {
        this.appFragment = fragment;
        this.activity = null;
        this.fragment = null;
        this.captureType = captureType;
        this.requestCode = requestCode;
        this.agentModeAllowed = agentModeAllowed;
    }

    SIDCaptureManager(Fragment fragment, CaptureType captureType, int requestCode, boolean agentModeAllowed) {
        this.fragment = fragment;
        this.activity = null;
        this.appFragment = null;
        this.captureType = captureType;
        this.requestCode = requestCode;
        this.agentModeAllowed = agentModeAllowed;
    }

    /**
     * A support Fragment's context can be null when it is detached, and a framework Fragment
     * yields its host activity. Returns null when all three callers are null.
     */
    private Context getContext() {
        if (activity != null) return activity;
        else if (fragment != null) return fragment.getContext();
        else if (appFragment != null) return appFragment.getActivity();

        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    public android.app.Fragment getAppFragment() {
        return appFragment;
    }

    public CaptureType getCaptureType() {
        return captureType;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public SIDIDCaptureConfig getSidIdCaptureConfig() {
        return sidIdCaptureConfig;
    }

    public SIDSelfieCaptureConfig getSidSelfieConfig() {
        return sidSelfieConfig;
    }

    public void start() {
        Context context = getContext();

        Intent intent;
        // Both ID types open ID capture; any other value opens selfie capture.
        switch (captureType) {
            case ID_CAPTURE:
            case ID_CAPTURE_AND_SELFIE:
                intent = new Intent(context, SIDIDCaptureActivity.class);
                break;
            default:
                intent = new Intent(context, SIDSelfieCaptureActivity.class);
                break;
        }

        // A missing config is replaced with a builder default and stored, so the getters return it
        // afterwards and the screen started here receives a non-null config.
        if (sidSelfieConfig == null) {
            sidSelfieConfig = new SIDSelfieCaptureConfig.Builder().build();
        }

        if (sidIdCaptureConfig == null) {
            sidIdCaptureConfig = new SIDIDCaptureConfig.Builder().build();
        }

        intent.putExtra("com.lanrenix.smileidui.CURRENT_TAG", currentTag);
        intent.putExtra("com.lanrenix.smileidui.SELFIE_CONFIG", sidSelfieConfig);
        intent.putExtra("com.lanrenix.smileidui.ID_CONFIG", sidIdCaptureConfig);
        intent.putExtra("com.lanrenix.smileidui.CAPTURE_TYPE", captureType);
        // The agent flag uses IntentHelper's key, unlike the literal keys above.
        intent.putExtra(IntentHelper.AGENT_MODE_ALLOWED, agentModeAllowed);


        // The result goes back to whichever caller is set; when none is set, nothing is started.
        if (activity != null) activity.startActivityForResult(intent, requestCode);
        else if (fragment != null)
            fragment.startActivityForResult(intent, requestCode);
        else if (appFragment != null)
            appFragment.startActivityForResult(intent, requestCode);
    }

    public static final class Builder {
        /**
         * Default tag pattern; %s is filled with the month, day, hour, minute and second of the
         * build time.
         */
        private final String tagFormat = "USER_TAG_%s";
        private final SIDCaptureManager captureManager;
        private SIDSelfieCaptureConfig sidSelfieConfig;
        private String tag;
        private SIDIDCaptureConfig sidIdCaptureConfig;
        private boolean agentModeAllowed;

        public Builder(Activity activity, CaptureType captureType, int requestCode) {
            // agentModeAllowed still has its default of false here; build() copies the final value
            // later.
            this.captureManager = new SIDCaptureManager(activity, captureType, requestCode, agentModeAllowed);
        }

        public Builder(android.app.Fragment fragment, CaptureType captureType, int requestCode) {
            this.captureManager = new SIDCaptureManager(fragment, captureType, requestCode, agentModeAllowed);
        }

        public Builder(Fragment fragment, CaptureType captureType, int requestCode) {
            this.captureManager = new SIDCaptureManager(fragment, captureType, requestCode, agentModeAllowed);
        }

        private String getDefaultTag() {
            // hh is the 12-hour clock with no AM/PM marker, so 3:05:09 PM gives a time part of
            // 03_05_09, the same as 3:05:09 AM.
            return String.format(tagFormat, DateFormat.format("MM_dd_hh_mm_ss", Calendar.getInstance().getTime()).toString());
        }

        public Builder allowSelfieAgentMode(boolean allow) {
            this.agentModeAllowed = allow;
            return this;
        }

        /**
         * Writes the builder's values into the manager created in the constructor and returns that
         * same instance, so calling build() twice yields one object holding the latest values. A
         * null or empty tag is replaced with the time-based default.
         */
        public SIDCaptureManager build() {
            this.captureManager.currentTag = TextUtils.isEmpty(this.tag) ? getDefaultTag() : this.tag;
            this.captureManager.sidSelfieConfig = this.sidSelfieConfig;
            this.captureManager.sidIdCaptureConfig = this.sidIdCaptureConfig;
            this.captureManager.agentModeAllowed = this.agentModeAllowed;
            return this.captureManager;
        }

        public Builder setSidIdCaptureConfig(SIDIDCaptureConfig sidIdCaptureConfig) {
            this.sidIdCaptureConfig = sidIdCaptureConfig;
            return this;
        }

        public Builder setSidSelfieConfig(SIDSelfieCaptureConfig sidSelfieConfig) {
            this.sidSelfieConfig = sidSelfieConfig;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }
    }
}
