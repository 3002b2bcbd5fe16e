/*
 * Drives CaptureIDCard inside a Robolectric activity. setUp lays the capture's drawing view over
 * the camera SurfaceView, registers a listener that records each card, face flag and error in
 * lists, and hands the surfaces over through AndroidPart. Each test then touches the camera view
 * and lets the drawing view draw. It waits on the main looper or on AndroidPart.runUntil until the
 * lists, or the capture's private fields, show the outcome.
 */
package com.melvadex.libsmileid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import camera.StandInCamera;
import example.AndroidPart;

@RunWith(RobolectricTestRunner.class)
public class CaptureIDCardTest {
    private Activity activity;
    private SurfaceView surfaceView;
    private CaptureIDCard capture;
    /**
     * Copy-on-write lists, so the listener can add results while the test thread polls them.
     */
    private final List<Bitmap> cards = new CopyOnWriteArrayList<>();
    private final List<Boolean> faces = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts from the card scene with a face drawn on it, and
        // faceOnTheCardIsExtractedWhenAsked depends on that face.
        StandInCamera.setImage(SmartCardViewTest.cardScene(true));
        surfaceView = new SurfaceView(activity);
        capture = new CaptureIDCard(activity, "legacy-tag", surfaceView);
        capture.setOnCompleteListener(new CaptureIDCard.IDCaptureCompleteListener() {
            @Override public void onComplete(Bitmap idCardBitmap, boolean hasFaceExtracted) {
                cards.add(idCardBitmap);
                faces.add(hasFaceExtracted);
            }
            @Override public void onError(Throwable throwable) { errors.add(throwable); }
        });
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(surfaceView);
        screen.addView(capture.getDrawingView());
        activity.setContentView(screen);
        AndroidPart.giveSurfaces(screen);
    }

    /** A touch on the camera view, then Android's part: the drawing view is drawn. */
    private void touch(float x, float y) {
        AndroidPart.touch(surfaceView, x, y);
        AndroidPart.draw(capture.getDrawingView());
    }

    /**
     * Reads a private field of the capture by reflection, so tests can check state that has no
     * getter, such as messageView or focusAttempts.
     */
    private Object field(String name) throws Exception {
        Field field = CaptureIDCard.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(capture);
    }

    private void centreTouch() {
        touch(surfaceView.getWidth() / 2f, surfaceView.getHeight() / 2f);
    }

    @Test
    public void touchInsideTheBoxTakesTheCroppedCard() throws Exception {
        centreTouch();
        // runUntil's false result fails the test when no card ever arrives.
        assertTrue(AndroidPart.runUntil(() -> !cards.isEmpty()));
        // 90% of the upright picture's width, at a card's proportions
        Bitmap card = cards.get(0);
        assertEquals(1.6, (double) card.getWidth() / card.getHeight(), 0.02);
        // The scene does hold a face, but without extractProminentFaceFromID(true) the flag stays
        // false.
        assertEquals(false, faces.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void faceOnTheCardIsExtractedWhenAsked() throws Exception {
        capture.extractProminentFaceFromID(true);
        centreTouch();
        assertTrue(AndroidPart.runUntil(() -> faces.contains(true)));
        // one picture, one answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, cards.size());
    }

    @Test
    public void touchOutsideTheBoxOnlyChangesTheMessage() throws Exception {
        // y = 2 lies in the top strip of the view, above the card box, so the touch only swaps the
        // message and no card is taken.
        touch(surfaceView.getWidth() / 2f, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new CaptureConfig(activity).getIdCardMessage2(), ((TextView) field("messageView")).getText().toString());
        assertTrue(cards.isEmpty());
    }

    @Test
    public void autofocusFailingThreeTimesStopsRetrying() throws Exception {
        // Both features must be reported for autofocus to be tried at all. With the camera's focus
        // set to always fail, the capture is expected to stop after three attempts and take no
        // picture.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        StandInCamera.setAutoFocusSucceeds(false);
        centreTouch();
        // Three seconds of main-looper time leave room for every retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, field("focusAttempts"));
        assertTrue(cards.isEmpty());
    }
}
