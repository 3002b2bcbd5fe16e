/*
 * Decodes JPEG capture bytes into Bitmaps and does three jobs on them. It cuts a centred,
 * card-shaped region back out as JPEG; it runs ML Kit face detection with one reusable detector;
 * and it cuts the largest face from a Face list out as PNG. extractFaceFromId takes a list such as
 * the one detectInImage delivers on its executor, and records the size of the cut face in
 * LanreNixSingleton for later screens.
 */
package com.melvadex.libsmileid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Image work shared by the ID captures: the card cut from a picture, and the face found on it.
 */
public class ImageUtils {
    /** A card's width to height. */
    private static final double CARD_RATIO = 1.6;

    private final Context context;
    /**
     * One detector with default options is created with this object and reused by every
     * detectInImage call.
     */
    private final FaceDetector faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder().build());

    public ImageUtils(Context context) {
        this.context = context;
    }

    /**
     * Cuts the card from the middle of a JPEG picture: 90% of its width, at a card's proportions,
     * centred, as a JPEG of the given quality.
     */
    public byte[] cardCrop(byte[] data, int quality) {
        // decodeByteArray returns null for bytes it cannot decode, so data must hold a decodable
        // image.
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = (int) (picture.getWidth() * 0.9);
        // Height is capped at the picture's height for very wide pictures. Example: a 4000x3000
        // picture gives width 3600 and height min(3000, 2250) = 2250, cut from (200, 375).
        int height = Math.min(picture.getHeight(), (int) (width / CARD_RATIO));
        Bitmap card = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2,
                width, height);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Looks for faces in the JPEG, turned by the given degrees; the answer comes on the executor.
     */
    public void detectInImage(final byte[] data, OnSuccessListener<List<Face>> listener, OnFailureListener failureListener, int rotation, Executor executor) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

        // The bitmap itself is not turned; rotation is handed to ML Kit, which accepts 0, 90, 180
        // or 270.
        InputImage image = InputImage.fromBitmap(bmp, rotation);

        // process returns at once; later the success listener or the failure listener runs on the
        // given executor, not on the calling thread.
        faceDetector.process(image)
                .addOnSuccessListener(
                        executor,
                        listener)
                .addOnFailureListener(executor, failureListener);
    }

    /**
     * Cuts the largest face out of the JPEG (turned by the orientation's degrees) as a PNG, and
     * keeps its size in LanreNixSingleton; null when there is no face or it does not fit the
     * imageWidth x imageHeight frame.
     */
    public byte[] extractFaceFromId(byte[] data, List<Face> faces, int imageWidth, int imageHeight, AtomicInteger rotationDegrees,
                                    Executor executor, OnSuccessListener<List<Face>> listener, OnFailureListener onFailureListener) throws IOException {
        // The allowed region is the whole imageWidth x imageHeight image from the origin.
        Rect frame = new Rect(0, 0, imageWidth, imageHeight);

        // An empty list means there is nothing to cut, and null reports it.
        if (faces.size() == 0) {
            return null;
        }

        // Seeds the search with the first face; the loop then compares it with itself once, which
        // changes nothing.
        Face maxFace = faces.get(0);
        // Picks the largest bounding box. The comparison is strict, so on a tie the earlier face
        // is kept.
        float maxFaceArea = (float) (maxFace.getBoundingBox().width() * maxFace.getBoundingBox().height());

        // Pick the face with the largest bounding box
        for (Face face : faces) {
            float area = (float) (face.getBoundingBox().width() * face.getBoundingBox().height());
            if (area > maxFaceArea) {
                maxFace = face;
            }
            maxFaceArea = Math.max(area, maxFaceArea);
        }

        Rect faceBounds = maxFace.getBoundingBox();

        // Each edge and size goes through CardScanner.makeMultipleOf with 4, and both the bounds
        // check and the crop use these values rather than the raw box.
        int left = CardScanner.makeMultipleOf(faceBounds.left, 4);
        int top = CardScanner.makeMultipleOf(faceBounds.top, 4);
        int width = CardScanner.makeMultipleOf(faceBounds.width(), 4);
        int height = CardScanner.makeMultipleOf(faceBounds.height(), 4);

        Rect croppedRect = new Rect(left, top, left + width, top + height);

        // Rejects the face before any decoding when croppedRect does not lie inside the full-image
        // frame.
        if (!frame.contains(croppedRect)) {
            return null;
        }

        // The picture is turned by the current value of rotationDegrees before cutting, so the box
        // is applied to the turned image; rotateBitmap returns a new bitmap.
        Bitmap originalBitmap = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), rotationDegrees.get());

        Bitmap bitmap = null;

        try {
            // createBitmap throws IllegalArgumentException when the region runs past the source;
            // that case is reported as no face.
            bitmap = Bitmap.createBitmap(originalBitmap, left, top, width, height);
        } catch (IllegalArgumentException ex) {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byteArray = stream.toByteArray();

        // Records the size of the region actually cut, after the adjustment, not of the raw
        // bounding box.
        FrameData frameData = new FrameData();
        frameData.setWidth(bitmap.getWidth());
        frameData.setHeight(bitmap.getHeight());

        LanreNixSingleton.getInstance().setExtractedFaceFromIdFrameData(frameData);

        // Both bitmaps are recycled only after compress has copied the pixels into byteArray;
        // closing a ByteArrayOutputStream has no effect.
        bitmap.recycle();
        originalBitmap.recycle();
        stream.close();

        return byteArray;
    }

    /**
     * Rotates about the origin through a Matrix. createBitmap sizes its output to fit the turned
     * image, so 90 or 270 degrees swaps width and height, and filter true smooths the resampling.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
