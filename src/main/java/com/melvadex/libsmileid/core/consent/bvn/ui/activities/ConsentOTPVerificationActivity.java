/*
 * Collects the OTP sent to the chosen contact and submits it with the session data received from
 * ConsentBVNContactMethodActivity. onCreate reads those extras and shows the contact value in the
 * prompt. verifyOTP sends the OTP on a worker thread, and proceedAfterFinalConsent then returns
 * RESULT_OK with the session id and BVN to the activity that started this one. onRetry reruns the
 * initial consent call for the same BVN.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.model.BVNConsentResponse;

public class ConsentOTPVerificationActivity extends BaseBVNConsentActivity {

    private BVNConsentResponse initialResponse;
    private String bvnNumber;
    private String contactValue;
    private String contactMethod;
    private String sessionId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateIntentValues();
        setContentView(R.layout.activity_consent_otp);
        initialResponse = getIntent().getParcelableExtra("BVN_INITIAL_RESPONSE");
        bvnNumber = getIntent().getStringExtra("USER_BVN_NUMBER");
        contactValue = getIntent().getStringExtra("USER_CONTACT_VALUE");
        contactMethod = getIntent().getStringExtra("USER_CONTACT_METHOD");
        sessionId = getIntent().getStringExtra("BVN_SESSION_ID");

        TextView bvnPromptTextView = findViewById(R.id.tv_bvn_number_prompt);
        bvnPromptTextView.setText(String.format("Enter the OTP sent to %s", contactValue));

        TextView bvnHintTextView = findViewById(R.id.tv_bvn_number_hint);
        String hintText = getString(R.string.bvn_hint_otp_text);
        Spannable spannable = new SpannableString(hintText);
        // Colours the hint in blue_600 from the first occurrence of "Try" through to the end of
        // the string.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_600)),
                hintText.indexOf("Try"),
                hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bvnHintTextView.setText(spannable);
    }

    /**
     * Repeats the same consentInit call and result handler that ConsentBVNNumberActivity uses,
     * with the BVN received in the intent.
     */
    public void onRetry(View view) {
        showDialog(true);
        new Thread(() -> {
            try {
                BVNConsentResponse consentResponse = consentInit(bvnNumber);
                runOnUiThread(() -> proceedAfterInitialConsent(consentResponse, bvnNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The result intent carries the config from populateIntentWithConfig plus the session id and
     * BVN. Finishing here returns control to the activity that started this one for a result.
     */
    public void proceedAfterFinalConsent(BVNConsentResponse finalConsentResponse, String bvnNumber) {
        showDialog(false);
        Intent intent = new Intent();
        populateIntentWithConfig(intent);
        intent.putExtra("BVN_SESSION_ID", sessionId);
        intent.putExtra("USER_BVN_NUMBER", bvnNumber);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void verifyOTP(View view) {
        EditText otpNumberEditText = findViewById(R.id.et_otp_number);
        // An empty field stops here with a toast, before any dialog or thread is started.
        if (TextUtils.isEmpty(otpNumberEditText.getText())) {
            Toast.makeText(this, "Please enter the OTP number", Toast.LENGTH_SHORT).show();
            return;
        }

        showDialog(true);
        new Thread(() -> {
            try {
                // The OTP is read from the field and sent with the initial response, session id,
                // BVN and chosen contact method.
                BVNConsentResponse finalConsentResponse =
                        consentOTPVerify(initialResponse, sessionId, bvnNumber, contactMethod, otpNumberEditText.getText().toString());
                runOnUiThread(() -> proceedAfterFinalConsent(finalConsentResponse, bvnNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
