/*
 * First consent screen. After the base class has read the config extras, it requires a partner
 * name and logo, ending with a config error when either is missing, and shows them with the
 * privacy link. Allow stores the three consent keys and a consented status for the tag, then
 * either opens the BVN number screen, whose result the base class passes back, or returns
 * RESULT_OK with the config extras. Decline and back both end with an error result.
 */
package com.melvadex.libsmileid.core.consent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melvadex.java.network.SIDHttpNet;
import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.BaseBVNConsentActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNNumberActivity;
import com.melvadex.libsmileid.core.consent.util.BVNConsentError;
import com.melvadex.libsmileid.utils.AppData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks the user to let the partner use their personal details, contact information and document
 * information. Allow records the consent for the tag; for a BVN ID type the BVN screens follow.
 */
public class ConsentActivity extends BaseBVNConsentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logo travels as a Bitmap extra apart from the config extras, and
        // populateIntentWithConfig does not carry it forward.
        Bitmap partnerLogo = getIntent().getParcelableExtra("PARTNER_LOGO");
        // The name is checked first, so with both missing only the name error is returned; the
        // return is needed because finish does not stop onCreate.
        if (TextUtils.isEmpty(partnerName)) {
            finishWithError(BVNConsentError.CONFIG_ERROR_PARTNER_NAME_MISSING);
            return;
        }
        if (partnerLogo == null) {
            finishWithError(BVNConsentError.CONFIG_ERROR_PARTNER_LOGO_MISSING);
            return;
        }
        setContentView(R.layout.activity_consent);
        ((ImageView) findViewById(R.id.iv_partner_logo)).setImageBitmap(partnerLogo);
        ((TextView) findViewById(R.id.tv_partner_name)).setText(
                String.format("%s wants to access your information", partnerName));
        TextView privacyLinkTextView = findViewById(R.id.tv_privacy_link);
        privacyLinkTextView.setText(privacyLink);
        // Linkify turns web addresses in the text into links, and the movement method lets taps on
        // them open.
        Linkify.addLinks(privacyLinkTextView, Linkify.WEB_URLS);
        privacyLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void allow(View view) {
        AppData appData = AppData.getInstance(this);
        appData.saveConsentData(tag, new ArrayList<>(Arrays.asList(SIDHttpNet.CONSENTED_KEY_PERSONAL_DETAILS,
                SIDHttpNet.CONSENTED_KEY_CONTACT_INFO, SIDHttpNet.CONSENTED_KEY_DOCUMENT_INFO)));
        // Consent is stored before any BVN step, so it stays recorded even if the BVN screens
        // later end with an error.
        appData.setConsentTagStatus(tag, true);
        // Upper-casing makes the prefix test ignore case: "bvn" and "BVN_MFA" both lead to the BVN
        // screens.
        if (idType.toUpperCase().startsWith("BVN")) {
            Intent intent = new Intent(this, ConsentBVNNumberActivity.class);
            populateIntentWithConfig(intent);
            // The BVN screen's result comes back to the base class's onActivityResult, which
            // forwards any result with data and finishes this screen.
            startActivityForResult(intent, requestCode);
        } else {
            Intent result = new Intent();
            populateIntentWithConfig(result);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    public void decline(View view) {
        finishWithError(BVNConsentError.USER_INPUT_DECLINED);
    }

    @Override
    public void onBackPressed() {
        finishWithError(BVNConsentError.USER_CANCELLED);
    }
}
