/*
 * Drives the capture screens under Robolectric from a plain host activity. Each flow test builds
 * an SIDCaptureManager, steps through the started activities with AndroidPart and UserPart, and
 * checks result codes, intent extras, visible views and saved files. setUp grants the camera
 * permission and turns tooltips on before every test. The result() helper checks that a screen
 * finished with the expected code before handing control back to host. The remaining tests build
 * config objects directly to check styling, parcelling and tag generation.
 */
package com.lanrenix.smileidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.IdType;
import com.melvadex.libsmileid.core.SIFileManager;
import com.melvadex.libsmileid.core.captureCallback.FaceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

import camera.StandInCamera;
import example.AndroidPart;
import example.UserPart;

@RunWith(RobolectricTestRunner.class)
public class SIDCaptureFlowTest {
    /**
     * These are the extra keys read from result intents; written out in full, they must match the
     * keys the activities put.
     */
    private static final String SELFIE_RESULT = "com.lanrenix.smileidui.SELFIE_REQUEST_RESULT";
    private static final String ID_RESULT = "com.lanrenix.smileidui.ID_REQUEST_RESULT";
    private static final String FACE_FOUND = "com.lanrenix.smileidui.ID_REQUEST_FACE_FOUND_RESULT";
    private static final String TAG = "com.lanrenix.smileidui.SELFIE_REQUEST_RESULT_TAG";

    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Tooltips are turned on so that agentModeSwitchesToTheBackCamera can see the tooltip
        // card.
        IntentHelper.SHOW_TOOLTIP = true;
        // Granted for every test; cancelCodes denies it for its first flow and grants it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private SIDCaptureManager.Builder builder(CaptureType type) {
        // Every flow uses the tag flow-tag, which the TAG extra and the savedFile folder name are
        // checked against.
        return new SIDCaptureManager.Builder(host, type, 10).setTag("flow-tag");
    }

    private File savedFile(String name) {
        // Files are looked for under the app's files dir, in a folder whose name includes the tag.
        return new File(host.getFilesDir(), "SID/D10_C101_Tflow-tag/" + name);
    }

    private Intent result(Activity activity, int code) {
        // A screen that has not called finish fails here, before its result code is read.
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // This always hands back to host, so in chained flows the inner screen must first be
        // handed back to its own starter, as selfieThenIdCard does with id and selfie.
        AndroidPart.handBack(activity, host);
        return result;
    }

    @Test
    public void selfieWithReview() throws Exception {
        builder(CaptureType.SELFIE).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        // With true, the screen must finish with RESULT_OK; retakeRestartsCapture shows that false
        // leaves it open for another try.
        assertTrue(UserPart.selfie(selfie, true));
        Intent result = result(selfie, Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, result.getIntExtra(SELFIE_RESULT, 0));
        assertEquals("flow-tag", result.getStringExtra(TAG));
        // A non-empty selfie file shows the picture was actually written under the tag's folder,
        // not only reported.
        assertTrue(savedFile(SIFileManager.SELFIE_FILE_NAME).length() > 0);
    }

    @Test
    public void agentModeSwitchesToTheBackCamera() throws Exception {
        builder(CaptureType.SELFIE).allowSelfieAgentMode(true).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        // allowSelfieAgentMode shows the agent mode card, and the tooltip card shows because setUp
        // turned tooltips on.
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.cvAgentMode).getVisibility());
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.cvTooltip).getVisibility());
        // The last camera opened must change from id 1 to id 0 once the switch is checked.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ((Switch) selfie.findViewById(R.id.sAgentMode)).setChecked(true);
        // Advances the main looper clock by 600 ms so that posted and delayed work from the switch
        // runs before the camera and views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, selfie.findViewById(R.id.cvTooltip).getVisibility());
        assertEquals("Disable Agent Mode", ((TextView) selfie.findViewById(R.id.tvAgentMode)).getText().toString());
    }

    @Test
    public void idCardFrontAndBack() throws Exception {
        builder(CaptureType.ID_CAPTURE).build().start();
        SIDIDCaptureActivity id = AndroidPart.next(host, SIDIDCaptureActivity.class);
        assertTrue(UserPart.idCard(id));
        Intent result = result(id, Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, result.getIntExtra(ID_RESULT, 0));
        // An ID capture result must also report that a face was found on the card.
        assertTrue(result.getBooleanExtra(FACE_FOUND, false));
        assertEquals("flow-tag", result.getStringExtra(TAG));
        // The back file is polled with runUntil instead of read once, so the test waits for it to
        // appear rather than expecting it at the moment the result is read.
        assertTrue(AndroidPart.runUntil(() -> savedFile(SIFileManager.ID_CARD_BACK_FILE_NAME).length() > 0));
    }

    @Test
    public void selfieThenIdCard() throws Exception {
        // The selfie screen starts the ID screen itself, so the second next() looks from selfie,
        // not from host.
        builder(CaptureType.SELFIE_AND_ID_CAPTURE).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        assertTrue(UserPart.selfie(selfie, true));
        SIDIDCaptureActivity id = AndroidPart.next(selfie, SIDIDCaptureActivity.class);
        assertTrue(UserPart.idCard(id));
        // The ID screen is handed back to selfie first; only then does selfie finish with
        // RESULT_OK.
        AndroidPart.handBack(id, selfie);
        assertEquals(Activity.RESULT_OK, result(selfie, Activity.RESULT_OK).getIntExtra(SELFIE_RESULT, 0));
    }

    @Test
    public void idCardThenSelfie() throws Exception {
        // Agent mode is allowed here to check that the card still shows on a selfie screen started
        // after an ID capture.
        builder(CaptureType.ID_CAPTURE_AND_SELFIE).allowSelfieAgentMode(true).build().start();
        SIDIDCaptureActivity id = AndroidPart.next(host, SIDIDCaptureActivity.class);
        assertTrue(UserPart.idCard(id));
        SIDSelfieCaptureActivity selfie = AndroidPart.next(id, SIDSelfieCaptureActivity.class);
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.cvAgentMode).getVisibility());
        assertTrue(UserPart.selfie(selfie, true));
        AndroidPart.handBack(selfie, id);
        // The one result intent on the outer ID screen carries both the ID code and the selfie
        // code.
        Intent result = result(id, Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, result.getIntExtra(ID_RESULT, 0));
        assertEquals(Activity.RESULT_OK, result.getIntExtra(SELFIE_RESULT, 0));
        assertTrue(savedFile(SIFileManager.SELFIE_FILE_NAME).length() > 0);
    }

    @Test
    public void retakeRestartsCapture() throws Exception {
        builder(CaptureType.SELFIE).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        // false must leave the screen open; the second call, with true, must then finish it.
        assertTrue(UserPart.selfie(selfie, false));
        assertTrue(!selfie.isFinishing());
        assertTrue(UserPart.selfie(selfie, true));
        result(selfie, Activity.RESULT_OK);
    }

    @Test
    public void cancelCodes() throws Exception {
        // The permission is denied before start, so the selfie screen is already finishing with
        // RESULT_CANCELED and code 1011 in the selfie extra.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        builder(CaptureType.SELFIE).build().start();
        SIDSelfieCaptureActivity noPermission = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        assertEquals(1011, result(noPermission, Activity.RESULT_CANCELED).getIntExtra(SELFIE_RESULT, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the selfie cannot be saved: a file stands where the SDK's folder goes
        assertTrue(new File(host.getFilesDir(), "SID").createNewFile());
        builder(CaptureType.SELFIE).build().start();
        SIDSelfieCaptureActivity failing = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        // Feeds face.png to the camera and gives the window its surfaces, then waits until the
        // failing save finishes the screen with code 999.
        StandInCamera.setImage(UserPart.image("face.png"));
        AndroidPart.giveSurfaces(failing.getWindow().getDecorView());
        assertTrue(AndroidPart.runUntil(failing::isFinishing));
        assertEquals(999, result(failing, Activity.RESULT_CANCELED).getIntExtra(SELFIE_RESULT, 0));
        // Removed so that the third flow can create the SID folder and save its selfie.
        new File(host.getFilesDir(), "SID").delete();

        builder(CaptureType.SELFIE_AND_ID_CAPTURE).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        assertTrue(UserPart.selfie(selfie, true));
        SIDIDCaptureActivity id = AndroidPart.next(selfie, SIDIDCaptureActivity.class);
        // Back on the ID step cancels the whole flow: after the ID screen is handed back, selfie
        // finishes with code 888.
        id.onBackPressed();
        AndroidPart.handBack(id, selfie);
        assertEquals(888, result(selfie, Activity.RESULT_CANCELED).getIntExtra(SELFIE_RESULT, 0));
    }

    @Test
    public void faceStatesShowTheConfiguredPrompts() {
        // Sets a different prompt for every face state, so a wrong mapping shows up as different
        // text.
        SIDSelfieCaptureConfig config = new SIDSelfieCaptureConfig.Builder()
                .setPromptDoSmile("smile").setPromptCapturing("capturing").setPromptFaceNotFound("no face")
                .setPromptMoveCloser("closer").setPromptFaceTooClose("back").setPromptBlurry("blurry")
                .setPromptTooDark("dark").setPromptIdle("idle").setPromptCompatibilityMode("compatibility").build();
        builder(CaptureType.SELFIE).setSidSelfieConfig(config).build().start();
        SIDSelfieCaptureActivity selfie = AndroidPart.next(host, SIDSelfieCaptureActivity.class);
        // Indexed by FaceState ordinal, so its order must follow the enum's declaration order and
        // its length must reach the last constant, or the loop throws
        // ArrayIndexOutOfBoundsException; two states share smile.
        String[] prompts = {"no face", "closer", "back", "dark", "blurry", "smile", "smile", "capturing", "idle",
                "compatibility"};
        for (FaceState state : FaceState.values()) {
            // Calls the state handler directly, without the camera, and reads tvPrompt right
            // after, so the prompt must be set synchronously.
            selfie.onFaceStateChange(state);
            assertEquals(prompts[state.ordinal()], ((TextView) selfie.findViewById(R.id.tvPrompt)).getText().toString());
        }
    }

    /**
     * xhdpi has density 2, so 20 dp is 40 px, and a size applied without dp conversion would fail
     * the checks.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void styleJsonIsApplied() {
        // A text_color of two comma-separated colours gives a colour list: the first is the
        // default and the second is used for pressed and enabled, as the title asserts below.
        SIDSelfieCaptureConfig config = new SIDSelfieCaptureConfig.Builder()
                .setTitleStyle("{\"text_size\":20,\"text_color\":\"#FF0000,#00FF00\",\"font_style\":\"bold\"}")
                .setReviewConfirmButtonStyle("{\"width\":200,\"height\":50,\"text_size\":16,\"text_color\":\"#0000FF\","
                        + "\"font_style\":\"italic\"}").build();
        // Starts the review screen directly with the config and a 10 by 10 bitmap, skipping
        // capture.
        Intent intent = new Intent(host, SIDReviewActivity.class)
                .putExtra("com.lanrenix.smileidui.SELFIE_CONFIG", config)
                .putExtra("com.lanrenix.smileidui.BITMAP", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        SIDReviewActivity review = Robolectric.buildActivity(SIDReviewActivity.class, intent).setup().get();
        Toolbar toolbar = review.findViewById(R.id.tlHeader);
        TextView title = null;
        // Takes the last TextView child of the toolbar as the title; if there is none, title stays
        // null and the asserts throw NullPointerException.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        assertEquals(Utils.dpToPx(review, 20), title.getTextSize(), 0.5);
        assertEquals(Color.RED, title.getTextColors().getDefaultColor());
        assertEquals(Color.GREEN, title.getTextColors().getColorForState(
                new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, 0));
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        Button confirm = review.findViewById(R.id.btnConfirm);
        // Width and height are checked on the layout params, so the style must set them there, in
        // pixels.
        assertEquals(Utils.dpToPx(review, 200), confirm.getLayoutParams().width);
        assertEquals(Utils.dpToPx(review, 50), confirm.getLayoutParams().height);
        assertEquals(Color.BLUE, confirm.getTextColors().getDefaultColor());
        assertEquals(Typeface.ITALIC, confirm.getTypeface().getStyle());
    }

    @Test
    public void configsSurviveAParcelAndATagIsMadeWhenNoneIsSet() {
        // setCameraFace(null) checks that a null face comes back from the parcel as null rather
        // than a default.
        SIDSelfieCaptureConfig selfie = new SIDSelfieCaptureConfig.Builder().setCameraFace(null)
                .setOverlayDotted(true).setOverlayWidth(123).setReviewTip("tip").build();
        SIDIDCaptureConfig id = new SIDIDCaptureConfig.Builder().setIdType(IdType.Passport)
                .setCaptureSide(SIDIDCaptureConfig.CaptureSide.FrontAndBack).setPromptBlurry("still").build();
        // Reads must follow the write order after rewinding to position 0, and each readParcelable
        // uses its own class's loader.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(selfie, 0);
        parcel.writeParcelable(id, 0);
        parcel.setDataPosition(0);
        SIDSelfieCaptureConfig selfieBack = parcel.readParcelable(SIDSelfieCaptureConfig.class.getClassLoader());
        SIDIDCaptureConfig idBack = parcel.readParcelable(SIDIDCaptureConfig.class.getClassLoader());
        assertEquals(null, selfieBack.getCameraFace());
        assertTrue(selfieBack.isOverlayDotted());
        assertEquals(123, selfieBack.getOverlayWidth());
        assertEquals("tip", selfieBack.getReviewTip());
        assertEquals(IdType.Passport, idBack.getIdType());
        assertEquals("still", idBack.getPromptBlurry());

        // With no setTag, building must make a tag matching USER_TAG_ followed by five two-digit
        // groups; on failure, the tag itself is the assertion message.
        String tag = new SIDCaptureManager.Builder(host, CaptureType.SELFIE, 1).build().getCurrentTag();
        assertTrue(tag, tag.matches("USER_TAG_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}"));
    }
}
