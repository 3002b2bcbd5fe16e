package com.melvadex.libsmileid.core.consent.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.melvadex.libsmileid.core.consent.ConsentActivity;

import java.util.Calendar;

/**
 * configuration template used for handling the interaction flow between the SDK and the
 * consent mechanism. properties are fed via the {@link #show(String, String, int, boolean, String, String, String)} method
 * Assigning a tag is not required; a default tag is generated when none is given
 */
public class SIDConsentConfig {

    private final String userTagFormat = "USER_TAG_%s";
    private Bitmap partnerLogo = null;
    private String partnerName = null;
    private String privacyLink = null;
    private String tag;
    private boolean isProduction = false;
    private int requestCode;
    private Activity activity;
    private Fragment fragment;
    private AppCompatActivity appCompatActivity;
    private androidx.fragment.app.Fragment supportFragment;
    private String idType;

    /**
     * Each constructor sets exactly one host. getCurrentContext and show check the hosts in
     * different orders, so only one host should ever be set.
     */
    public SIDConsentConfig(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public SIDConsentConfig(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    public SIDConsentConfig(AppCompatActivity appCompatActivity, int requestCode) {
        this.appCompatActivity = appCompatActivity;
        this.requestCode = requestCode;
    }

    public SIDConsentConfig(androidx.fragment.app.Fragment supportFragment, int requestCode) {
        this.supportFragment = supportFragment;
        this.requestCode = requestCode;
    }

    /**
     * Returns a Context from the host, checked in this order: AppCompatActivity, support fragment,
     * Activity, fragment. Throws if no host is set. A fragment that is not attached yields null.
     */
    private Context getCurrentContext() {
        Context context;
        if (appCompatActivity != null) {
            context = appCompatActivity;
        } else if (supportFragment != null) {
            context = supportFragment.getContext();
        } else if (activity != null) {
            context = activity;
        } else if (fragment != null) {
            context = fragment.getActivity();
        } else {
            throw new IllegalArgumentException("please supply either an instance of AppCompatActivity or Support Fragment to proceed");
        }

        return context;
    }

    /**
     * Example: 5 March at 14:07:09 gives USER_TAG_03_05_02_07_09. hh is the 12-hour clock and the
     * year is dropped, so tags can repeat.
     */
    private String getDefaultTag() {
        CharSequence stringTime = DateFormat.format("MM_dd_hh_mm_ss", Calendar.getInstance().getTime());
        return String.format(userTagFormat, stringTime.toString());
    }

    /**
     * converts drawable resource to bitmap
     *
     * @param resId - drawable resource
     */
    private void initPartnerLogo(int resId) {
        // Covers a fragment host whose context is null because it is not attached.
        if (getCurrentContext() == null)
            throw new IllegalArgumentException("please supply either an instance of AppCompatActivity or Support Fragment to proceed");
        Resources res = getCurrentContext().getResources();
        // decodeResource returns null when the resource is not a decodable image. show then
        // reports that as a missing logo.
        partnerLogo = BitmapFactory.decodeResource(res, resId);
    }

    /**
     * validates the configuration and launches the BVN consent screen
     *
     * @param tag          - convenience for the developers to tag requests
     * @param partnerName  partner name
     * @param logo         drawable resource reference
     * @param isProduction: state of the consent implementation
     * @param url          privacy link
     * @param country      country code, defaults to NG
     * @param idType       BVN id type, defaults to BVN_MFA
     */
    public void show(String tag, String partnerName, int logo, boolean isProduction, String url, String country, String idType) {

        // Defaults apply only to null or empty values: a timestamp tag, country "NG" and id type
        // "BVN_MFA".
        if (TextUtils.isEmpty(tag)) {
            tag = getDefaultTag();
        }

        if (TextUtils.isEmpty(country)) {
            country = "NG";
        }

        if (TextUtils.isEmpty(idType)) {
            idType = "BVN_MFA";
        }

        if (TextUtils.isEmpty(idType)) {
            throw new IllegalStateException("id type is required");
        }

        if (TextUtils.isEmpty(partnerName)) {
            throw new IllegalStateException("Partner name is required");
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("Privacy link is required");
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (!URLUtil.isValidUrl(url)) {
            throw new IllegalStateException("Please enter a valid url");
        }

        // The logo is decoded before the other fields are stored, so a host error throws before
        // tag, link, name and id type change.
        initPartnerLogo(logo);

        this.tag = tag;
        this.privacyLink = url;
        this.partnerName = partnerName;
        this.isProduction = isProduction;
        this.idType = idType;

        if (partnerLogo != null && partnerName != null) {
            Intent currentIntent = new Intent(getCurrentContext(), ConsentActivity.class);

            // The consent screen receives its settings under these extra names, so any reader must
            // use the same keys.
            currentIntent.putExtra("TAG", this.tag);
            currentIntent.putExtra("PARTNER_LOGO", partnerLogo);
            currentIntent.putExtra("PARTNER_NAME", this.partnerName);
            currentIntent.putExtra("PRIVACY_LINK", this.privacyLink);
            currentIntent.putExtra("IS_PRODUCTION", isProduction);
            currentIntent.putExtra("REQUEST_CODE", requestCode);
            currentIntent.putExtra("COUNTRY", country);
            currentIntent.putExtra("ID_TYPE", idType);

            // Launch order is Activity, support fragment, fragment, AppCompatActivity. The result
            // goes to whichever host starts the activity.
            if (activity != null) {
                activity.startActivityForResult(currentIntent, requestCode);
            } else {
                if (supportFragment != null) {
                    supportFragment.startActivityForResult(currentIntent, requestCode);
                } else {
                    if (fragment != null) {
                        fragment.startActivityForResult(currentIntent, requestCode);
                    } else {
                        if (appCompatActivity != null) {
                            appCompatActivity.startActivityForResult(currentIntent, requestCode);
                        }
                    }
                }
            }

        } else {
            // The name was already checked as non-empty, so this branch is reached when the logo
            // did not decode.
            if (partnerLogo == null)
                throw new IllegalStateException("Partner logo is missing");
            if (partnerName == null)
                throw new IllegalStateException("Partner name is missing");
        }
    }
}
