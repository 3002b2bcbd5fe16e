/*
 * A plain Activity with three buttons, each opening one way to use the SDK: the consent flow
 * started for a result, a SmartCardView placed on this screen, or a CaptureIDCard drawing over
 * this screen's own SurfaceView. The capture UI is started through startCapture. Every result that
 * arrives in onActivityResult is printed with all its extras, while the in-screen captures print
 * from their listeners. Fields are package-visible so the runner can click the buttons and reach
 * the views and counters. Each show method replaces the whole content view.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanrenix.smileidui.CaptureType;
import com.lanrenix.smileidui.SIDCaptureManager;
import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.CaptureIDCard;
import com.melvadex.libsmileid.core.SmartCardView;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;
import com.melvadex.libsmileid.core.consent.util.SIDConsentConfig;
import com.melvadex.libsmileid.utils.AppData;

import java.io.File;
import java.util.Arrays;

/**
 * A host app's screen that starts the SDK's jobs the way a host app would, and prints what each
 * returned.
 */
public class ExampleHostActivity extends Activity {
    /**
     * These request codes tell the consent result apart from capture-UI results in the line
     * onActivityResult prints.
     */
    public static final int CONSENT_REQUEST = 7;
    public static final int CAPTURE_REQUEST = 8;

    /**
     * Used for both the front and the back capture, and by the runner to find the saved back
     * image.
     */
    public static final String CARD_TAG = "example-card";

    Button consentButton;
    Button cardButton;
    Button legacyButton;
    SmartCardView smartCardView;
    SurfaceView legacySurface;
    CaptureIDCard legacyCapture;
    int legacyResults;
    /**
     * Remembers the last printed state so that repeated reports of the same state print only once.
     */
    private IDCardState lastState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        consentButton = new Button(this);
        consentButton.setText("BVN consent");
        // The consent screen is started with CONSENT_REQUEST, so its outcome comes back through
        // onActivityResult.
        consentButton.setOnClickListener(view -> new SIDConsentConfig(this, CONSENT_REQUEST).show(
                "example-consent", "Example Bank", R.drawable.ic_sms, false,
                "https://example.com/privacy", "NG", "BVN"));
        layout.addView(consentButton);
        cardButton = new Button(this);
        cardButton.setText("ID card, front and back");
        cardButton.setOnClickListener(view -> showCardCapture());
        layout.addView(cardButton);
        legacyButton = new Button(this);
        legacyButton.setText("Legacy ID capture");
        legacyButton.setOnClickListener(view -> showLegacyCapture());
        layout.addView(legacyButton);
        setContentView(layout);
    }

    /**
     * The host's own screen holding a SmartCardView, for the front then the back of a card.
     */
    private void showCardCapture() {
        // A new view is made on each click, and the callback reads the field, so it always acts on
        // the latest view.
        smartCardView = new SmartCardView(this);
        smartCardView.setListener(new SmartCardView.SmartCardViewCallBack() {
            @Override
            public void onIDCardStateChange(IDCardState cardState) {
                // Only a change from the last reported state is printed, so a state reported on
                // every frame prints once.
                if (cardState != lastState) {
                    System.out.println("onIDCardStateChange " + cardState);
                    lastState = cardState;
                }
            }

            @Override
            public void onSmartCardViewFrontComplete(Bitmap bitmap, boolean isFace) {
                System.out.println("onSmartCardViewFrontComplete " + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + ", face " + isFace);
                // Switching the same view to the back and restarting it with the same tag chains
                // the second capture onto the first.
                smartCardView.setIDBackCapture();
                smartCardView.startCapture(CARD_TAG);
            }

            @Override
            public void onSmartCardViewBackComplete(Bitmap bitmap) {
                System.out.println("onSmartCardViewBackComplete " + bitmap.getWidth() + "x" + bitmap.getHeight());
                // Pausing after the back ends the flow; nothing here restarts the capture
                // afterwards.
                smartCardView.pauseCapture();
            }

            @Override
            public void onSmartCardViewError(Exception exception) {
                System.out.println("onSmartCardViewError " + exception.getMessage());
            }

            @Override
            public void onSmartCardViewClosed() {
                System.out.println("onSmartCardViewClosed");
            }
        });
        // The view is shown as the whole content, replacing the buttons.
        setContentView(smartCardView);
        smartCardView.startCapture(CARD_TAG);
    }

    /**
     * The host's own SurfaceView with the capture's drawing view over it; a touch on the card
     * takes it.
     */
    private void showLegacyCapture() {
        legacySurface = new SurfaceView(this);
        // The capture is bound to this SurfaceView, and its results reach only the listener set
        // below.
        legacyCapture = new CaptureIDCard(this, "example-legacy", legacySurface);
        legacyCapture.extractProminentFaceFromID(true);
        legacyCapture.setOnCompleteListener(new CaptureIDCard.IDCaptureCompleteListener() {
            @Override
            public void onComplete(Bitmap idCardBitmap, boolean hasFaceExtracted) {
                // Counted so the runner can tell whether a touch led to a capture.
                legacyResults++;
                System.out.println("onComplete " + idCardBitmap.getWidth() + "x" + idCardBitmap.getHeight()
                        + ", face extracted " + hasFaceExtracted);
            }

            @Override
            public void onError(Throwable throwable) {
                System.out.println("onError " + throwable.getMessage());
            }
        });
        FrameLayout screen = new FrameLayout(this);
        screen.addView(legacySurface);
        // Added after the surface, the drawing view is drawn on top of it, so the capture's box
        // appears over the preview.
        screen.addView(legacyCapture.getDrawingView());
        setContentView(screen);
    }

    /**
     * Starts one of the capture UI's flows for the tag, as the host's own button would.
     */
    public void startCapture(CaptureType type, boolean agentMode, String tag) {
        // Results come back to onActivityResult with CAPTURE_REQUEST; agentMode is passed to
        // allowSelfieAgentMode.
        new SIDCaptureManager.Builder(this, type, CAPTURE_REQUEST)
                .setTag(tag)
                .allowSelfieAgentMode(agentMode)
                .build()
                .start();
    }

    /**
     * Prints the files that the SDK saved for a job's tag.
     */
    public void printSavedFiles(String tag) {
        // This is the same path as the runner's folder helper: filesDir/SID/ followed by the
        // reference id that AppData derives from the tag.
        File folder = new File(getFilesDir(), "SID/" + AppData.getInstance(this).createReferenceId(tag));
        String[] names = folder.list();
        // Sorted so the listing is the same on every run, since File.list gives no order.
        Arrays.sort(names);
        for (String name : names) {
            System.out.println("  saved " + folder.getName() + "/" + name + " (" + new File(folder, name).length() + " bytes)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is printed by name and any other code as a number, so a cancelled result with
        // code 0 prints "code 0".
        StringBuilder result = new StringBuilder("request " + requestCode + " returned "
                + (resultCode == RESULT_OK ? "RESULT_OK" : "code " + resultCode));
        // A missing intent, or one without extras, prints only the first line.
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                result.append("\n  ").append(key).append(" = ").append(data.getExtras().get(key));
            }
        }
        System.out.println(result);
    }
}
