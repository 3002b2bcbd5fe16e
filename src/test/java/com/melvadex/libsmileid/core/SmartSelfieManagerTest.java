/*
 * Checks SmartSelfieManager against painted scenes served by StandInCamera. scene draws a striped
 * wall and, when asked, a face-shaped oval with eyes and a smile. start builds the activity, a
 * CameraSourcePreview and a manager configured through SelfieCaptureConfig, records every
 * FaceState, and captures and resumes before handing over the surfaces. sees swaps the scene and
 * waits until the matching state is reported, while flashing samples the drawn preview to spot the
 * white shutter flash.
 */
package com.melvadex.libsmileid.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.melvadex.libsmileid.core.captureCallback.FaceState;
import com.melvadex.libsmileid.utils.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import camera.StandInCamera;
import example.AndroidPart;

@RunWith(RobolectricTestRunner.class)
public class SmartSelfieManagerTest {
    /**
     * Concurrent list, because states arrive through the listener while the test thread polls.
     */
    private final List<FaceState> states = new CopyOnWriteArrayList<>();
    private Activity activity;
    private CameraSourcePreview preview;

    /** A striped wall with, when faceHeight > 0, a face of that height, smiling when asked. */
    private static Bitmap scene(int faceHeight, boolean smiling) {
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.rgb(70, 90, 110));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(50, 70, 90));
        // Stripes 8 pixels wide every 24 pixels give the empty wall edges of its own.
        for (int x = 0; x < 480; x += 24) {
            canvas.drawRect(x, 0, x + 8, 640, paint);
        }
        if (faceHeight > 0) {
            // The face is 0.76 times as wide as it is tall and centred at (240, 320). The eyes sit
            // between 32% and 39% of its height, and the smile fills the lower half of an ellipse
            // from 56% to 82%. With faceHeight 340, the oval spans x 110.8 to 369.2 and y 150 to
            // 490.
            float width = faceHeight * 0.76f;
            float left = 240 - width / 2;
            float top = 320 - faceHeight / 2f;
            paint.setColor(Color.rgb(205, 150, 120));
            canvas.drawOval(left, top, left + width, top + faceHeight, paint);
            paint.setColor(Color.rgb(40, 30, 30));
            canvas.drawOval(left + width * 0.23f, top + faceHeight * 0.32f, left + width * 0.38f, top + faceHeight * 0.39f, paint);
            canvas.drawOval(left + width * 0.62f, top + faceHeight * 0.32f, left + width * 0.77f, top + faceHeight * 0.39f, paint);
            if (smiling) {
                paint.setColor(Color.rgb(90, 20, 30));
                canvas.drawArc(left + width * 0.23f, top + faceHeight * 0.56f, left + width * 0.77f,
                        top + faceHeight * 0.82f, 0, 180, true, paint);
            }
        }
        return scene;
    }

    /**
     * states is never cleared, so a state reported earlier in the same test already ends the wait.
     */
    private void sees(Bitmap scene, FaceState state) throws InterruptedException {
        StandInCamera.setImage(scene);
        assertTrue(state + " not reported in " + states, AndroidPart.runUntil(() -> states.contains(state)));
    }

    private SmartSelfieManager start(boolean flashScreen, SmartSelfieManager.OnCompleteListener listener) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new CameraSourcePreview(activity, null);
        activity.setContentView(preview);
        SmartSelfieManager manager = new SmartSelfieManager(new SelfieCaptureConfig.Builder(activity).setPreview(preview)
                .setFlashScreenOnShutter(flashScreen).build());
        manager.setOnFaceStateChangeListener(states::add);
        manager.setOnCompleteListener(listener);
        // The first frames hold no face, so nothing is captured before a test sets its own scene.
        StandInCamera.setImage(scene(0, false));
        manager.captureSelfie("states");
        manager.resume();
        AndroidPart.giveSurfaces(preview);
        return manager;
    }

    @Test
    public void statesFollowWhatTheCameraSees() throws Exception {
        SmartSelfieManager manager = start(false, null);
        sees(scene(0, false), FaceState.NO_FACE_FOUND);
        // Faces 140, 620 and 340 pixels tall on a 640-pixel frame fall below, above and inside the
        // size the manager accepts.
        sees(scene(140, true), FaceState.DO_MOVE_CLOSER);
        sees(scene(620, true), FaceState.FACE_TOO_CLOSE);
        sees(scene(340, false), FaceState.DO_SMILE);
        Bitmap dark = scene(340, true);
        // Black at alpha 235 darkens the smiling face until only the light check fails.
        new Canvas(dark).drawColor(Color.argb(235, 0, 0, 0));
        sees(dark, FaceState.TOO_DARK);
        // Scaling down to 30 by 40 and back up blurs the same smiling face sixteen times over.
        Bitmap small = Bitmap.createScaledBitmap(scene(340, true), 30, 40, true);
        sees(Bitmap.createScaledBitmap(small, 480, 640, true), FaceState.BLURRY);
        // no face for ten seconds: the capture is idle
        sees(scene(0, false), FaceState.IDLE);
        manager.stop();
    }

    /** The oval's centre on screen: white while the screen flashes. */
    private boolean flashing() {
        Bitmap screen = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(screen));
        // Only an exact white pixel at the centre of the overlay rectangle counts as flashing.
        return screen.getPixel((int) preview.getOverlayRect().centerX(), (int) preview.getOverlayRect().centerY()) == Color.WHITE;
    }

    @Test
    public void flashesTheScreenAndSavesOnlyTheSelfie() throws Exception {
        List<Bitmap> selfies = new CopyOnWriteArrayList<>();
        start(true, new SmartSelfieManager.OnCompleteListener() {
            @Override public void onComplete(Bitmap image) { selfies.add(image); }
            @Override public void onError(Throwable throwable) { }
        });
        // No flash yet, since the empty scene triggers nothing.
        assertFalse(flashing());
        StandInCamera.setImage(scene(340, true));
        assertTrue(AndroidPart.runUntil(this::flashing));
        // The flash must end and the selfie must arrive. The folder named by the reference id for
        // "states" must then hold only the selfie file.
        assertTrue(AndroidPart.runUntil(() -> !flashing() && !selfies.isEmpty()));
        File folder = new File(activity.getFilesDir(), "SID/" + AppData.getInstance(activity).createReferenceId("states"));
        assertArrayEquals(new String[] {SIFileManager.SELFIE_FILE_NAME}, folder.list());
    }
}
