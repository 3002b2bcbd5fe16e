/*
 * Lets the user pick one of the contact modes returned by the initial BVN consent call, asks the
 * server to use it, then moves on to OTP entry. onCreate reads the initial response, BVN number
 * and session id from the launching intent and gives the response's modes to a ConsentModeAdapter.
 * The adapter reports taps through onModeClicked, which records the chosen key and value.
 * selectContactMethod makes the network call on a worker thread and returns to the UI thread in
 * proceedAfterContactSelection, which forwards everything collected to
 * ConsentOTPVerificationActivity.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.bvn.ui.views.ConsentModeAdapter;
import com.melvadex.libsmileid.core.consent.model.BVNConsentMode;
import com.melvadex.libsmileid.core.consent.model.BVNConsentResponse;
import com.melvadex.libsmileid.core.consent.util.BVNConsentError;
import com.melvadex.libsmileid.core.consent.util.RecyclerViewMargin;

import java.util.ArrayList;
import java.util.List;

public class ConsentBVNContactMethodActivity extends BaseBVNConsentActivity implements ConsentModeAdapter.ConsentModeClickListener{

    RecyclerView rvContactMethods;
    ConsentModeAdapter consentModeAdapter;
    private List<BVNConsentMode> contactMethods;
    private BVNConsentResponse initialResponse;
    private String bvnNumber;
    private String contactMethod;
    private String contactValue;
    private String sessionId;

    /**
     * Runs on the UI thread once the contact-selection call returns. A null response ends the flow
     * with INIT_CONSENT_ERROR. Otherwise the selection response goes on under
     * BVN_INITIAL_RESPONSE, in place of the initial one, together with the BVN, session id and
     * chosen contact, and the next screen is started for a result with the base class's
     * requestCode.
     */
    private void proceedAfterContactSelection(BVNConsentResponse contactSelectionResponse) {
        showDialog(false);
        if (contactSelectionResponse == null) {
            finishWithError(BVNConsentError.INIT_CONSENT_ERROR);
            return;
        }
        Intent verifyOTPIntent = new Intent(this, ConsentOTPVerificationActivity.class);
        populateIntentWithConfig(verifyOTPIntent);
        verifyOTPIntent.putExtra("BVN_INITIAL_RESPONSE", contactSelectionResponse);
        verifyOTPIntent.putExtra("USER_BVN_NUMBER", bvnNumber);
        verifyOTPIntent.putExtra("BVN_SESSION_ID", sessionId);
        verifyOTPIntent.putExtra("USER_CONTACT_METHOD", contactMethod);
        verifyOTPIntent.putExtra("USER_CONTACT_VALUE", contactValue);
        startActivityForResult(verifyOTPIntent, requestCode);
    }

    /**
     * The signature matches a layout onClick handler; it ends the flow with
     * CONTACT_METHODS_INVALID_ERROR when the user says none of the listed options still works.
     */
    public void onContactMethodsInvalid(View view) {
        finishWithError(BVNConsentError.CONTACT_METHODS_INVALID_ERROR);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent_bvn_contact_method);

        initialResponse = getIntent().getParcelableExtra("BVN_INITIAL_RESPONSE");
        bvnNumber = getIntent().getStringExtra("USER_BVN_NUMBER");
        sessionId = getIntent().getStringExtra("BVN_SESSION_ID");
        // Starts empty so the adapter still gets a list when no initial response was passed.
        contactMethods = new ArrayList<>();
        if (initialResponse != null) {
            contactMethods = initialResponse.getModes();
        }

        rvContactMethods = findViewById(R.id.rv_contact_methods);
        rvContactMethods.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewMargin decoration = new RecyclerViewMargin(60, 1);
        rvContactMethods.addItemDecoration(decoration);
        consentModeAdapter = new ConsentModeAdapter(contactMethods, this,this);
        rvContactMethods.setAdapter(consentModeAdapter);

        TextView contactMethodInvalidTextView = findViewById(R.id.tv_bvn_contact_method_invalid);
        SpannableString contactMethodInvalidText = new SpannableString("I am no longer using any of these options");
        UnderlineSpan underlineSpan = new UnderlineSpan();
        contactMethodInvalidText.setSpan(underlineSpan, 0, contactMethodInvalidText.length(), 0);
        contactMethodInvalidTextView.setText(contactMethodInvalidText);
    }

    @Override
    public void onModeClicked(int position) {
        // The position indexes initialResponse.getModes(), so it must follow the same order as the
        // rows the adapter shows; contactMethod stays null until a row is tapped.
        contactMethod =  initialResponse.getModes().get(position).getKey();
        contactValue =  initialResponse.getModes().get(position).getValue();
    }

    public void selectContactMethod(View view) {
        // contactMethod is set only by onModeClicked, so this blocks continuing until a row has
        // been tapped.
        if (contactMethod == null) {
            Toast.makeText(this, "Please select a contact mode to continue", Toast.LENGTH_SHORT).show();
            return;
        }

        showDialog(true);
        // The consent call runs off the UI thread; runOnUiThread is needed because the follow-up
        // hides the dialog and starts an activity.
        new Thread(() -> {
            try {
                BVNConsentResponse consentResponse = selectContactMethod(initialResponse, bvnNumber, contactMethod);
                runOnUiThread(() -> proceedAfterContactSelection(consentResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
