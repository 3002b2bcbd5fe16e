package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.util.SIDConsentConfig;

/**
 * A host app's screen that starts the SDK's jobs the way a host app would, and prints what each
 * returned.
 */
public class ExampleHostActivity extends Activity {
    public static final int CONSENT_REQUEST = 7;

    Button consentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        consentButton = new Button(this);
        consentButton.setText("BVN consent");
        consentButton.setOnClickListener(view -> new SIDConsentConfig(this, CONSENT_REQUEST).show(
                "example-consent", "Example Bank", R.drawable.ic_sms, false,
                "https://example.com/privacy", "NG", "BVN"));
        layout.addView(consentButton);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringBuilder result = new StringBuilder("request " + requestCode + " returned "
                + (resultCode == RESULT_OK ? "RESULT_OK" : "code " + resultCode));
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                result.append("\n  ").append(key).append(" = ").append(data.getExtras().get(key));
            }
        }
        System.out.println(result);
    }
}
