/*
 * Exercises SmartCardView's front-and-back card capture end to end, and CardScanner's guide frame.
 * cardScene, darkened and blurred paint the frames that StandInCamera serves. start wires the
 * listener, starts capture and hands the surfaces over, after which the view reports IDCardState
 * values through the callback, and the tests poll these with until. Clicks on the overlay's
 * capture and confirm buttons drive the flow, and the tests then check the bitmaps, messages,
 * saved files and error codes.
 */
package com.melvadex.libsmileid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.captureCallback.IDCardState;
import com.melvadex.libsmileid.exception.SIDException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import camera.StandInCamera;
import example.AndroidPart;

@RunWith(RobolectricTestRunner.class)
public class SmartCardViewTest {
    private Activity activity;
    private SmartCardView view;
    /**
     * Concurrent lists, because states and errors arrive through callbacks while the test thread
     * polls them.
     */
    private final List<IDCardState> states = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private Bitmap front;
    private Boolean frontHasFace;
    private Bitmap back;

    private final SmartCardView.SmartCardViewCallBack listener = new SmartCardView.SmartCardViewCallBack() {
        @Override public void onIDCardStateChange(IDCardState cardState) { states.add(cardState); }
        @Override public void onSmartCardViewFrontComplete(Bitmap bitmap, boolean isFace) { front = bitmap; frontHasFace = isFace; }
        @Override public void onSmartCardViewBackComplete(Bitmap bitmap) { back = bitmap; }
        @Override public void onSmartCardViewError(Exception exception) { errors.add(exception); }
        @Override public void onSmartCardViewClosed() { }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Camera permission is granted for every test, and startRefusesWithItsErrors revokes it to
        // reach the permission error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A scene with a light card full of print, and a skin-toned face on its left when asked. */
    static Bitmap cardScene(boolean withFace) {
        // The card is 440 by 280 pixels, about 1.57:1, near the 1.6 ratio the crop is checked
        // against. The dark stripes on its right give it sharp edges for the sharpness check, and
        // the optional oval is the face.
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(90, 110, 130));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawRect(20, 180, 460, 460, paint);
        paint.setColor(Color.rgb(20, 20, 40));
        for (int y = 200; y < 440; y += 16) {
            canvas.drawRect(200, y, 440, y + 6, paint);
        }
        if (withFace) {
            paint.setColor(Color.rgb(205, 150, 120));
            canvas.drawOval(50, 230, 170, 400, paint);
        }
        return scene;
    }

    private static Bitmap darkened(Bitmap scene) {
        Bitmap dark = scene.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        // Black at alpha 235 of 255 lets only about 8% of each pixel's light through.
        paint.setColor(Color.argb(235, 0, 0, 0));
        new Canvas(dark).drawRect(0, 0, dark.getWidth(), dark.getHeight(), paint);
        return dark;
    }

    private static Bitmap blurred(Bitmap scene) {
        // Shrinking to a sixteenth and scaling back up keeps the size and brightness but smears
        // every edge.
        Bitmap small = Bitmap.createScaledBitmap(scene, scene.getWidth() / 16, scene.getHeight() / 16, true);
        return Bitmap.createScaledBitmap(small, scene.getWidth(), scene.getHeight(), true);
    }

    /**
     * Fails with "timed out" when the condition never holds within runUntil's wait.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", AndroidPart.runUntil(condition));
    }

    /**
     * The order matters: the listener must be set before startCapture, which otherwise throws
     * error 46 (as startRefusesWithItsErrors shows). The surfaces are given only after capture has
     * started.
     */
    private void start(Bitmap scene) {
        StandInCamera.setImage(scene);
        view = new SmartCardView(activity);
        view.setListener(listener);
        activity.setContentView(view);
        view.startCapture("card-tag");
        AndroidPart.giveSurfaces(view);
    }

    private String message() {
        return ((TextView) view.findViewById(R.id.sid_overlay_message)).getText().toString();
    }

    /**
     * The confirm button is visible only once a picture has been taken and is waiting for
     * approval.
     */
    private boolean showsCaptured() {
        return view.findViewById(R.id.sid_overlay_confirm).getVisibility() == View.VISIBLE;
    }

    @Test
    public void capturesFrontAndBackOfACard() throws Exception {
        start(cardScene(true));
        until(() -> states.contains(IDCardState.READY));
        // Capture is clicked only after READY, that is, once frames have passed the light and
        // sharpness checks.
        view.findViewById(R.id.sid_overlay_capture).performClick();
        until(this::showsCaptured);
        // The face message shows because the front scene has the oval drawn on it.
        assertEquals(view.getFaceDetectedMessage(), message());
        view.findViewById(R.id.sid_overlay_confirm).performClick();
        assertTrue(frontHasFace);
        // the card is cropped to the guide frame, whose sides keep the card's 1.6 ratio
        assertEquals(1.6, (double) front.getWidth() / front.getHeight(), 0.05);

        // The back side needs a fresh startCapture with the same tag, and its file is then looked
        // for in the same folder as the front.
        view.setIDBackCapture();
        view.startCapture("card-tag");
        // Cleared so that only a READY reported for the back side ends the wait.
        states.clear();
        until(() -> states.contains(IDCardState.READY));
        // captures closer than two seconds apart are taken as one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.findViewById(R.id.sid_overlay_capture).performClick();
        until(() -> showsCaptured() && message().equals(view.getBackIdConfirmMessage()));
        view.findViewById(R.id.sid_overlay_confirm).performClick();
        assertNotNull(back);
        assertTrue(errors.isEmpty());

        // Files go under the app's files directory, in a folder whose name ends with the capture
        // tag. The test waits for the back file rather than assuming it already exists when
        // confirm returns.
        File folder = new File(activity.getFilesDir(), "SID/D10_C101_Tcard-tag");
        until(() -> new File(folder, SIFileManager.ID_CARD_BACK_FILE_NAME).exists());
        assertTrue(new File(folder, SIFileManager.ID_CARD_FILE_NAME).length() > 0);
        assertTrue(new File(folder, SIFileManager.ID_CARD_FACE_FILE_NAME).length() > 0);
    }

    @Test
    public void framesAreCheckedForLightAndSharpness() throws Exception {
        start(darkened(cardScene(false)));
        until(() -> states.contains(IDCardState.TOO_DARK));
        assertEquals(view.getInsufficientLightMessage(), message());
        // each frame's buffer goes back to the camera once, after it was checked
        until(() -> states.size() > 5);
        assertFalse(StandInCamera.aBufferIsQueuedTwice());
        // Pausing stops this camera before start builds a new view for the blurred scene.
        view.pauseCapture();

        states.clear();
        // Blurred frames still have enough light, so BLURRY must appear and READY must never
        // appear.
        start(blurred(cardScene(false)));
        until(() -> states.contains(IDCardState.BLURRY));
        assertFalse(states.contains(IDCardState.READY));
    }

    @Test
    public void cardWithoutFaceReportsNoFace() throws Exception {
        start(cardScene(false));
        until(() -> states.contains(IDCardState.READY));
        view.findViewById(R.id.sid_overlay_capture).performClick();
        until(() -> showsCaptured() && message().equals(view.getNoFaceDetectedMessage()));
        view.findViewById(R.id.sid_overlay_confirm).performClick();
        assertFalse(frontHasFace);
    }

    @Test
    public void pauseAndResume() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the view to register a sensor listener, so that pausing
        // and resuming show up in the listener list.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(cardScene(true));
        until(() -> states.contains(IDCardState.READY));
        view.pauseCapture();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // a capture with no camera fails with error 16 and takes its spinner away
        view.findViewById(R.id.sid_overlay_capture).performClick();
        assertEquals(16, ((SIDException) errors.get(0)).getErrorCode());
        // Looks through all children, since the spinner is found only by its ProgressBar type.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ProgressBar) {
                assertEquals(View.GONE, view.getChildAt(i).getVisibility());
            }
        }
        // Two seconds pass so the next capture is not merged with the failed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        view.startCapture("card-tag");
        // The restarted camera needs the surfaces handed over again.
        AndroidPart.giveSurfaces(view);
        // Resuming registers a sensor listener again.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        states.clear();
        // frames of the new camera keep coming and being checked
        until(() -> states.size() > 10);
        view.findViewById(R.id.sid_overlay_capture).performClick();
        until(this::showsCaptured);
        assertEquals(view.getFaceDetectedMessage(), message());
    }

    /**
     * Runs start and returns the code of the SIDException it throws, and fails when nothing is
     * thrown. The trailing return is never reached, because fail throws.
     */
    private static int code(Runnable start) {
        try {
            start.run();
        } catch (SIDException e) {
            return e.getErrorCode();
        }
        fail("no error");
        return 0;
    }

    @Test
    public void startRefusesWithItsErrors() {
        SmartCardView noListener = new SmartCardView(activity);
        // Error 46 comes from starting without a listener and 767 from an empty tag; both are
        // thrown rather than reported.
        assertEquals(46, code(() -> noListener.startCapture("t")));
        view = new SmartCardView(activity);
        view.setListener(listener);
        assertEquals(767, code(() -> view.startCapture("")));

        // A missing camera permission is not thrown but reported to the listener, as error 45.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        view.startCapture("t");
        assertEquals(45, ((SIDException) errors.get(0)).getErrorCode());
    }

    @Test
    public void guideFrameFollowsIdTypeAndOrientation() throws Exception {
        // The expected rects work out as follows. In portrait at 1080 by 1920, the frame is 972
        // wide with 54-pixel margins; the ID card is 607 tall (972 / 1.6) and centred on y = 960,
        // while the passport is about 694 tall, near 1.4:1. In landscape at 1920 by 1000, 100
        // pixels stay free at top and bottom, leaving 800 tall, so the card is 1280 wide (800 ×
        // 1.6) and the passport 1120 (800 × 1.4), both centred on x = 960.
        CardScanner scanner = new CardScanner(null, 1, activity, "t");
        SurfaceView surface = new SurfaceView(activity);
        surface.layout(0, 0, 1080, 1920);
        assertEquals(new Rect(54, 656, 1026, 1263), scanner.getGuideFrame(IdType.Idcard, surface));
        assertEquals(new Rect(54, 612, 1026, 1306), scanner.getGuideFrame(IdType.Passport, surface));
        // Both the landscape qualifier and the new surface size are set before the landscape
        // checks.
        RuntimeEnvironment.setQualifiers("+land");
        surface.layout(0, 0, 1920, 1000);
        assertEquals(new Rect(320, 100, 1600, 900), scanner.getGuideFrame(IdType.Idcard, surface));
        assertEquals(new Rect(400, 100, 1520, 900), scanner.getGuideFrame(IdType.Passport, surface));
    }

    @Test
    public void orientationChangeRecomputesTheGuide() throws Exception {
        start(cardScene(false));
        until(() -> states.contains(IDCardState.READY));
        // The listener is private, so reflection reaches it to feed an orientation in directly.
        Field field = SmartCardView.class.getDeclaredField("orientationListener");
        field.setAccessible(true);
        TextView message = view.findViewById(R.id.sid_overlay_message);
        assertEquals(0f, message.getRotation(), 0);
        ((OrientationEventListener) field.get(view)).onOrientationChanged(92);
        // An orientation of 92 degrees turns the message to a rotation of 270.
        assertEquals(270f, message.getRotation(), 0);
    }
}
