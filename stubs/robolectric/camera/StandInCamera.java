/*
 * Imitates android.hardware.Camera on Robolectric's camera shadow, filling queued preview buffers
 * and answering pictures from a scene bitmap, all posted on the main looper; the notes below mark
 * where it acts otherwise than Android.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * STAND-IN for the device's camera, on Robolectric's camera shadow, which hands back no frames and
 * an empty picture. Given an image of the scene (setImage), it reports a back camera (id 0, sensor
 * turned 90 degrees) and a front one (id 1, 270), hands the buffered preview callback real NV21
 * frames of the scene at the preview size set in the parameters, in the buffers queued with
 * addCallbackBuffer, every 100 ms of the main looper's clock while previewing, and answers
 * takePicture with a real JPEG of the scene at the picture size set in the parameters, turned by
 * the rotation set there. Frames and pictures come as the sensor sees them: the scene turned back
 * by the sensor's orientation.
 * Autofocus answers success unless setAutoFocusSucceeds(false). Buffers may be queued from any
 * thread, as on a device.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 100;
    private static Bitmap scene;
    private static boolean autoFocusSucceeds = true;
    private static StandInCamera lastOpened;

    @RealObject
    private Camera camera;
    private final Deque<byte[]> buffers = new ConcurrentLinkedDeque<>();
    private Camera.PreviewCallback bufferCallback;
    private boolean frameScheduled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void setImage(Bitmap image) {
        scene = image;
    }

    public static void setAutoFocusSucceeds(boolean succeeds) {
        autoFocusSucceeds = succeeds;
    }

    @Resetter
    public static void reset() {
        scene = null;
        autoFocusSucceeds = true;
        lastOpened = null;
    }

    /** Whether one buffer stands twice in the queue of the camera opened last. */
    public static boolean aBufferIsQueuedTwice() {
        Set<byte[]> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (byte[] buffer : lastOpened.buffers) {
            if (!seen.add(buffer)) {
                return true;
            }
        }
        return false;
    }

    /** A camera opens with its own settings; a rotation set by whoever used it before is gone. */
    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.remove("rotation");
        camera.setParameters(parameters);
        lastOpened = Shadow.extract(camera);
        return camera;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two cameras here, whatever the device, where Android reports how many the device
        // really has.
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Every id other than 0, even one past the count, reads as a front camera at 270 here,
        // where Android reports each camera's own facing and orientation.
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    /** The lens data a real camera reports too: focal length (mm) and view angles (degrees). */
    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("focal-length") == null) {
            // Fixed lens values for every camera here, where Android reports each device's own.
            parameters.set("focal-length", "4.0");
            parameters.set("horizontal-view-angle", "62.0");
            parameters.set("vertical-view-angle", "48.0");
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        bufferCallback = callback;
        scheduleFrame();
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
        scheduleFrame();
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        boolean success = autoFocusSucceeds;
        handler.post(() -> callback.onAutoFocus(success, camera));
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    /**
     * The raw and postview callbacks are never called here, unlike Android, which calls raw too
     * (with null data when no raw buffer is queued).
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // A real camera stops its preview to take the picture.
        super.stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = sensorImage(size.width, size.height);
        // the JPEG is turned by the rotation set in the parameters, as a real camera does
        String rotation = getParameters().get("rotation");
        if (rotation != null && Integer.parseInt(rotation) != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(Integer.parseInt(rotation));
            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] data = out.toByteArray();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }

    private void scheduleFrame() {
        if (frameScheduled || !isPreviewing()) {
            return;
        }
        frameScheduled = true;
        handler.postDelayed(() -> {
            frameScheduled = false;
            deliverFrame();
            scheduleFrame();
        }, FRAME_INTERVAL_MS);
    }

    private void deliverFrame() {
        if (!isPreviewing() || isReleased() || bufferCallback == null || buffers.isEmpty() || scene == null) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        byte[] buffer = buffers.poll();
        // A buffer too small for the frame goes back on the queue and no callback runs here,
        // whereas Android takes it off the queue and hands the callback null.
        if (buffer.length < size.width * size.height * 3 / 2) {
            buffers.add(buffer);
            return;
        }
        writeNV21(sensorImage(size.width, size.height), buffer);
        bufferCallback.onPreviewFrame(buffer, camera);
    }

    /** The scene as the sensor sees it, at the given size. */
    private Bitmap sensorImage(int width, int height) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(getLastOpenedCameraId(), info);
        Matrix matrix = new Matrix();
        matrix.postRotate(-info.orientation);
        Bitmap turned = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), matrix, true);
        return Bitmap.createScaledBitmap(turned, width, height, true);
    }

    private static void writeNV21(Bitmap image, byte[] out) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                out[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + y / 2 * width + x;
                    out[uv] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    out[uv + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
