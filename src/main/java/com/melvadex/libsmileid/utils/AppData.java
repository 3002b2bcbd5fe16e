/*
 * Stores SDK and user state as key/value pairs in one private SharedPreferences file named after
 * the app package, shared through a lazily created singleton. Plain values go through small typed
 * get and set helpers. Tag sets are read as copies, changed and written back whole, and config
 * lists and queue configs are stored as Gson JSON strings. Per-tag values use keys built from a
 * template or from a suffix with the tag. Reference IDs combine stored device and client IDs with
 * the current tag, and setting a tag both marks it current and adds it to the tag list.
 */
package com.melvadex.libsmileid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvadex.java.network.SIDResponse;
import com.melvadex.libsmileid.core.SIDConfig;
import com.melvadex.libsmileid.core.SIDConfigCache;
import com.melvadex.libsmileid.core.SIFileManager;
import com.melvadex.libsmileid.model.SIDNetData;
import com.melvadex.libsmileid.net.model.JsonResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class to keep user data
 */
public class AppData {

    public static final String KEY_SDK_ENV = "KEY_SDK_ENV";

    /* Smile Client Id  */
    private static final String KEY_SMILE_CLIENT_ID = "smile_client_id";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AppData instance;
    private final SharedPreferences sharedPreferences;

    /**
     * Values stored under KEY_CURRENT_JOB_TYPE; getCurrentJobType returns JOB_TYPE_AUTH when none
     * is stored.
     */
    public static final int JOB_TYPE_AUTH = 0;
    public static final int JOB_TYPE_ENROLL = 1;

    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_CLIENT_ID = "key_client_id";
    private static final String KEY_REF_ID = "key_ref_id";
    private static final String KEY_USER_TAG = "com.melvadex.libsmileid.utils.KEY_USER_TAG";
    private static final String KEY_USED_CONFIG_LIST = "com.melvadex.libsmileid.utils.KEY_USED_CONFIG_LIST";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_JOB_ID = "job_id";
    private static final String KEY_ID_TYPE = "id_type";
    /**
     * Templates with %s are filled with a tag through String.format, giving one key per tag, e.g.
     * id_present_abc for tag abc.
     */
    private static final String KEY_ENROLL_DATA = "id_present_%s";
    private static final String KEY_USER_PHONE = "userPhoneNumber";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_COUNTRY_NAME = "countryName";
    private static final String KEY_COUNTRY_CODE = "countryCode";

    private static final String KEY_USER_LOCATION = "userLocation";
    private static final String KEY_IS_OPT_LOGGED_IN = "isOptLoggedIn";
    private static final String KEY_IS_FB_LOGGED_IN = "isFbLoggedIn";
    private static final String KEY_FB_USER_ID = "fbUserId";
    private static final String KEY_FB_FIRST_NAME = "fbFirstName";
    private static final String KEY_FB_LAST_NAME = "fbLastName";
    private static final String KEY_FB_USER_EMAIL = "fbPhoneNo";
    private static final String KEY_FB_GENDER = "fbGender";
    /**
     * Used with an underscore and the tag appended, not through String.format.
     */
    public static final String KEY_CONSENT_DATA = "KEY_CONSENT_DATA";

    private static final String KEY_ID_TAKEN_TAG = "com.melvadex.libsmileid.utils.KEY_ID_TAKEN_%s";
    public static final String KEY_UPLOAD_COMPLETE_TAG = "com.melvadex.libsmileid.utils.KEY_UPLOAD_COMPLETE_TAG_%s";

    private static final String KEY_TAG_QUEUE = "com.melvadex.libsmileid.utils.KEY_TAG_QUEUE";
    public static final String KEY_TAG_LIST = "com.melvadex.libsmileid.utils.KEY_TAG_LIST";
    private static final String KEY_SI_PACKAGE_INFORMATION = "com.melvadex.libsmileid.utils.KEY_SI_PACKAGE_INFORMATION";

    private static final String KEY_CURRENT_JOB_TYPE = "com.melvadex.libsmileid.utils.KEY_CURRENT_JOB_TYPE";
    /**
     * Holds the raw JSON of a response per tag; setAuthSmileResponse writes it and
     * getAuthSmileResponse parses it back.
     */
    public static final String KEY_AUTH_SMILE_RESPONSE = "com.melvadex.libsmileid.utils.KEY_AUTH_SMILE_RESPONSE_TAG_%s";
    private static final String KEY_CURRENT_IDENTIFIER = "com.melvadex.libsmileid.utils.KEY_CURRENT_IDENTIFIER";
    private static final String KEY_LAST_USED_QUEUE_CONFIG = "com.melvadex.libsmileid.utils.KEY_LAST_USED_QUEUE_CONFIG";

    private AppData(Context context) {
        // The file name is the package name and MODE_PRIVATE keeps it to this app; only the
        // preferences object is kept, not the context.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Device ID is zero-padded to two digits and client ID to three, e.g. device 7, client 42 and
     * tag abc give D07_C042_Tabc. If either ID is not an integer, parseInt throws and defaultValue
     * is returned as given.
     */
    private String buildReferenceID(String deviceID, String clientID, String currentTag, String defaultValue) {
        try {
            return "D" + String.format("%02d", Integer.parseInt(deviceID)) + "_C" + String.format("%03d", Integer.parseInt(clientID)) + "_T" + currentTag;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Stored device and client IDs win over the arguments, which serve only as fallbacks. The
     * given tag is made current and added to the tag list before the ID is built; nothing is saved
     * as the reference ID here.
     */
    private String createReferenceId(String deviceID, String clientID, String currentTag, String defaultValue) {
        String storedDeviceID = getDeviceID(deviceID);
        String storedClientID = getClientID(clientID);
        setTag(currentTag);
        return buildReferenceID(storedDeviceID, storedClientID, currentTag, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return this.sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Only the first call's context is used to open the preferences; contexts passed later are
     * ignored.
     */
    public static AppData getInstance(Context context) {
        if (instance == null) {
            instance = new AppData(context);
        }
        return instance;
    }

    private int getInt(String key, int defaultValue) {
        return this.sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Any failure while parsing the stored JSON clears the stored list and returns an empty one,
     * so one corrupt value does not fail every later read.
     */
    private List<SIDConfigCache> getSavedConfigList() {
        List<SIDConfigCache> items = new ArrayList<>();
        try {
            final Gson gson = new Gson();
            String config = getString(KEY_USED_CONFIG_LIST, "");
            if (!TextUtils.isEmpty(config)) {
                // TypeToken carries the generic element type so Gson builds SIDConfigCache objects
                // rather than maps.
                items = gson.fromJson(config, new TypeToken<List<SIDConfigCache>>(){}.getType());
            }
        } catch (Exception exception) {
            setString(KEY_USED_CONFIG_LIST, "");
            items = new ArrayList<>();
        }
        return items;
    }

    private String getString(String key, String defaultValue) {
        return this.sharedPreferences.getString(key, defaultValue);
    }

    /**
     * A missing key is first written as an empty set, so contains() is true afterwards. The set
     * is a copy: the one SharedPreferences holds must not be changed, so a change is saved with
     * setStringSet.
     */
    private Set<String> getStringSet(String key) {
        if (!this.sharedPreferences.contains(key)) {
            setStringSet(key, new HashSet());
        }
        return new HashSet<>(this.sharedPreferences.getStringSet(key, new HashSet()));
    }

    private void remove(String key) {
        Editor edit = this.sharedPreferences.edit();
        edit.remove(key);
        edit.apply();
    }

    private void saveConfigList(List<SIDConfigCache> list) {
        setString(KEY_USED_CONFIG_LIST, new Gson().toJson(list));
    }

    private void setBoolean(String key, boolean value) {
        Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    private void setInt(String key, int value) {
        Editor edit = this.sharedPreferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    private void setString(String key, String value) {
        Editor edit = this.sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    private void setStringSet(String key, Set<String> set) {
        Editor edit = this.sharedPreferences.edit();
        edit.putStringSet(key, set);
        edit.apply();
    }

    /**
     * Unlike createReferenceId, a stored current tag takes precedence and currentTag is only the
     * fallback. E.g. with tag abc stored and no device or client ID stored, assignTag("xyz") keeps
     * abc, saves D10_C101_Tabc as the reference ID and adds abc to the tag list again.
     */
    private void setTag(String deviceID, String clientID, String currentTag, String defaultValue) {
        String storedDeviceID = getDeviceID(deviceID);
        String storedClientID = getClientID(clientID);
        String storedTag = getCurrentTag(currentTag);
        setRefID(buildReferenceID(storedDeviceID, storedClientID, storedTag, defaultValue));
        setTag(storedTag);
    }

    /**
     * Reads a copy of the queue, adds to it and writes the whole set back; queuing a tag that is
     * already queued leaves a single entry.
     */
    public void addToQueue(String tag) {
        Set<String> queue = getStringSet(KEY_TAG_QUEUE);
        queue.add(tag);
        setStringSet(KEY_TAG_QUEUE, queue);
    }

    public void assignTag() {
        assignTag("");
    }

    /**
     * 10 and 101 are only fallbacks for device and client IDs not yet stored, and D10_C101_T is
     * saved if either stored ID is not numeric. The concatenation turns a null tag into the text
     * null.
     */
    public void assignTag(String tag) {
        setTag("10",
                "101",
                "" + tag,
                "D10_C101_T");
    }

    /**
     * Removes the first saved config whose tag equals tag and returns it, or null if none matches
     * or tag is empty; the list is written back either way.
     */
    public SIDConfigCache clearConfigForTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        SIDConfigCache removed = null;
        List<SIDConfigCache> savedConfigList = getSavedConfigList();
        Iterator<SIDConfigCache> it = savedConfigList.iterator();
        while (true) {
            if (it.hasNext()) {
                SIDConfigCache candidate = it.next();
                if (!TextUtils.isEmpty(candidate.getTag()) && candidate.getTag().equals(tag)) {
                    // Breaking straight after the removal keeps the iterator from advancing over a
                    // changed list, which would throw ConcurrentModificationException.
                    savedConfigList.remove(candidate);
                    removed = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        saveConfigList(savedConfigList);
        return removed;
    }

    /**
     * The key is KEY_CONSENT_DATA, an underscore and the tag, the same one saveConsentData writes.
     */
    public void clearConsentData(String tag) {
        Editor edit = this.sharedPreferences.edit();
        edit.remove(KEY_CONSENT_DATA + "_" + tag);
        edit.apply();
    }

    public void clearJobResponse(String tag) {
        remove(String.format(KEY_AUTH_SMILE_RESPONSE, tag));
    }

    /**
     * Only the tag list is removed; the current tag and per-tag keys remain. A failure while
     * deleting the folder is printed and not passed on.
     */
    public void clearTags(Context context) {
        remove(KEY_TAG_LIST);
        try {
            new SIFileManager().deleteSIFolder(context);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the ID as the private overload does and also saves it as the reference ID. Unlike
     * assignTag, the given tag is used even when another tag is current.
     */
    public String createReferenceId(String tag) {
        String referenceId = createReferenceId(
                "10",
                "101",
                tag,
                "D10_C101_T");
        setRefID(referenceId);
        return referenceId;
    }

    /**
     * The stored raw JSON is wrapped as a successful 200 response and parsed by filling response.
     * With nothing stored, the payload is null. Any exception during parsing returns null.
     */
    public <T extends JsonResponse> T getAuthSmileResponse(T response, String tag) {
        try {
            String json = getString(String.format(KEY_AUTH_SMILE_RESPONSE, tag), null);
            // With UploadDataResponse, a missing entry yields null, because its fromSIDResponse
            // rejects an empty payload.
            return (T) response.fromSIDResponse(new SIDResponse(true, 200, json));
        } catch (Exception exception) {
            return null;
        }
    }

    public String getClientID(String defaultValue) {
        return getString(KEY_CLIENT_ID, defaultValue);
    }

    /**
     * Reverses the List.toString form from saveConsentData: brackets and every space are stripped,
     * then the text is split on commas, so "[read, share]" becomes [read, share]. Spaces inside an
     * item are lost, and an item containing a comma becomes two.
     */
    public ArrayList<String> getConsentData(String tag){
        String savedData = sharedPreferences.getString(KEY_CONSENT_DATA + "_" + tag, "");
        savedData = savedData.replaceAll("\\[","").replaceAll("]","").replaceAll(" ","");
        return new ArrayList<>(Arrays.asList(savedData.split(",")));
    }

    /**
     * The tag itself is the key, with no prefix or suffix.
     */
    public boolean getConsentTagStatus(String tag) {
        return getBoolean(tag, false);
    }

    public String getCountryCode(String defaultValue) {
        return getString(KEY_COUNTRY_CODE, defaultValue);
    }

    public String getCountryName(String defaultValue) {
        return getString(KEY_COUNTRY_NAME, defaultValue);
    }

    public String getCurrentDeviceID(String defaultValue) {
        return getString(KEY_CURRENT_IDENTIFIER, defaultValue);
    }

    public int getCurrentJobType() {
        return getInt(KEY_CURRENT_JOB_TYPE, JOB_TYPE_AUTH);
    }

    public String getCurrentTag(String defaultValue) {
        return getString(KEY_USER_TAG, defaultValue);
    }

    public String getDeviceID(String defaultValue) {
        return getString(KEY_DEVICE_ID, defaultValue);
    }

    public String getFBUserEmail(String defaultValue) {
        return getString(KEY_FB_USER_EMAIL, defaultValue);
    }

    public String getFBUserFirstName(String defaultValue) {
        return getString(KEY_FB_FIRST_NAME, defaultValue);
    }

    public String getFBUserGender(String defaultValue) {
        return getString(KEY_FB_GENDER, defaultValue);
    }

    public String getFBUserId(String defaultValue) {
        return getString(KEY_FB_USER_ID, defaultValue);
    }

    public String getFBUserLastName(String defaultValue) {
        return getString(KEY_FB_LAST_NAME, defaultValue);
    }

    public boolean getIsEnrollmentCompleted(boolean defaultValue) {
        return getBoolean("isEnrollmentCompleted", defaultValue);
    }

    public boolean getIsFBLoggedIn(boolean defaultValue) {
        return getBoolean(KEY_IS_FB_LOGGED_IN, defaultValue);
    }

    public boolean getIsIDPresent(boolean defaultValue) {
        return getBoolean(KEY_ENROLL_DATA, defaultValue);
    }

    public boolean getIsIDPresentForTag(String tag, boolean defaultValue) {
        return getBoolean(String.format(KEY_ENROLL_DATA, tag), defaultValue);
    }

    public boolean getIsOptLoggedIn(boolean defaultValue) {
        return getBoolean(KEY_IS_OPT_LOGGED_IN, defaultValue);
    }

    public boolean getIsVerifyProcess(boolean defaultValue) {
        return getBoolean("isVerified", defaultValue);
    }

    /**
     * With an empty tag the first saved config is returned; since setJobConfig appends, that is
     * the earliest one still kept. Otherwise it returns the first config with an equal, non-empty
     * tag, or null.
     */
    public SIDConfigCache getJobConfig(String tag) {
        List<SIDConfigCache> savedConfigList = getSavedConfigList();
        if (TextUtils.isEmpty(tag)) {
            return !savedConfigList.isEmpty() ? savedConfigList.get(0) : null;
        } else {
            for (SIDConfigCache config : savedConfigList) {
                if (!TextUtils.isEmpty(config.getTag()) && config.getTag().equals(tag)) {
                    return config;
                }
            }
            return null;
        }
    }

    public String getJobId(String defaultValue) {
        return getString(KEY_JOB_ID, defaultValue);
    }

    /**
     * The key is job_id, an underscore and the tag, e.g. job_id_abc.
     */
    public String getJobIdForTag(String tag, String defaultValue) {
        return getString(String.format(KEY_JOB_ID + "_%s", tag), defaultValue);
    }

    /**
     * Null when nothing is stored; otherwise the Gson JSON written by setQueueConfig is parsed
     * back.
     */
    public SIDConfig getQueueConfig() {
        String json = getString(KEY_LAST_USED_QUEUE_CONFIG, "");
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, SIDConfig.class);
    }

    public Set<String> getQueueContent() {
        return getStringSet(KEY_TAG_QUEUE);
    }

    public String getRefID(String defaultValue) {
        return getString(KEY_REF_ID, defaultValue);
    }

    /**
     * An empty value means TEST. Otherwise the stored text must match a constant name, or valueOf
     * throws IllegalArgumentException.
     */
    public SIDNetData.Environment getSDKEnvir() {
        String environment = getString(KEY_SDK_ENV, "");
        return environment.isEmpty() ? SIDNetData.Environment.TEST : SIDNetData.Environment.valueOf(environment);
    }

    public String getSelectedIdType(String defaultValue) {
        return getString(KEY_ID_TYPE, defaultValue);
    }

    public String getSmileClientId(String defaultValue) {
        return getString(KEY_SMILE_CLIENT_ID, defaultValue);
    }

    public Set<String> getTags() {
        return getStringSet(KEY_TAG_LIST);
    }

    public String getUserCountryLocation(String defaultValue) {
        return getString(KEY_USER_LOCATION, defaultValue);
    }

    public String getUserIdForTag(String tag, String defaultValue) {
        return getString(KEY_USER_ID + "_" + tag, defaultValue);
    }

    public String getUserName(String defaultValue) {
        return getString(KEY_USER_NAME, defaultValue);
    }

    public String getUserPhoneNumber(String defaultValue) {
        return getString(KEY_USER_PHONE, defaultValue);
    }

    public boolean isIdTakenForTag(String tag) {
        return getBoolean(String.format(KEY_ID_TAKEN_TAG, tag), false);
    }

    public boolean isUploadTagComplete(String tag) {
        return getBoolean(String.format(KEY_UPLOAD_COMPLETE_TAG, tag), false);
    }

    /**
     * Drops the current tag from the tag list, then clears the current tag; with no current tag
     * set, an empty string is removed from the list instead.
     */
    public void removeCurrentTag() {
        Set<String> tags = getStringSet(KEY_TAG_LIST);
        tags.remove(getCurrentTag(""));
        setStringSet(KEY_TAG_LIST, tags);
        remove(KEY_USER_TAG);
    }

    /**
     * Removing a tag that is not queued still writes the unchanged set back.
     */
    public void removeFromQueue(String tag) {
        Set<String> queue = getStringSet(KEY_TAG_QUEUE);
        queue.remove(tag);
        setStringSet(KEY_TAG_QUEUE, queue);
    }

    public void removeLastEnrolledJobId() {
        remove("last_enroll_job_id");
    }

    /**
     * Returns whether the tag was in the list; the set is written back even when unchanged.
     */
    public boolean removeTag(String tag) {
        Set<String> tags = getStringSet(KEY_TAG_LIST);
        boolean removed = tags.remove(tag);
        setStringSet(KEY_TAG_LIST, tags);
        return removed;
    }

    /**
     * Removes only the plain user_id key; per-tag keys written by setUserIdForTag stay.
     */
    public void removeUserId() {
        remove(KEY_USER_ID);
    }

    /**
     * An empty list is not saved, so any earlier consent for the tag is kept. The list is stored
     * in its toString form, which getConsentData parses back.
     */
    public void saveConsentData(String tag, ArrayList<String> list){
        if (list.isEmpty()) {
            return;
        }
        Editor edit = sharedPreferences.edit();
        edit.putString(KEY_CONSENT_DATA + "_" + tag, list.toString());
        edit.apply();
    }

    /**
     * Sets authorization response, or removes it when the response is null
     */
    public void setAuthSmileResponse(String tag, JsonResponse response) {
        if (response != null) {
            setString(String.format(KEY_AUTH_SMILE_RESPONSE, tag), response.getRawJsonString());
        } else {
            remove(String.format(KEY_AUTH_SMILE_RESPONSE, tag));
        }
    }

    public void setClientID(String value) {
        setString(KEY_CLIENT_ID, value);
    }

    public void setConsentTagStatus(String tag, boolean status) {
        setBoolean(tag, status);
    }

    public void setCountryCode(String value) {
        setString(KEY_COUNTRY_CODE, value);
    }

    public void setCountryName(String value) {
        setString(KEY_COUNTRY_NAME, value);
    }

    public void setCurrentDeviceID(String value) {
        setString(KEY_CURRENT_IDENTIFIER, value);
    }

    public void setCurrentJobType(int jobType) {
        setInt(KEY_CURRENT_JOB_TYPE, jobType);
    }

    public void setDeviceID(String value) {
        setString(KEY_DEVICE_ID, value);
    }

    public void setFBUserEmail(String value) {
        setString(KEY_FB_USER_EMAIL, value);
    }

    public void setFBUserFirstName(String value) {
        setString(KEY_FB_FIRST_NAME, value);
    }

    public void setFBUserGender(String value) {
        setString(KEY_FB_GENDER, value);
    }

    public void setFBUserId(String value) {
        setString(KEY_FB_USER_ID, value);
    }

    public void setFBUserLastName(String value) {
        setString(KEY_FB_LAST_NAME, value);
    }

    public void setIdTakenForTag(String tag, boolean taken) {
        setBoolean(String.format(KEY_ID_TAKEN_TAG, tag), taken);
    }

    public void setIsEnrollmentCompleted(boolean value) {
        setBoolean("isEnrollmentCompleted", value);
    }

    public void setIsFBLoggedIn(boolean value) {
        setBoolean(KEY_IS_FB_LOGGED_IN, value);
    }

    public void setIsIDPresent(boolean value) {
        setBoolean(KEY_ENROLL_DATA, value);
    }

    public void setIsIDPresentForTag(String tag, boolean value) {
        setBoolean(String.format(KEY_ENROLL_DATA, tag), value);
    }

    public void setIsOptLoggedIn(boolean value) {
        setBoolean(KEY_IS_OPT_LOGGED_IN, value);
    }

    public void setIsVerifyProcess(boolean value) {
        setBoolean("isVerified", value);
    }

    /**
     * A null config is ignored. Saved entries found with a tag equal to the tag argument are
     * removed and config is appended, so it ends up last in the list; the match uses the argument,
     * not config's own tag.
     */
    public void setJobConfig(String tag, SIDConfigCache config) {
        if (config == null) {
            return;
        }
        List<SIDConfigCache> savedConfigList = getSavedConfigList();
        for (int i = 0; i < savedConfigList.size(); i++) {
            if (!TextUtils.isEmpty(savedConfigList.get(i).getTag()) && savedConfigList.get(i).getTag().equals(tag)) {
                savedConfigList.remove(savedConfigList.get(i));
            }
        }
        savedConfigList.add(config);
        saveConfigList(savedConfigList);
    }

    public void setJobId(String jobId) {
        setString(KEY_JOB_ID, jobId);
    }

    public void setJobIdForTag(String tag, String jobId) {
        setString(String.format(KEY_JOB_ID + "_%s", tag), jobId);
    }

    public void setPackageInformation(String packageInformation) {
        setString(KEY_SI_PACKAGE_INFORMATION, packageInformation);
    }

    /**
     * A null config removes the stored one, so getQueueConfig then returns null.
     */
    public void setQueueConfig(SIDConfig config) {
        if (config != null) {
            setString(KEY_LAST_USED_QUEUE_CONFIG, new Gson().toJson(config));
        } else {
            remove(KEY_LAST_USED_QUEUE_CONFIG);
        }
    }

    public void setRefID(String value) {
        setString(KEY_REF_ID, value);
    }

    /**
     * Stores the enum's toString, which getSDKEnvir reads back with valueOf.
     */
    public void setSDKEnvir(SIDNetData.Environment environment) {
        setString(KEY_SDK_ENV, environment.toString());
    }

    public void setSelectedIdType(String value) {
        setString(KEY_ID_TYPE, value);
    }

    public void setSmileClientId (String value) {
        setString(KEY_SMILE_CLIENT_ID, value);
    }

    /**
     * Marks tag as current and adds it to the tag list; because the list is a set, a tag set twice
     * is kept once.
     */
    public void setTag(String tag) {
        setString(KEY_USER_TAG, tag);
        Set<String> tags = getStringSet(KEY_TAG_LIST);
        tags.add(tag);
        setStringSet(KEY_TAG_LIST, tags);
    }

    public void setUserCountryLocation(String value) {
        setString(KEY_USER_LOCATION, value);
    }

    public void setUserIdForTag(String tag, String userId) {
        setString(KEY_USER_ID + "_" + tag, userId);
    }

    public void setUserName(String value) {
        setString(KEY_USER_NAME, value);
    }

    public void setUserPhoneNumber(String value) {
        setString(KEY_USER_PHONE, value);
    }

    /**
     * Shares its key template with isUploadTagComplete.
     */
    public void uploadTagComplete(String tag, boolean complete) {
        setBoolean(String.format(KEY_UPLOAD_COMPLETE_TAG, tag), complete);
    }

    /**
     * Reads through getConsentData, so consent counts as given once saveConsentData has stored a
     * non-empty list for the tag.
     */
    public boolean wasConsentGiven(String tag) {
        ArrayList<String> consentData = getConsentData(tag);
        // Splitting an empty saved value yields a single empty entry
        return consentData != null && !consentData.isEmpty()
                && !(consentData.size() == 1 && consentData.get(0).isEmpty());
    }
}
