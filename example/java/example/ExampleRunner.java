/*
 * A single Robolectric test that scripts a whole session against a ServiceApiServer on port 18080.
 * It covers the BVN consent flow, a SmartCardView capture in the host's own screen, the legacy
 * SurfaceView capture, and the capture UI's flows including agent mode. Each step taps or types
 * through the host's fields, claims the screen that must have opened with AndroidPart.next, and
 * lets network and camera work finish with await or runUntil. handBack then returns results
 * innermost first. System.out is copied into a buffer so the test can read the one-time code the
 * server prints.
 */
package example;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrenix.smileidui.CaptureType;
import com.lanrenix.smileidui.SIDIDCaptureActivity;
import com.lanrenix.smileidui.SIDSelfieCaptureActivity;
import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.SIFileManager;
import com.melvadex.libsmileid.core.consent.ConsentActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNContactMethodActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNNumberActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentOTPVerificationActivity;
import com.melvadex.libsmileid.utils.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ServiceApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app under Robolectric against the stand-in server, which it starts on the
 * port that the example's assets/sid_config.json names. It plays Android's part (AndroidPart) and
 * the user's taps and typing, and the host prints what each job returned.
 * Run: mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    /**
     * Mirrors the path in ExampleHostActivity.printSavedFiles so the test can poll for a file
     * before the listing is printed.
     */
    private static File folder(ExampleHostActivity host, String tag) {
        return new File(host.getFilesDir(), "SID/" + AppData.getInstance(host).createReferenceId(tag));
    }

    @Test
    public void run() throws Exception {
        ServiceApiServer server = new ServiceApiServer(18080, ServiceApiServer.DEFAULT_DATA_FILE);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Each byte goes both to the real console and into the buffer, which the test searches for
        // the server's printed OTP; autoflush makes each println reach both at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                console.write(b);
            }
        }, true));
        // Started just before the try, so any later failure still stops the server and restores
        // System.out in finally.
        server.start();
        try {
            // Built directly rather than through next, so the host is never in AndroidPart's
            // controller map.
            ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();

            System.out.println("== BVN consent: allow, BVN 22222222222, SMS, the OTP the server printed");
            host.consentButton.performClick();
            ConsentActivity consent = AndroidPart.next(host, ConsentActivity.class);
            consent.findViewById(R.id.btn_allow).performClick();
            // next fails unless the click started exactly this screen, so each step also checks
            // the flow's order.
            ConsentBVNNumberActivity number = AndroidPart.next(consent, ConsentBVNNumberActivity.class);
            ((EditText) number.findViewById(R.id.et_bvn_number)).setText("22222222222");
            number.findViewById(R.id.btn_continue).performClick();
            // Continue calls the server; await idles until the screen finishes or starts the next
            // one.
            AndroidPart.await(number);
            ConsentBVNContactMethodActivity contact = AndroidPart.next(number, ConsentBVNContactMethodActivity.class);
            RecyclerView modes = contact.findViewById(R.id.rv_contact_methods);
            // A RecyclerView creates no item views until it is measured and laid out, and before
            // that findViewHolderForAdapterPosition returns null. The raw 1000 used as a
            // MeasureSpec means mode UNSPECIFIED with size 1000.
            modes.measure(1000, 1000);
            modes.layout(0, 0, 1000, 1000);
            // Tapping the first listed method selects it before Continue is pressed.
            modes.findViewHolderForAdapterPosition(0).itemView.performClick();
            contact.findViewById(R.id.btn_continue).performClick();
            AndroidPart.await(contact);
            ConsentOTPVerificationActivity otp = AndroidPart.next(contact, ConsentOTPVerificationActivity.class);
            // Looks for six digits after "by sms", any text and a colon; . doesn't match a
            // newline, so a match stays on one line, and find takes the first matching line.
            Matcher printed = Pattern.compile("by sms .*: (\\d{6})").matcher(console.toString());
            if (!printed.find()) {
                throw new AssertionError("the server printed no OTP");
            }
            ((EditText) otp.findViewById(R.id.et_otp_number)).setText(printed.group(1));
            otp.findViewById(R.id.btn_continue).performClick();
            AndroidPart.await(otp);
            // Results go back innermost first, so each screen has its child's result before
            // handing its own result to its parent.
            AndroidPart.handBack(otp, contact);
            AndroidPart.handBack(contact, number);
            AndroidPart.handBack(number, consent);
            AndroidPart.handBack(consent, host);

            System.out.println("== ID card in the host's own screen: front and back of example/card.png");
            // The camera permission is granted before any camera screen opens.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            host.cardButton.performClick();
            // The front's ready text comes from the view itself, and the back's from the string
            // resource.
            UserPart.idCard(host.smartCardView, host.smartCardView.getFitIdMessage(),
                    host.getString(R.string.prompt_fit_back_id));
            // Waits up to thirty seconds of looper time for the back image file in the card tag's
            // folder before the folder is listed.
            AndroidPart.runUntil(() -> new File(folder(host, ExampleHostActivity.CARD_TAG), SIFileManager.ID_CARD_BACK_FILE_NAME).exists());
            host.printSavedFiles(ExampleHostActivity.CARD_TAG);

            System.out.println("== Legacy ID capture on the host's SurfaceView: example/card.png");
            host.legacyButton.performClick();
            // Sent after the click has set the new content view, so the surface is part of the
            // screen by then.
            AndroidPart.giveSurfaces(host.legacySurface);
            System.out.println("touch inside the box");
            // The centre of the surface lies inside the box; draw then runs the drawing view's
            // drawing as a frame would.
            AndroidPart.touch(host.legacySurface, host.legacySurface.getWidth() / 2f, host.legacySurface.getHeight() / 2f);
            AndroidPart.draw(host.legacyCapture.getDrawingView());
            // The count is read after the wait, so the outside-touch check below compares against
            // everything taken so far.
            AndroidPart.runUntil(() -> host.legacyResults >= 2);
            int taken = host.legacyResults;
            System.out.println("touch outside the box");
            // y = 2 is near the top edge, outside the box. The three seconds of looper time that
            // follow let any capture this touch started report before the counts are compared.
            AndroidPart.touch(host.legacySurface, host.legacySurface.getWidth() / 2f, 2);
            AndroidPart.draw(host.legacyCapture.getDrawingView());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println(host.legacyResults == taken ? "nothing taken" : "a picture was taken");
            host.legacyCapture.stop();

            System.out.println("== Capture UI: SELFIE, retaken once, then confirmed");
            host.startCapture(CaptureType.SELFIE, false, "example-selfie");
            SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
            // The first pass taps Retake, so the selfie screen captures again; the second pass
            // confirms.
            UserPart.selfie(selfie, false);
            UserPart.selfie(selfie, true);
            AndroidPart.handBack(selfie, host);

            System.out.println("== Capture UI: SELFIE_AND_ID_CAPTURE");
            host.startCapture(CaptureType.SELFIE_AND_ID_CAPTURE, false, "example-selfie-id");
            selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
            UserPart.selfie(selfie, true);
            // In this flow the confirmed selfie screen starts the ID screen itself, so the ID
            // screen's parent is the selfie screen.
            SIDIDCaptureActivity id = AndroidPart.next(selfie, SIDIDCaptureActivity.class);
            UserPart.idCard(id);
            AndroidPart.handBack(id, selfie);
            AndroidPart.handBack(selfie, host);

            System.out.println("== Capture UI: ID_CAPTURE_AND_SELFIE");
            host.startCapture(CaptureType.ID_CAPTURE_AND_SELFIE, false, "example-id-selfie");
            id = AndroidPart.next(host, SIDIDCaptureActivity.class);
            UserPart.idCard(id);
            selfie = AndroidPart.next(id, SIDSelfieCaptureActivity.class);
            UserPart.selfie(selfie, true);
            AndroidPart.handBack(selfie, id);
            AndroidPart.handBack(id, host);

            System.out.println("== Capture UI: ID_CAPTURE, front and back");
            host.startCapture(CaptureType.ID_CAPTURE, false, "example-id");
            id = AndroidPart.next(host, SIDIDCaptureActivity.class);
            UserPart.idCard(id);
            AndroidPart.handBack(id, host);

            System.out.println("== Capture UI: SELFIE with agent mode switched on (back camera)");
            host.startCapture(CaptureType.SELFIE, true, "example-agent");
            selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
            ((Switch) selfie.findViewById(R.id.sAgentMode)).setChecked(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            UserPart.selfie(selfie, true);
            AndroidPart.handBack(selfie, host);
            host.printSavedFiles("example-agent");
        } finally {
            server.stop();
            System.setOut(stdout);
        }
    }
}
