/*
 * Holds the prompts, capture side, orientation and ID type that the ID capture activity feeds into
 * its camera view, and carries them between activities as a Parcelable. Apps get one through the
 * nested Builder, because the no-argument constructor is package-private. Each Builder setter
 * writes straight into one config instance, and build returns that instance. Fields start with
 * English prompts, capture of both sides, device orientation and the ID card type. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and enums travel as their
 * names.
 */
package com.lanrenix.smileidui;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvadex.libsmileid.core.IdType;
import com.melvadex.libsmileid.core.SmartCardView;

/**
 * This class can be used to customize id capture properties.
 */
public class SIDIDCaptureConfig implements Parcelable {
    /**
     * Android calls this to rebuild a config from a Parcel; it delegates to the protected Parcel
     * constructor and sizes arrays for batch unparceling.
     */
    public static final Parcelable.Creator<SIDIDCaptureConfig> CREATOR
            = new Parcelable.Creator<SIDIDCaptureConfig>() {
        public SIDIDCaptureConfig createFromParcel(Parcel in) {
            return new SIDIDCaptureConfig(in);
        }

        public SIDIDCaptureConfig[] newArray(int size) {
            return new SIDIDCaptureConfig[size];
        }
    };
    /**
     * These defaults stay in force for any prompt the Builder does not set, and each one reaches
     * the camera view through its getter in the activity's initView.
     */
    private String promptBlurry = "Please stay still whilst capturing the document";
    private String promptDetectingFace = "Detecting Face...";
    private String promptFaceDetected = "ID captured, face detected";
    private String promptFitID = "Fit ID into the frame and touch to focus";
    private String promptFlashMissing = "Device does not support flash";
    private String promptInsufficientLight = "Insufficient light";
    private String promptLoading = "Loading...";
    private String promptNoFaceDetected = "No face detected on ID card";

    private String promptBackOfIdCapture = "Is this image clear enough?";
    private String promptCapturedBlurry = "Please avoid movement during capture";
    private String promptCapturedDark = "Please ensure you have enough light.";
    /**
     * Without setCaptureSide the activity captures the front and then the back.
     */
    private CaptureSide captureSide = CaptureSide.FrontAndBack;
    /**
     * Passed to startCapture for both the front and back captures.
     */
    private SmartCardView.IDCaptureOrientation idCaptureOrientation =
            SmartCardView.IDCaptureOrientation.DEVICE;
    private IdType idType = IdType.Idcard;

    SIDIDCaptureConfig() {

    }

    /**
     * Reads the fourteen values in exactly the order writeToParcel writes them; a new field must
     * go at the same position in both. Enums are rebuilt with valueOf from their names, which
     * throws if a written name no longer matches a constant.
     */
    protected SIDIDCaptureConfig(Parcel in) {
        promptBlurry = in.readString();
        promptDetectingFace = in.readString();
        promptFaceDetected = in.readString();
        promptFitID = in.readString();
        promptFlashMissing = in.readString();
        promptInsufficientLight = in.readString();
        promptLoading = in.readString();
        promptNoFaceDetected = in.readString();
        promptBackOfIdCapture = in.readString();
        promptCapturedBlurry = in.readString();
        promptCapturedDark = in.readString();
        captureSide = CaptureSide.valueOf(in.readString());
        idCaptureOrientation = SmartCardView.IDCaptureOrientation.valueOf(in.readString());
        idType = IdType.valueOf(in.readString());
    }

    /**
     * No file descriptors are stored, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public CaptureSide getCaptureSide() {
        return captureSide;
    }

    public SmartCardView.IDCaptureOrientation getIdCaptureOrientation() {
        return idCaptureOrientation;
    }

    public IdType getIdType() {
        return idType;
    }

    public String getPromptBackOfIdCapture() {
        return promptBackOfIdCapture;
    }

    public String getPromptBlurry() {
        return promptBlurry;
    }

    public String getPromptCapturedBlurry() {
        return promptCapturedBlurry;
    }

    public String getPromptCapturedDark() {
        return promptCapturedDark;
    }

    public String getPromptDetectingFace() {
        return promptDetectingFace;
    }

    public String getPromptFaceDetected() {
        return promptFaceDetected;
    }

    public String getPromptFitID() {
        return promptFitID;
    }

    public String getPromptFlashMissing() {
        return promptFlashMissing;
    }

    public String getPromptInsufficientLight() {
        return promptInsufficientLight;
    }

    public String getPromptLoading() {
        return promptLoading;
    }

    public String getPromptNoFaceDetected() {
        return promptNoFaceDetected;
    }

    /**
     * Enums are written with name() so the constructor can restore them with valueOf; all three
     * must therefore be non-null when this runs.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promptBlurry);
        dest.writeString(promptDetectingFace);
        dest.writeString(promptFaceDetected);
        dest.writeString(promptFitID);
        dest.writeString(promptFlashMissing);
        dest.writeString(promptInsufficientLight);
        dest.writeString(promptLoading);
        dest.writeString(promptNoFaceDetected);
        dest.writeString(promptBackOfIdCapture);
        dest.writeString(promptCapturedBlurry);
        dest.writeString(promptCapturedDark);
        dest.writeString(captureSide.name());
        dest.writeString(idCaptureOrientation.name());
        dest.writeString(idType.name());
    }

    public static class Builder {
        /**
         * The Builder keeps one config object and build returns that same instance, so setters
         * called after build still change the returned config.
         */
        private final SIDIDCaptureConfig config = new SIDIDCaptureConfig();

        /**
         * Builds the config object.
         */
        public SIDIDCaptureConfig build() {
            return config;
        }

        /**
         * Sets the orientation in which the capture is performed.
         */
        public Builder setCaptureOrientation(SmartCardView.IDCaptureOrientation orientation) {
            // Stored as given with no null check, so a null value here reaches writeToParcel
            // as-is.
            config.idCaptureOrientation = orientation;
            return this;
        }

        /**
         * Configures if the capture will capture the front side of id and also back side.
         */
        public Builder setCaptureSide(CaptureSide captureSide) {
            config.captureSide = captureSide;
            return this;
        }

        /**
         * Sets the type of the id.
         */
        public Builder setIdType(IdType idType) {
            config.idType = idType;
            return this;
        }

        public Builder setPromptBackOfIdCapture(String promptBackOfIdCapture) {
            config.promptBackOfIdCapture = promptBackOfIdCapture;
            return this;
        }

        public Builder setPromptBlurry(String promptBlurry) {
            config.promptBlurry = promptBlurry;
            return this;
        }

        public Builder setPromptCapturedBlurry(String promptCapturedBlurry) {
            config.promptCapturedBlurry = promptCapturedBlurry;
            return this;
        }

        public Builder setPromptCapturedDark(String promptCapturedDark) {
            config.promptCapturedDark = promptCapturedDark;
            return this;
        }

        public Builder setPromptDetectingFace(String promptDetectingFace) {
            config.promptDetectingFace = promptDetectingFace;
            return this;
        }

        public Builder setPromptFaceDetected(String promptFaceDetected) {
            config.promptFaceDetected = promptFaceDetected;
            return this;
        }

        public Builder setPromptFitID(String promptFitID) {
            config.promptFitID = promptFitID;
            return this;
        }

        public Builder setPromptFlashMissing(String promptFlashMissing) {
            config.promptFlashMissing = promptFlashMissing;
            return this;
        }

        public Builder setPromptInsufficientLight(String promptInsufficientLight) {
            config.promptInsufficientLight = promptInsufficientLight;
            return this;
        }

        public Builder setPromptLoading(String promptLoading) {
            config.promptLoading = promptLoading;
            return this;
        }

        public Builder setPromptNoFaceDetected(String promptNoFaceDetected) {
            config.promptNoFaceDetected = promptNoFaceDetected;
            return this;
        }
    }

    /**
     * The activity only tests for FrontAndBack; Front and Back both end the capture step at the
     * first front-complete callback.
     */
    public enum CaptureSide {
        Front, // Only capture front side
        Back, // only capture back side
        /**
         * first front side is captured then back side.
         **/
        FrontAndBack
    }
}
