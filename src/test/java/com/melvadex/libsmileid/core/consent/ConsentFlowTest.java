/*
 * Walks the consent flow against a local ServiceApiServer. consent() opens ConsentActivity from a
 * host through SIDConsentConfig.show. bvnScreen, contactScreen and otpScreen each fill a screen,
 * click continue, await the request and take the next started activity. The server prints each
 * OTP, so System.out is captured for the whole class and the code is read back from it. Results
 * are then handed back screen by screen, and the tests check result extras, AppData's consent
 * records, toasts, and the error codes left in result intents.
 */
package com.melvadex.libsmileid.core.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.BaseBVNConsentActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNContactMethodActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNNumberActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentOTPVerificationActivity;
import com.melvadex.libsmileid.core.consent.util.SIDConsentConfig;
import com.melvadex.libsmileid.utils.AppData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ServiceApiServer;

import static example.AndroidPart.await;
import static example.AndroidPart.handBack;
import static example.AndroidPart.next;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    /** The example host's settings file points the SDK at this port. */
    private static final int PORT = 18080;
    private static final int REQUEST = 7;
    private static ServiceApiServer server;
    /**
     * A shared buffer that is never reset, collecting everything printed while the class runs; the
     * OTP lines are read from it.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static PrintStream stdout;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServiceApiServer(PORT, ServiceApiServer.DEFAULT_DATA_FILE);
        server.start();
        stdout = System.out;
        // Autoflush is on, so each println reaches the buffer before a test reads it.
        System.setOut(new PrintStream(console, true));
    }

    @AfterClass
    public static void stopServer() {
        System.setOut(stdout);
        server.stop();
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static ConsentActivity consent(String tag, String idType) {
        Activity host = host();
        // The arguments are, in order: tag, partner name, logo, a flag, privacy URL, country and
        // ID type. showRefusesBadConfig shows that an empty URL or an empty name is rejected.
        new SIDConsentConfig(host, REQUEST).show(tag, "Partner Bank", R.drawable.ic_sms, false,
                "example.com/privacy", "NG", idType);
        // next takes the activity the host started, as the given type.
        return next(host, ConsentActivity.class);
    }

    private static ConsentBVNNumberActivity bvnScreen(String tag) {
        ConsentActivity consent = consent(tag, "BVN");
        consent.findViewById(R.id.btn_allow).performClick();
        return next(consent, ConsentBVNNumberActivity.class);
    }

    private static ConsentBVNContactMethodActivity contactScreen(ConsentBVNNumberActivity number, String bvn)
            throws InterruptedException {
        ((EditText) number.findViewById(R.id.et_bvn_number)).setText(bvn);
        number.findViewById(R.id.btn_continue).performClick();
        // The next screen is looked up only after await, once the BVN request has finished.
        await(number);
        return next(number, ConsentBVNContactMethodActivity.class);
    }

    private static ConsentOTPVerificationActivity otpScreen(ConsentBVNContactMethodActivity contact)
            throws InterruptedException {
        RecyclerView modes = contact.findViewById(R.id.rv_contact_methods);
        // The list is measured and laid out by hand, because findViewHolderForAdapterPosition
        // returns null before a layout pass.
        modes.measure(1000, 1000);
        modes.layout(0, 0, 1000, 1000);
        // Picks the first contact mode. Clicking continue without a pick only shows a toast, as
        // badInputGetsToastsAndSendsNothing shows.
        modes.findViewHolderForAdapterPosition(0).itemView.performClick();
        contact.findViewById(R.id.btn_continue).performClick();
        await(contact);
        return next(contact, ConsentOTPVerificationActivity.class);
    }

    /**
     * The screen must already be finishing. The code is read from its result intent, and is 0 when
     * the extra is absent.
     */
    private static int errorCode(Activity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra(BaseBVNConsentActivity.ERROR_CODE_EXTRA, 0);
    }

    @Test
    public void bvnConsentReturnsSessionAndNumberToHost() throws Exception {
        ConsentActivity consent = consent("consent-tag", "BVN");
        consent.findViewById(R.id.btn_allow).performClick();
        ConsentBVNNumberActivity number = next(consent, ConsentBVNNumberActivity.class);
        ConsentBVNContactMethodActivity contact = contactScreen(number, "22222222222");
        ConsentOTPVerificationActivity otp = otpScreen(contact);

        // The buffer holds every OTP printed so far in this class, so the loop keeps the last
        // match, which is the one just sent.
        Matcher printed = Pattern.compile("OTP for session (\\S+) by sms .*: (\\d{6})").matcher(console.toString());
        String otpCode = null;
        String session = null;
        while (printed.find()) {
            session = printed.group(1);
            otpCode = printed.group(2);
        }
        ((EditText) otp.findViewById(R.id.et_otp_number)).setText(otpCode);
        otp.findViewById(R.id.btn_continue).performClick();
        await(otp);

        // Results travel back step by step, each screen's result going to the one that started it.
        // The chain ends at the consent screen, which then holds the session, the BVN and the tag.
        handBack(otp, contact);
        handBack(contact, number);
        handBack(number, consent);
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        Intent result = shadowOf(consent).getResultIntent();
        assertEquals(session, result.getStringExtra("BVN_SESSION_ID"));
        assertEquals("22222222222", result.getStringExtra("USER_BVN_NUMBER"));
        assertEquals("consent-tag", result.getStringExtra("TAG"));
        // Both the consent record and the status are stored under the tag.
        assertTrue(AppData.getInstance(consent).wasConsentGiven("consent-tag"));
        assertTrue(AppData.getInstance(consent).getConsentTagStatus("consent-tag"));
    }

    @Test
    public void consentScreenHandsBackAndEndsWithItsErrors() {
        ConsentActivity consent = consent("t1", "BVN");
        consent.findViewById(R.id.btn_allow).performClick();
        Activity number = next(consent, ConsentBVNNumberActivity.class);
        Intent answer = new Intent().putExtra("BVN_SESSION_ID", "s1");
        // Feeding a result straight back shows that the consent screen copies the session id into
        // its own OK result.
        shadowOf(consent).receiveResult(number.getIntent(), Activity.RESULT_OK, answer);
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertEquals("s1", shadowOf(consent).getResultIntent().getStringExtra("BVN_SESSION_ID"));

        ConsentActivity other = consent("t2", "NIN");
        // For NIN, allowing ends the screen at once with OK and the tag, and no BVN screens open.
        other.findViewById(R.id.btn_allow).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertEquals("t2", shadowOf(other).getResultIntent().getStringExtra("TAG"));

        ConsentActivity declined = consent("t3", "BVN");
        declined.findViewById(R.id.btn_decline).performClick();
        // Declining ends with 780, and the back button with 789.
        assertEquals(780, errorCode(declined));

        ConsentActivity cancelled = consent("t4", "BVN");
        cancelled.onBackPressed();
        assertEquals(789, errorCode(cancelled));

        // Launching ConsentActivity directly: a partner name without a logo gives 778, and an
        // empty intent gives 777.
        Intent noLogo = new Intent().putExtra("PARTNER_NAME", "Partner Bank");
        assertEquals(778, errorCode(Robolectric.buildActivity(ConsentActivity.class, noLogo).setup().get()));
        Intent noName = new Intent();
        assertEquals(777, errorCode(Robolectric.buildActivity(ConsentActivity.class, noName).setup().get()));
    }

    @Test
    public void showRefusesBadConfig() {
        SIDConsentConfig config = new SIDConsentConfig(host(), REQUEST);
        try {
            // Both bad configs throw IllegalStateException from show itself.
            config.show("t", "Partner Bank", R.drawable.ic_sms, false, "", "NG", "BVN");
            fail("a bad privacy URL was taken");
        } catch (IllegalStateException expected) {
        }
        try {
            config.show("t", "", R.drawable.ic_sms, false, "https://example.com", "NG", "BVN");
            fail("an empty partner name was taken");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void badInputGetsToastsAndSendsNothing() throws Exception {
        ConsentBVNNumberActivity number = bvnScreen("t5");
        number.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please enter your BVN number", ShadowToast.getTextOfLatestToast());
        ((EditText) number.findViewById(R.id.et_bvn_number)).setText("2222222222");
        // Ten digits, one fewer than the eleven-digit BVNs that pass, are refused on the screen
        // with a toast, and no dialog appears.
        number.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please enter a valid BVN number", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ConsentBVNContactMethodActivity contact = contactScreen(number, "22233344455");
        contact.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please select a contact mode to continue", ShadowToast.getTextOfLatestToast());

        ConsentOTPVerificationActivity otp = otpScreen(contact);
        otp.findViewById(R.id.btn_continue).performClick();
        assertEquals("Please enter the OTP number", ShadowToast.getTextOfLatestToast());
        ((EditText) otp.findViewById(R.id.et_otp_number)).setText("1234567");
        // The wrong OTP is still sent, and the reply ends the screen with 786.
        otp.findViewById(R.id.btn_continue).performClick();
        await(otp);
        assertEquals(786, errorCode(otp));
    }

    @Test
    public void unknownBvnEndsWithInitError() throws Exception {
        ConsentBVNNumberActivity number = bvnScreen("t6");
        ((EditText) number.findViewById(R.id.et_bvn_number)).setText("10000000001");
        // A BVN that the server does not recognise ends the number screen with 783.
        number.findViewById(R.id.btn_continue).performClick();
        await(number);
        assertEquals(783, errorCode(number));
    }

    @Test
    public void unreachableServerEndsWithNetworkError() throws Exception {
        ConsentBVNNumberActivity number = bvnScreen("t7");
        // The server is stopped to force a network failure. It is restarted in finally, on the
        // same port and data file, so later tests in the class still have one.
        server.stop();
        try {
            ((EditText) number.findViewById(R.id.et_bvn_number)).setText("22222222222");
            number.findViewById(R.id.btn_continue).performClick();
            await(number);
        } finally {
            server = new ServiceApiServer(PORT, ServiceApiServer.DEFAULT_DATA_FILE);
            server.start();
        }
        assertEquals(781, errorCode(number));
        // The dialog shown during the request must be dismissed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
