/*
 * Scripts a user on the capture screens. It loads a PNG from the example folder into
 * StandInCamera, gives the screen its surfaces, then waits through AndroidPart.runUntil for the
 * prompts and buttons a person would react to. selfie ends by handing the review back to the
 * selfie screen, and idCard goes through the front and then the back. Both return false as soon as
 * a wait times out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrenix.smileidui.SIDIDCaptureActivity;
import com.lanrenix.smileidui.SIDIDCaptureConfig;
import com.lanrenix.smileidui.SIDReviewActivity;
import com.lanrenix.smileidui.SIDSelfieCaptureActivity;
import com.melvadex.libsmileid.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import camera.StandInCamera;

/**
 * Plays the user's part on the capture screens: points the stand-in camera at example/face.png or
 * example/card.png, taps and confirms.
 */
public final class UserPart {
    private UserPart() {
    }

    public static Bitmap image(String name) throws IOException {
        // The path is relative to the working directory, so the run must start in the folder that
        // holds example.
        byte[] png = Files.readAllBytes(Paths.get("example", name));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Smiles into the camera until the review opens, then confirms or retakes. */
    public static boolean selfie(SIDSelfieCaptureActivity selfie, boolean confirm) throws Exception {
        StandInCamera.setImage(image("face.png"));
        AndroidPart.giveSurfaces(selfie.getWindow().getDecorView());
        // Any started activity ends the wait, and next then fails unless it is the review screen.
        if (!AndroidPart.runUntil(() -> shadowOf(selfie).peekNextStartedActivity() != null)) {
            return false;
        }
        SIDReviewActivity review = AndroidPart.next(selfie, SIDReviewActivity.class);
        review.findViewById(confirm ? R.id.btnConfirm : R.id.btnRetake).performClick();
        // Hands the review's result to the selfie screen so it can act on Confirm or Retake.
        AndroidPart.handBack(review, selfie);
        return true;
    }

    /** The ID card on the capture UI's ID screen, with that screen's ready prompts. */
    public static boolean idCard(SIDIDCaptureActivity id) throws Exception {
        // A default-built config supplies the front prompt that the ID screen shows when the card
        // fits.
        return idCard(id.getWindow().getDecorView(), new SIDIDCaptureConfig.Builder().build().getPromptFitID(),
                id.getString(R.string.prompt_fit_back_id));
    }

    /**
     * Holds the card up to the SmartCardView on the screen, captures and confirms the front, then
     * the back, each once its prompt says ready, tapping Confirm as soon as it shows.
     */
    public static boolean idCard(View screen, String frontReady, String backReady) throws Exception {
        StandInCamera.setImage(image("card.png"));
        AndroidPart.giveSurfaces(screen);
        View capture = screen.findViewById(R.id.sid_overlay_capture);
        View confirm = screen.findViewById(R.id.sid_overlay_confirm);
        TextView message = screen.findViewById(R.id.sid_overlay_message);
        String[] ready = {frontReady, backReady};
        for (int side = 0; side < 2; side++) {
            // A fresh, effectively final local is made on each pass, because the lambda cannot
            // capture the changing side.
            String fit = ready[side];
            // The text must match exactly, so the wait ends only when the prompt shows this side's
            // ready text.
            if (!AndroidPart.runUntil(() -> message.getText().toString().equals(fit))) {
                return false;
            }
            // captures closer than two seconds apart are taken as one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            capture.performClick();
            if (!AndroidPart.runUntil(() -> confirm.getVisibility() == View.VISIBLE)) {
                return false;
            }
            confirm.performClick();
        }
        return true;
    }
}
