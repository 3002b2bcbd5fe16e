package example;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.ConsentActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNContactMethodActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentBVNNumberActivity;
import com.melvadex.libsmileid.core.consent.bvn.ui.activities.ConsentOTPVerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ServiceApiServer;

/**
 * Runs the example host app under Robolectric against the stand-in server, which it starts on the
 * port that the example's assets/sid_config.json names. It plays Android's part (AndroidPart) and
 * the user's taps and typing, and the host prints what each job returned.
 * Run: mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ServiceApiServer server = new ServiceApiServer(18080, ServiceApiServer.DEFAULT_DATA_FILE);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                console.write(b);
            }
        }, true));
        server.start();
        try {
            ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();

            System.out.println("== BVN consent: allow, BVN 22222222222, SMS, the OTP the server printed");
            host.consentButton.performClick();
            ConsentActivity consent = AndroidPart.next(host, ConsentActivity.class);
            consent.findViewById(R.id.btn_allow).performClick();
            ConsentBVNNumberActivity number = AndroidPart.next(consent, ConsentBVNNumberActivity.class);
            ((EditText) number.findViewById(R.id.et_bvn_number)).setText("22222222222");
            number.findViewById(R.id.btn_continue).performClick();
            AndroidPart.await(number);
            ConsentBVNContactMethodActivity contact = AndroidPart.next(number, ConsentBVNContactMethodActivity.class);
            RecyclerView modes = contact.findViewById(R.id.rv_contact_methods);
            modes.measure(1000, 1000);
            modes.layout(0, 0, 1000, 1000);
            modes.findViewHolderForAdapterPosition(0).itemView.performClick();
            contact.findViewById(R.id.btn_continue).performClick();
            AndroidPart.await(contact);
            ConsentOTPVerificationActivity otp = AndroidPart.next(contact, ConsentOTPVerificationActivity.class);
            Matcher printed = Pattern.compile("by sms .*: (\\d{6})").matcher(console.toString());
            if (!printed.find()) {
                throw new AssertionError("the server printed no OTP");
            }
            ((EditText) otp.findViewById(R.id.et_otp_number)).setText(printed.group(1));
            otp.findViewById(R.id.btn_continue).performClick();
            AndroidPart.await(otp);
            AndroidPart.handBack(otp, contact);
            AndroidPart.handBack(contact, number);
            AndroidPart.handBack(number, consent);
            AndroidPart.handBack(consent, host);
        } finally {
            server.stop();
            System.setOut(stdout);
        }
    }
}
