/*
 * Holds the prompt texts, colour strings, overlay geometry and capture flags that the selfie
 * screens read, and carries them between activities as a Parcelable. Instances are filled through
 * the nested Builder, which mutates one config created with the defaults and returns that same
 * object from build. writeToParcel and the Parcel constructor walk the fields in one fixed order.
 * In that order the camera face is written as an ordinal or -1 for null, manualCapture and
 * flashScreen as bytes, and overlayDotted and captureFullScreen as the strings TRUE or FALSE. Any
 * field added later must be written and read at the same position in both methods, or every value
 * after it shifts.
 */
package com.lanrenix.smileidui;

import android.os.Parcel;
import android.os.Parcelable;

public class SIDSelfieCaptureConfig implements Parcelable {

  /**
   * Parcelable requires this static CREATOR. It rebuilds an instance through the Parcel
   * constructor, so that constructor's read order must match writeToParcel exactly.
   */
  public static final Creator<SIDSelfieCaptureConfig> CREATOR =
      new Creator<SIDSelfieCaptureConfig>() {
        @Override
        public SIDSelfieCaptureConfig createFromParcel(Parcel in) {
          return new SIDSelfieCaptureConfig(in);
        }

        @Override
        public SIDSelfieCaptureConfig[] newArray(int size) {
          return new SIDSelfieCaptureConfig[size];
        }
      };
  private boolean manualCapture, flashScreen, overlayDotted, captureFullScreen;
  /**
   * FRONT unless the Builder changes it. It may also be set to null, which the parcel code encodes
   * as -1.
   */
  private CameraFace cameraFace = CameraFace.FRONT;

  /**
   * Overlay width, height and thickness are in dp; the capture screen converts them to pixels
   * before use.
   */
  private int overlayAlpha, overlayThickness, overlayWidth, overlayHeight;
  /**
   * User-facing text defaults and colour strings in # hex form. The five style fields start empty,
   * and the capture screen treats an empty prompt or tip style as unset.
   */
  private String
      promptDefault = "Smile for the camera",
      promptFaceNotFound = "Please move your face inside the oval",
      promptMoveCloser = "Please move closer",
      promptDoSmile = "Please smile",
      promptCapturing = "Capturing selfie, please stay still",
      promptFaceTooClose = "Please move back",
      promptTooDark = "Insufficient light",
      promptBlurry = "Please keep your camera still",
      promptIdle = "Camera has been idle for too long",
      promptCompatibilityMode = "This device does not support selfie capture",
      captureTip = "Put your face inside the oval frame and wait until it turns blue",
      captureTitle = "Take a Selfie",
      reviewTitle = "Review Selfie",
      reviewPrompt = "Is this clear enough?",
      reviewTip = "Make sure your face is clear enough & the photo is not blurry",
      reviewConfirmButton = "Yes, use this one",
      reviewRetakeButton = "Retake Selfie",
      capturingProgressColor = "#FFFF0000",
      capturedProgressColor = "#CC0EA5DE",
      reviewConfirmButtonColorStateList = "#17A3DC",
      reviewRetakeButtonColorStateList = "#242F40",
      reviewConfirmButtonStyle = "#FFFFFF",
      reviewRetakeButtonStyle = "#FFFFFF",
      overlayColor = "#FFFFFF",
      promptStyle = "", tipStyle = "", reviewPromptStyle = "", reviewTipStyle = "",
      titleStyle = "";

  /**
   * Package-private, so code outside this package gets instances only from the Builder or from a
   * Parcel. It sets the numeric and flag defaults: alpha 255, a 16 dp stroke, a 250 by 300 dp
   * oval, automatic capture, screen flash on, a solid overlay and no full-screen capture.
   */
  SIDSelfieCaptureConfig() {
    overlayAlpha = 255;
    overlayThickness = 16;
    manualCapture = false;
    flashScreen = true;
    overlayDotted = false;
    captureFullScreen = false;
    overlayWidth = 250;
    overlayHeight = 300;
  }

  protected SIDSelfieCaptureConfig(Parcel in) {
    // -1 marks a null camera face. Any other value indexes CameraFace.values(), so for example 1
    // reads back as BACK; reordering the enum would change what a given number means.
    int cameraFaceOrdinal = in.readInt();
    if (cameraFaceOrdinal == -1) {
      this.cameraFace = null;
    } else {
      this.cameraFace = CameraFace.values()[cameraFaceOrdinal];
    }
    // Booleans come back from a single byte, where 0 is false and anything else is true.
    this.manualCapture = in.readByte() != 0;
    this.flashScreen = in.readByte() != 0;
    this.promptFaceNotFound = in.readString();
    this.promptMoveCloser = in.readString();
    this.promptDoSmile = in.readString();
    this.promptCapturing = in.readString();
    this.promptFaceTooClose = in.readString();
    this.promptTooDark = in.readString();
    this.promptBlurry = in.readString();
    this.promptIdle = in.readString();
    this.promptCompatibilityMode = in.readString();
    this.captureTip = in.readString();
    this.promptDefault = in.readString();
    this.captureTitle = in.readString();
    this.reviewTitle = in.readString();
    this.reviewPrompt = in.readString();
    this.reviewTip = in.readString();
    this.reviewConfirmButton = in.readString();
    this.reviewRetakeButton = in.readString();
    this.capturingProgressColor = in.readString();
    this.capturedProgressColor = in.readString();
    this.overlayColor = in.readString();
    this.overlayAlpha = in.readInt();
    this.overlayThickness = in.readInt();
    // These two flags were written as the strings TRUE or FALSE, so a case-insensitive comparison
    // restores them.
    this.overlayDotted = in.readString().equalsIgnoreCase("TRUE");
    this.captureFullScreen = in.readString().equalsIgnoreCase("TRUE");
    this.promptStyle = in.readString();
    this.tipStyle = in.readString();
    this.reviewPromptStyle = in.readString();
    this.reviewTipStyle = in.readString();
    this.reviewConfirmButtonColorStateList = in.readString();
    this.reviewConfirmButtonStyle = in.readString();
    this.reviewRetakeButtonColorStateList = in.readString();
    this.reviewRetakeButtonStyle = in.readString();
    this.titleStyle = in.readString();
    // Width and height are the last two ints, matching the end of writeToParcel.
    this.overlayWidth = in.readInt();
    this.overlayHeight = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public CameraFace getCameraFace() {
    return this.cameraFace;
  }

  public String getCaptureTip() {
    return this.captureTip;
  }

  public String getCaptureTitle() {
    return this.captureTitle;
  }

  /**
   * Colour string for the completed progress ring; the capture screen passes it straight to its
   * container.
   */
  public String getCapturedProgressColor() {
    return this.capturedProgressColor;
  }

  public String getCapturingProgressColor() {
    return this.capturingProgressColor;
  }

  /**
   * Passed to the overlay unchanged; defaults to 255.
   */
  public int getOverlayAlpha() {
    return this.overlayAlpha;
  }

  public String getOverlayColor() {
    return this.overlayColor;
  }

  /**
   * In dp; SIDSelfieCaptureActivity converts it with Utils.dpToPx, so the default 300 becomes 300
   * dp on screen.
   */
  public int getOverlayHeight() {
    return this.overlayHeight;
  }

  public int getOverlayThickness() {
    return this.overlayThickness;
  }

  public int getOverlayWidth() {
    return this.overlayWidth;
  }

  public String getPromptBlurry() {
    return this.promptBlurry;
  }

  public String getPromptCapturing() {
    return this.promptCapturing;
  }

  public String getPromptCompatibilityMode() {
    return this.promptCompatibilityMode;
  }

  public String getPromptDefault() {
    return this.promptDefault;
  }

  public String getPromptDoSmile() {
    return this.promptDoSmile;
  }

  public String getPromptFaceNotFound() {
    return this.promptFaceNotFound;
  }

  public String getPromptFaceTooClose() {
    return this.promptFaceTooClose;
  }

  public String getPromptIdle() {
    return this.promptIdle;
  }

  public String getPromptMoveCloser() {
    return this.promptMoveCloser;
  }

  /**
   * Empty by default; the capture screen applies it to the prompt view only when it is non-empty.
   */
  public String getPromptStyle() {
    return this.promptStyle;
  }

  public String getPromptTooDark() {
    return this.promptTooDark;
  }

  public String getReviewConfirmButton() {
    return this.reviewConfirmButton;
  }

  /**
   * Holds the value given to Builder.setReviewConfirmButtonColor, stored as a # hex colour string.
   */
  public String getReviewConfirmButtonColorStateList() {
    return this.reviewConfirmButtonColorStateList;
  }

  public String getReviewConfirmButtonStyle() {
    return this.reviewConfirmButtonStyle;
  }

  public String getReviewPrompt() {
    return this.reviewPrompt;
  }

  public String getReviewPromptStyle() {
    return this.reviewPromptStyle;
  }

  public String getReviewRetakeButton() {
    return this.reviewRetakeButton;
  }

  public String getReviewRetakeButtonColorStateList() {
    return this.reviewRetakeButtonColorStateList;
  }

  public String getReviewRetakeButtonStyle() {
    return this.reviewRetakeButtonStyle;
  }

  public String getReviewTip() {
    return this.reviewTip;
  }

  public String getReviewTipStyle() {
    return this.reviewTipStyle;
  }

  public String getReviewTitle() {
    return this.reviewTitle;
  }

  /**
   * Same rule as the prompt style: an empty string leaves the tip view unstyled.
   */
  public String getTipStyle() {
    return this.tipStyle;
  }

  public String getTitleStyle() {
    return this.titleStyle;
  }

  public boolean isCaptureFullScreen() {
    return this.captureFullScreen;
  }

  public boolean isFlashScreen() {
    return this.flashScreen;
  }

  public boolean isManualCapture() {
    return this.manualCapture;
  }

  public boolean isOverlayDotted() {
    return this.overlayDotted;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here is the wire format. The Parcel constructor reads the same 38 values in the
    // same order, so any change here must be made there too.
    dest.writeInt(this.cameraFace == null ? -1 : this.cameraFace.ordinal());
    dest.writeByte((byte) (this.manualCapture ? 1 : 0));
    // Flags are written as one byte each, 1 for true and 0 for false.
    dest.writeByte((byte) (this.flashScreen ? 1 : 0));
    dest.writeString(this.promptFaceNotFound);
    dest.writeString(this.promptMoveCloser);
    dest.writeString(this.promptDoSmile);
    dest.writeString(this.promptCapturing);
    dest.writeString(this.promptFaceTooClose);
    dest.writeString(this.promptTooDark);
    dest.writeString(this.promptBlurry);
    dest.writeString(this.promptIdle);
    dest.writeString(this.promptCompatibilityMode);
    dest.writeString(this.captureTip);
    dest.writeString(this.promptDefault);
    dest.writeString(this.captureTitle);
    dest.writeString(this.reviewTitle);
    dest.writeString(this.reviewPrompt);
    dest.writeString(this.reviewTip);
    dest.writeString(this.reviewConfirmButton);
    dest.writeString(this.reviewRetakeButton);
    dest.writeString(this.capturingProgressColor);
    dest.writeString(this.capturedProgressColor);
    dest.writeString(this.overlayColor);
    dest.writeInt(this.overlayAlpha);
    dest.writeInt(this.overlayThickness);
    // Written as strings rather than bytes and read back with a case-insensitive match on TRUE.
    dest.writeString(this.isOverlayDotted() ? "TRUE" : "FALSE");
    dest.writeString(this.isCaptureFullScreen() ? "TRUE" : "FALSE");
    dest.writeString(this.promptStyle);
    dest.writeString(this.tipStyle);
    dest.writeString(this.reviewPromptStyle);
    dest.writeString(this.reviewTipStyle);
    dest.writeString(this.reviewConfirmButtonColorStateList);
    dest.writeString(this.reviewConfirmButtonStyle);
    dest.writeString(this.reviewRetakeButtonColorStateList);
    dest.writeString(this.reviewRetakeButtonStyle);
    dest.writeString(this.titleStyle);
    // Width and height close the parcel; a newly added field belongs at the same spot in both
    // methods.
    dest.writeInt(this.overlayWidth);
    dest.writeInt(this.overlayHeight);
  }

  /**
   * Parcelled by ordinal, so the order of the constants is part of the parcel format.
   */
  public enum CameraFace {
    FRONT,
    BACK
  }

  /**
   * Wraps a single config created with the defaults. Each setter writes straight into it and
   * returns the builder, so calls can be chained in any order.
   */
  public static final class Builder {

    private final String defaultTitle = "Selfie Capture", defaultPreviewTitle = "Preview";
    private final SIDSelfieCaptureConfig config;

    public Builder() {
      this.config = new SIDSelfieCaptureConfig();
    }

    /**
     * Returns the same instance every time, not a copy. Setter calls made after build therefore
     * still change a config that has already been handed out, and two build calls return one
     * shared object.
     */
    public SIDSelfieCaptureConfig build() {
      return this.config;
    }

    /**
     * Accepts null; writeToParcel keeps it as null by writing -1.
     */
    public SIDSelfieCaptureConfig.Builder setCameraFace(SIDSelfieCaptureConfig.CameraFace cameraFace) {
      this.config.cameraFace = cameraFace;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setCaptureFullScreen(boolean captureFullscreen) {
      this.config.captureFullScreen = captureFullscreen;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setCaptureTip(String captureTip) {
      this.config.captureTip = captureTip;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setCaptureTitle(String captureTitle) {
      this.config.captureTitle = captureTitle;
      return this;
    }

    /**
     * Colour strings are stored exactly as given, with no parsing or checking in this class.
     */
    public SIDSelfieCaptureConfig.Builder setCapturedProgressColor(String capturedProgressColor) {
      this.config.capturedProgressColor = capturedProgressColor;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setCapturingProgressColor(String capturingProgressColor) {
      this.config.capturingProgressColor = capturingProgressColor;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setFlashScreen(boolean flashScreen) {
      this.config.flashScreen = flashScreen;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setManualCapture(boolean manualCapture) {
      this.config.manualCapture = manualCapture;
      return this;
    }

    /**
     * Stored without a range check; the default is 255.
     */
    public SIDSelfieCaptureConfig.Builder setOverlayAlpha(int alpha) {
      this.config.overlayAlpha = alpha;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setOverlayColor(String captureOverlayColor) {
      this.config.overlayColor = captureOverlayColor;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setOverlayDotted(boolean dotted) {
      this.config.overlayDotted = dotted;
      return this;
    }

    /**
     * In dp, like the width; the capture screen converts both to pixels when it sizes the oval.
     */
    public SIDSelfieCaptureConfig.Builder setOverlayHeight(int overlayHeight) {
      this.config.overlayHeight = overlayHeight;
      return this;
    }

    /**
     * Thickness of the progress stroke around the oval, also in dp; the default is 16.
     */
    public SIDSelfieCaptureConfig.Builder setOverlayThickness(int overlayThickness) {
      this.config.overlayThickness = overlayThickness;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setOverlayWidth(int overlayWidth) {
      this.config.overlayWidth = overlayWidth;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptBlurry(String promptBlurry) {
      this.config.promptBlurry = promptBlurry;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptCapturing(String promptCapturing) {
      this.config.promptCapturing = promptCapturing;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptCompatibilityMode(String promptCompatibilityMode) {
      this.config.promptCompatibilityMode = promptCompatibilityMode;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptDefault(String promptDefault) {
      this.config.promptDefault = promptDefault;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptDoSmile(String promptDoSmile) {
      this.config.promptDoSmile = promptDoSmile;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptFaceNotFound(String promptFaceNotFound) {
      this.config.promptFaceNotFound = promptFaceNotFound;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptFaceTooClose(String promptFaceTooClose) {
      this.config.promptFaceTooClose = promptFaceTooClose;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptIdle(String promptIdle) {
      this.config.promptIdle = promptIdle;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptMoveCloser(String promptMoveCloser) {
      this.config.promptMoveCloser = promptMoveCloser;
      return this;
    }

    /**
     * An empty string leaves the prompt unstyled, because the capture screen skips empty styles.
     */
    public SIDSelfieCaptureConfig.Builder setPromptStyle(String style) {
      this.config.promptStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setPromptTooDark(String promptTooDark) {
      this.config.promptTooDark = promptTooDark;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewConfirmButton(String reviewConfirmButton) {
      this.config.reviewConfirmButton = reviewConfirmButton;
      return this;
    }

    /**
     * Writes reviewConfirmButtonColorStateList, which is read back through
     * getReviewConfirmButtonColorStateList.
     */
    public SIDSelfieCaptureConfig.Builder setReviewConfirmButtonColor(String color) {
      this.config.reviewConfirmButtonColorStateList = color;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewConfirmButtonStyle(String style) {
      this.config.reviewConfirmButtonStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewPrompt(String reviewPrompt) {
      this.config.reviewPrompt = reviewPrompt;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewPromptStyle(String style) {
      this.config.reviewPromptStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewRetakeButton(String reviewRetakeButton) {
      this.config.reviewRetakeButton = reviewRetakeButton;
      return this;
    }

    /**
     * Writes reviewRetakeButtonColorStateList, which is read back through
     * getReviewRetakeButtonColorStateList.
     */
    public SIDSelfieCaptureConfig.Builder setReviewRetakeButtonColor(String color) {
      this.config.reviewRetakeButtonColorStateList = color;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewRetakeButtonStyle(String style) {
      this.config.reviewRetakeButtonStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewTip(String reviewTip) {
      this.config.reviewTip = reviewTip;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewTipStyle(String style) {
      this.config.reviewTipStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setReviewTitle(String reviewTitle) {
      this.config.reviewTitle = reviewTitle;
      return this;
    }

    /**
     * An empty string leaves the tip unstyled, the same rule as for the prompt style.
     */
    public SIDSelfieCaptureConfig.Builder setTipStyle(String style) {
      this.config.tipStyle = style;
      return this;
    }

    public SIDSelfieCaptureConfig.Builder setTitleStyle(String style) {
      this.config.titleStyle = style;
      return this;
    }
  }
}
