/*
 * Makes the image upright first, converting an NV21 buffer into a bitmap when there is no bitmap.
 * Then, on one shared daemon worker thread, it counts skin pixels per row and column on a sampled
 * grid. It trims each count to the span that reaches a fifth of its peak, which gives a single
 * box. The Task completes with an empty list when that box is below the minimum share of the
 * image.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for ML Kit's FaceDetector, which is not served here. It finds a face from the image's
 * own pixels: the box where skin-toned pixels gather, when it is large enough, on a background
 * thread. With classification asked for, the smiling probability grows with the share of dark
 * (open mouth) pixels in the lower middle of that box.
 */
public class FaceDetector {
    /** The skin box must cover this share of the image to count as a face. */
    private static final double MIN_FACE_SHARE = 0.01;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "face-detector-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        TaskCompletionSource<List<Face>> result = new TaskCompletionSource<>();
        if (closed) {
            result.setException(new IllegalStateException("the detector is closed"));
            return result.getTask();
        }
        WORKER.execute(() -> {
            try {
                result.setResult(detect(upright(image)));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    public void close() {
        closed = true;
    }

    private static Bitmap upright(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            bitmap = fromNV21(image.getByteBuffer(), image.getWidth(), image.getHeight());
        }
        if (image.getRotationDegrees() == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap fromNV21(ByteBuffer buffer, int width, int height) {
        byte[] data = buffer.array();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                pixels[y * width + x] = Color.rgb(clamp(luma + 1.402 * v),
                        clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return r > 95 && g > 40 && b > 20 && r > g && r > b
                && r - Math.min(g, b) > 15 && Math.abs(r - g) > 15;
    }

    private List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int step = Math.max(1, Math.min(width, height) / 200);
        int[] rows = new int[height];
        int[] columns = new int[width];
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if (isSkin(pixels[y * width + x])) {
                    rows[y]++;
                    columns[x]++;
                }
            }
        }
        Rect box = new Rect(span(columns, true), span(rows, true), span(columns, false) + 1, span(rows, false) + 1);
        List<Face> faces = new ArrayList<>();
        if (box.isEmpty() || (double) box.width() * box.height() < MIN_FACE_SHARE * width * height) {
            return faces;
        }
        Float smiling = null;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            int dark = 0;
            int total = 0;
            for (int y = box.top + box.height() * 6 / 10; y < box.bottom; y += step) {
                for (int x = box.left + box.width() / 4; x < box.right - box.width() / 4; x += step) {
                    int color = pixels[y * width + x];
                    total++;
                    if (!isSkin(color) && Color.red(color) + Color.green(color) + Color.blue(color) < 300) {
                        dark++;
                    }
                }
            }
            smiling = total == 0 ? 0f : Math.min(1f, 4f * dark / total);
        }
        // At most one face is ever returned, while ML Kit can report several faces in one image.
        faces.add(new Face(box, smiling));
        return faces;
    }

    /** The first (or last) index whose count reaches a fifth of the largest count; -1 for none. */
    private static int span(int[] counts, boolean first) {
        int max = 0;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        if (max == 0) {
            return -1;
        }
        for (int i = 0; i < counts.length; i++) {
            int index = first ? i : counts.length - 1 - i;
            if (counts[index] * 5 >= max) {
                return index;
            }
        }
        return -1;
    }
}
