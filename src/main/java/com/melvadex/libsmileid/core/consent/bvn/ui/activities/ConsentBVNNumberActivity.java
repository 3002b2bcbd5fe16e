/*
 * Collects the user's BVN and checks its format locally. It then makes the initial consent call on
 * a worker thread and hands the result to the base class's proceedAfterInitialConsent on the UI
 * thread.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.model.BVNConsentResponse;

public class ConsentBVNNumberActivity extends BaseBVNConsentActivity {

    private String bvnNumber;

    public void continueToContactMethod(View view) {
        EditText bvnEditText = findViewById(R.id.et_bvn_number);

        if (TextUtils.isEmpty(bvnEditText.getText())) {
            Toast.makeText(this, "Please enter your BVN number", Toast.LENGTH_SHORT).show();
            return;
        }

        bvnNumber = bvnEditText.getText().toString();
        // matches() tests the whole string, so exactly 11 digits are required: "12345678901"
        // passes, while "1234567890" or "1234567890a" is rejected.
        if (!bvnNumber.matches("\\d{11}$")) {
            Toast.makeText(this, "Please enter a valid BVN number", Toast.LENGTH_SHORT).show();
            return;
        }

        showDialog(true);
        // The network call stays off the UI thread, and its result comes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                BVNConsentResponse consentResponse = consentInit(bvnNumber);
                runOnUiThread(() -> proceedAfterInitialConsent(consentResponse, bvnNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent_bvn_number);
    }
}
