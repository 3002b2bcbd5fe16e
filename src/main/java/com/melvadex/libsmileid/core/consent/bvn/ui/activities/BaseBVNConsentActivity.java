/*
 * Base for the consent screens. onCreate reads the config extras into protected fields;
 * populateIntentWithConfig writes the same keys onto the next intent or result, so every screen
 * carries them forward. Each consent call reloads the settings file, calls auth_smile for a
 * signature and timestamp, then calls its step; read turns every failure into a thrown exception
 * after fail has queued finishWithError on the main thread. A result with data from a later screen
 * is passed straight back, so answers travel back towards the host.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvadex.java.network.SIDHttpNet;
import com.melvadex.java.network.SIDResponse;
import com.melvadex.libsmileid.core.consent.model.BVNConsentResponse;
import com.melvadex.libsmileid.core.consent.model.BVNConsentResponseDeserializer;
import com.melvadex.libsmileid.core.consent.util.BVNConsentError;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shared by the consent screens: the config extras that travel from screen to screen, the
 * progress dialog, ending with an error, handing results back, and the consent calls to the
 * server, each after an auth_smile call that gives the signature and timestamp.
 */
public class BaseBVNConsentActivity extends AppCompatActivity {

    /**
     * Asset file the host app ships: partner_id, auth_token, test_url and prod_url.
     */
    public static final String SETTINGS_FILE = "sid_config.json";
    /**
     * Result extras set by finishWithError, read by whoever started the flow.
     */
    public static final String ERROR_CODE_EXTRA = "BVN_CONSENT_ERROR_CODE";
    public static final String ERROR_MESSAGE_EXTRA = "BVN_CONSENT_ERROR_MESSAGE";

    protected String tag;
    protected String partnerName;
    protected String privacyLink;
    /**
     * Selects prod_url over test_url in the settings file and is passed to auth_smile; absent
     * means false.
     */
    protected boolean isProduction;
    /**
     * Reused as the request code for every screen started from here; absent means 0.
     */
    protected int requestCode;
    protected String country;
    protected String idType;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before a subclass's own onCreate body, so the fields are filled when that body
        // checks them.
        populateIntentValues();
    }

    /**
     * Reads the config extras that SIDConsentConfig.show writes.
     */
    protected void populateIntentValues() {
        Intent intent = getIntent();
        tag = intent.getStringExtra("TAG");
        partnerName = intent.getStringExtra("PARTNER_NAME");
        privacyLink = intent.getStringExtra("PRIVACY_LINK");
        isProduction = intent.getBooleanExtra("IS_PRODUCTION", false);
        requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        country = intent.getStringExtra("COUNTRY");
        idType = intent.getStringExtra("ID_TYPE");
    }

    /**
     * Carries the config extras on to the next screen, or back in a result.
     */
    protected void populateIntentWithConfig(Intent intent) {
        intent.putExtra("TAG", tag);
        intent.putExtra("PARTNER_NAME", partnerName);
        intent.putExtra("PRIVACY_LINK", privacyLink);
        intent.putExtra("IS_PRODUCTION", isProduction);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("COUNTRY", country);
        intent.putExtra("ID_TYPE", idType);
    }

    protected void showDialog(boolean show) {
        if (show) {
            // Created on first use and then reused, so repeated calls show the same dialog instead
            // of stacking new ones; it cannot be dismissed by the user.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Ends this screen with a result that carries the error's code and message.
     */
    protected void finishWithError(BVNConsentError error) {
        // The dialog is closed before finishing, so no dialog is left showing when the screen goes
        // away.
        showDialog(false);
        Intent intent = new Intent();
        populateIntentWithConfig(intent);
        intent.putExtra(ERROR_CODE_EXTRA, error.getErrorCode());
        intent.putExtra(ERROR_MESSAGE_EXTRA, error.getErrorMessage());
        // RESULT_CANCELED together with the code and message marks an error; the config extras
        // travel back alongside.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * A later screen's answer, success or error, goes on back towards the host. A plain back
     * press there, with no data, leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A plain back press on a later screen gives no data, so only results that carry data end
        // this screen too.
        if (data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Opens the contact-method screen with the modes of the initial consent answer.
     */
    protected void proceedAfterInitialConsent(BVNConsentResponse consentResponse, String bvnNumber) {
        showDialog(false);
        // A null answer ends the flow here instead of opening the contact screen.
        if (consentResponse == null) {
            finishWithError(BVNConsentError.INIT_CONSENT_ERROR);
            return;
        }
        Intent intent = new Intent(this, ConsentBVNContactMethodActivity.class);
        populateIntentWithConfig(intent);
        intent.putExtra("BVN_INITIAL_RESPONSE", consentResponse);
        intent.putExtra("USER_BVN_NUMBER", bvnNumber);
        // The session id goes both inside the full response and as its own extra.
        intent.putExtra("BVN_SESSION_ID", consentResponse.getSession_id());
        startActivityForResult(intent, requestCode);
    }

    protected BVNConsentResponse consentInit(String bvnNumber) throws Exception {
        // httpNet must run before authSmile and the step call, because both read the settings it
        // loads into the shared field.
        SIDHttpNet net = httpNet();
        BVNConsentResponse auth = authSmile(net);
        // Each step call repeats auth_smile, so every request is made with a fresh signature and
        // timestamp.
        return read(net.consentInit(auth.getSignature(), auth.getTimestamp(), country, idType, bvnNumber,
                settings.getString("partner_id")), BVNConsentError.INIT_CONSENT_ERROR);
    }

    protected BVNConsentResponse selectContactMethod(BVNConsentResponse initialResponse, String bvnNumber,
                                                     String contactMethod) throws Exception {
        SIDHttpNet net = httpNet();
        BVNConsentResponse auth = authSmile(net);
        return read(net.consentSelectMode(auth.getSignature(), auth.getTimestamp(), country, idType, bvnNumber,
                settings.getString("partner_id"), initialResponse.getSession_id(), contactMethod),
                BVNConsentError.CONTACT_METHOD_ERROR);
    }

    protected BVNConsentResponse consentOTPVerify(BVNConsentResponse initialResponse, String sessionId, String bvnNumber,
                                                  String contactMethod, String otp) throws Exception {
        SIDHttpNet net = httpNet();
        BVNConsentResponse auth = authSmile(net);
        return read(net.consentSubmitOTP(auth.getSignature(), auth.getTimestamp(), country, idType, bvnNumber,
                settings.getString("partner_id"), sessionId, contactMethod, otp),
                BVNConsentError.CONFIRM_CONSENT_ERROR);
    }

    /**
     * Reloaded by every httpNet call and read afterwards by authSmile and the step calls of the
     * same request.
     */
    private JSONObject settings;

    /**
     * The client for the server that IS_PRODUCTION picks in the host app's settings file.
     */
    private SIDHttpNet httpNet() throws Exception {
        try (InputStream in = getAssets().open(SETTINGS_FILE)) {
            // The "\A" delimiter makes the whole file one token; an empty or unreadable file, or
            // bad JSON, throws and becomes the launch config error.
            settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw fail(BVNConsentError.CONFIG_ERROR_CANNOT_LAUNCH, e);
        }
        // A missing url key throws a JSONException, which is not caught here and goes to the
        // caller.
        return new SIDHttpNet(settings.getString(isProduction ? "prod_url" : "test_url"));
    }

    private BVNConsentResponse authSmile(SIDHttpNet net) throws Exception {
        return read(net.doAuth(false, 5, tag, tag, settings.getString("partner_id"),
                settings.getString("auth_token"), country, idType, isProduction,
                false, false, false, true), BVNConsentError.AUTH_SMILE_ERROR);
    }

    /**
     * No answer is a network error; an answer that is not a success ends the flow with the step's
     * own error.
     */
    private BVNConsentResponse read(SIDResponse response, BVNConsentError stepError) throws Exception {
        // A code of -1 stands for no answer at all and is reported as a network error, ahead of
        // any parsing.
        if (response.getCode() == -1) {
            throw fail(BVNConsentError.NETWORK_ERROR, null);
        }
        BVNConsentResponse consentResponse = null;
        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(BVNConsentResponse.class, new BVNConsentResponseDeserializer())
                    .create();
            consentResponse = gson.fromJson(response.getPayload(), BVNConsentResponse.class);
        } catch (Exception ignored) {
        }
        // Three ways to fail: the HTTP answer is not a success, the payload gave no object, or the
        // parsed body says it did not succeed.
        if (!response.isSuccess() || consentResponse == null || !consentResponse.isSuccess()) {
            throw fail(stepError, null);
        }
        return consentResponse;
    }

    /**
     * Ends the flow with the error on the main thread; the exception stops the calling thread.
     */
    private Exception fail(BVNConsentError error, Exception cause) {
        // finishWithError touches the dialog and ends the activity, so it is posted to the UI
        // thread; callers may be on any thread.
        runOnUiThread(() -> finishWithError(error));
        // Returned rather than thrown so callers can write "throw fail(...)"; the message is the
        // error's own and the cause may be null.
        return new IllegalStateException(error.getErrorMessage(), cause);
    }
}
