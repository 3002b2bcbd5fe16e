/*
 * Base for the capture screens, which share one set of state across the flow. On creation it reads
 * the selfie config, ID config, tag and capture type from the launching Intent into protected
 * fields, and navigate() writes the same four extras into every Intent it starts. Subclasses
 * supply the view and the result hooks. The base adds a styled toolbar title, full-screen flags, a
 * permission check and handling for the up button. waitingForResult is set by every navigate()
 * call and cleared in onActivityResult().
 */
package com.lanrenix.smileidui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melvadex.libsmileid.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

abstract class BaseSIDActivity extends AppCompatActivity {

    /**
     * Request code meant to go with PERMISSIONS; it only needs to differ from the other request
     * codes this activity uses.
     */
    protected static final int REQUEST_PERMISSIONS = 111;

    /**
     * Permissions the capture screens need, in a form that can be passed straight to
     * permissionGranted(PERMISSIONS).
     */
    protected String[] PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    protected CaptureType captureType;
    protected String currentTag;
    /**
     * Set to true by every navigate() call, including calls that do not ask for a result, and
     * reset only in onActivityResult().
     */
    protected boolean waitingForResult;
    protected SIDSelfieCaptureConfig sidSelfieCaptureConfig;
    protected SIDIDCaptureConfig sidIdCaptureConfig;

    protected abstract View initView();

    protected abstract void setResultOkay();

    protected abstract void cancelledResult(int resultCode);

    /**
     * We get all information sent from the bootstrapping activity
     * and deserialize into objects that can be shared across app
     */
    protected void getMainPayload() {
        // These keys match the ones navigate() and SIDCaptureManager.start() write, so a screen
        // started by either sees the same state. An absent extra leaves its field null.
        sidSelfieCaptureConfig = getIntent().getParcelableExtra("com.lanrenix.smileidui.SELFIE_CONFIG");
        sidIdCaptureConfig = getIntent().getParcelableExtra("com.lanrenix.smileidui.ID_CONFIG");
        currentTag = getIntent().getStringExtra("com.lanrenix.smileidui.CURRENT_TAG");
        // A cast is needed because getSerializableExtra returns Serializable; the CaptureType
        // value travels as a Serializable extra.
        captureType = (CaptureType) getIntent().getSerializableExtra("com.lanrenix.smileidui.CAPTURE_TYPE");
    }

    /**
     * Adds a TextView title to the R.id.tlHeader toolbar and returns that toolbar. It expects
     * getMainPayload() to have set sidSelfieCaptureConfig, whose title style customises the text.
     */
    protected Toolbar getToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.tlHeader);
        final TypedValue tv = new TypedValue();
        String style = sidSelfieCaptureConfig.getTitleStyle();

        // When the theme defines an action bar height, that height becomes the minimum height;
        // complexToDimensionPixelSize turns the dimension into pixels for this display.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbar.setMinimumHeight(TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()));
        }

        TextView tvTitle = new TextView(this);
        tvTitle.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTitle.setText(title);
        // The defaults are black text at 18sp; setStyle below can replace the size, colour and
        // font.
        tvTitle.setTextColor(getResources().getColor(android.R.color.black));

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // A null or empty style keeps the defaults; any other value goes to setStyle, which
        // swallows parse errors.
        if (style != null) {
            if (!style.isEmpty()) {
                setStyle(tvTitle, style);
            }
        }

        toolbar.addView(tvTitle);

        return toolbar;
    }

    /**
     * Starts cls without expecting a result; -1 is passed as the request code but is not used,
     * because forResult is false.
     */
    protected void navigate(Class cls) {
        navigate(cls, false, -1);
    }

    protected void navigate(Class cls, boolean forResult, int requestCode) {
        navigate(cls, forResult, requestCode, null);
    }

    /**
     * Copies the four shared extras, then each bundle entry whose value is a String, Integer,
     * Boolean, Parcelable or Serializable, tested in that order, so the typed putExtra overload
     * wins over the Serializable one. A value of any other type, or a null value, is dropped.
     */
    protected void navigate(Class cls, boolean forResult, int requestCode, Bundle bundle) {
        waitingForResult = true;

        Intent intent = new Intent(this, cls);
        intent.putExtra("com.lanrenix.smileidui.CURRENT_TAG", currentTag);
        intent.putExtra("com.lanrenix.smileidui.SELFIE_CONFIG", sidSelfieCaptureConfig);
        intent.putExtra("com.lanrenix.smileidui.ID_CONFIG", sidIdCaptureConfig);
        intent.putExtra("com.lanrenix.smileidui.CAPTURE_TYPE", captureType);

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String) {
                    intent.putExtra(key, bundle.getString(key));
                } else if (bundle.get(key) instanceof Integer) {
                    intent.putExtra(key, bundle.getInt(key));
                } else if (bundle.get(key) instanceof Boolean) {
                    intent.putExtra(key, bundle.getBoolean(key));
                } else if (bundle.get(key) instanceof Parcelable) {
                    intent.putExtra(key, (Parcelable) bundle.getParcelable(key));
                } else if (bundle.get(key) instanceof Serializable) {
                    intent.putExtra(key, (Serializable) bundle.getSerializable(key));
                }
            }
        }

        if (forResult) startActivityForResult(intent, requestCode);
        else startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the fields are filled before a subclass's code that
        // follows its own super.onCreate call.
        getMainPayload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        waitingForResult = false;
    }

    /**
     * Lets content draw behind the status and navigation bars and hides the status bar;
     * LAYOUT_STABLE keeps the insets steady as the bars appear and disappear.
     */
    protected void setFullScreen() {
        // make full screen
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /*
     * method to check if permissions are given, extends to any number of permissions
     * required, just pass them in, it will check whether they have been granted, and if any are not
     * granted, the method ceases execution, otherwise returns and indicates success
     * */
    protected boolean permissionGranted(String... permissions) {
        // Runtime permissions start at API 23 (M), so older devices return true. A null or empty
        // array also returns true. The loop stops at the first permission that is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setToolBar reports android.R.id.home, and here it behaves like
        // the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void setToolBar(Toolbar toolBar) {
        setSupportActionBar(toolBar);
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // The ActionBar's own title is hidden because getToolBar adds a custom TextView title.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Parses style as a JSON object and applies text_size (in dp, converted to px), text_color,
     * font_name and font_style. Any exception silently skips the remaining steps and keeps what
     * was already applied. text_color is a comma-separated list: with entries A,B,C, the enabled
     * state gets A, pressed gets B and disabled gets C. A single entry colours all three states.
     */
    protected void setStyle(TextView tvTitle, String style) {
        try {
            JSONObject styleObject = new JSONObject(style);
            JsonUtils jsonUtils = new JsonUtils();
            Typeface typeFace = null;

            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpToPx(this, jsonUtils.getInt(styleObject, "text_size")));
            String textColor = jsonUtils.getString(styleObject, "text_color");
            String[] textColors = textColor.split(",");
            int tcNormalColor = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(textColors[0]);

            //set array of colors for enabled, pressed and disabled attributes for text
            int[] colorsForStateSet = new int[]{
                    tcNormalColor,
                    tcNormalColor,
                    tcNormalColor
            };

            // A missing second or third entry throws an index exception, which is caught here so
            // those states keep the first colour.
            try {
                colorsForStateSet[1] = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(textColors[1]);
                colorsForStateSet[2] = com.melvadex.libsmileid.utils.Utils.getColorFromHexString(textColors[2]);
            } catch (Exception e) {
                //ignore
            }

            //enabled
            //pressed
            //disabled
            int[][] states = new int[][]{
                    new int[]{
                            android.R.attr.state_enabled, // enabled
                            -android.R.attr.state_pressed // not pressed
                    },
                    new int[]{
                            android.R.attr.state_pressed,
                            android.R.attr.state_enabled
                    },
                    new int[]{-android.R.attr.state_enabled}
            };

            // ColorStateList uses the first state set that matches, and the rows pair by index
            // with colorsForStateSet: enabled and not pressed, pressed and enabled, then disabled.
            ColorStateList textColorStateList = new ColorStateList(
                    states, colorsForStateSet
            );

            tvTitle.setTextColor(textColorStateList);

            // Any failure while resolving the font by name in the package's font resources is
            // caught, and the title keeps its current typeface.
            if (styleObject.has("font_name")) {
                try {
                    typeFace = ResourcesCompat.getFont(this, getResources().getIdentifier(
                            jsonUtils.getString(styleObject, "font_name"),
                            "font",
                            getPackageName()));

                    tvTitle.setTypeface(typeFace);
                } catch (Exception e) {
                    //ignore
                }
            }

            //set font style
            int typeFaceStyle = Typeface.NORMAL;

            // Any value other than the three listed keeps Typeface.NORMAL.
            switch (jsonUtils.getString(styleObject, "font_style")) {
                case "bold": {
                    typeFaceStyle = Typeface.BOLD;
                    break;
                }
                case "italic": {
                    typeFaceStyle = Typeface.ITALIC;
                    break;
                }
                case "bold_italic": {
                    typeFaceStyle = Typeface.BOLD_ITALIC;
                    break;
                }
            }

            // When no font was loaded, typeFace is still null, and TextView.setTypeface then uses
            // the default family in the requested style.
            tvTitle.setTypeface(typeFace, typeFaceStyle);

        } catch (Exception e) {
            //ignore
        }
    }
}
