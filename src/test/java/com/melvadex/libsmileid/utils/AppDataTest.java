/*
 * Exercises the AppData singleton, whose state is kept in the shared preferences named after the
 * package. Each test resets the static instance by reflection, so getInstance builds a new object
 * that has to read its state back from storage. The tests cover round trips across instances,
 * queue writes reaching the preferences file, user IDs kept per tag, the default environment, job
 * config order and recovery from a corrupt list, consent, and deletion of captured files.
 */
package com.melvadex.libsmileid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melvadex.libsmileid.core.SIDConfigCache;
import com.melvadex.libsmileid.model.SIDNetData;
import com.melvadex.libsmileid.net.model.uploadData.UploadDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so the singleton is dropped with it.
        Field instance = AppData.class.getDeclaredField("instance");
        // The field is private, so access must be forced before null is written into the static
        // field.
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedStateReadsBackAcrossInstances() throws Exception {
        AppData appData = AppData.getInstance(context);
        String refId = appData.createReferenceId("tag1");
        appData.addToQueue("tag1");
        appData.setJobConfig("tag1", new SIDConfigCache("tag1"));
        appData.saveConsentData("tag1", new ArrayList<>(Arrays.asList("personal_details", "contact_information")));
        appData.setSDKEnvir(SIDNetData.Environment.PROD);
        UploadDataResponse answer = new UploadDataResponse().fromSIDResponse(
                new com.melvadex.java.network.SIDResponse(true, 200, "{\"ref_id\":\"r9\",\"code\":2302}"));
        appData.setAuthSmileResponse("tag1", answer);

        // Calling setUp again drops the singleton partway through the test, so every assertion
        // below must be met from stored data, not from the first instance's fields.
        setUp();
        AppData again = AppData.getInstance(context);
        // The reference ID is expected to be D10_C101_T followed by the tag;
        // clearTagsDeletesCapturedFiles builds its folder name the same way.
        assertEquals("D10_C101_Ttag1", refId);
        // getRefID and getCurrentTag are given null here and are still expected to return the
        // values for tag1, the only tag created.
        assertEquals(refId, again.getRefID(null));
        assertEquals("tag1", again.getCurrentTag(null));
        assertTrue(again.getQueueContent().contains("tag1"));
        assertEquals("tag1", again.getJobConfig("tag1").getTag());
        assertEquals(Arrays.asList("personal_details", "contact_information"), again.getConsentData("tag1"));
        assertTrue(again.wasConsentGiven("tag1"));
        assertEquals(SIDNetData.Environment.PROD, again.getSDKEnvir());
        // An empty UploadDataResponse is passed in, and the ref_id and code of the answer stored
        // earlier must come back in the result.
        UploadDataResponse stored = again.getAuthSmileResponse(new UploadDataResponse(), "tag1");
        assertEquals("r9", stored.getRefId());
        assertEquals(2302, stored.getCode());
    }

    @Test
    public void queueChangesReachTheFileAndUserIdsAreKeptByTag() throws Exception {
        AppData appData = AppData.getInstance(context);
        appData.setUserIdForTag("a", "user-a");
        appData.setUserIdForTag("b", "user-b");
        assertEquals("user-a", appData.getUserIdForTag("a", null));
        assertEquals("user-b", appData.getUserIdForTag("b", null));

        appData.addToQueue("first");
        // Waiting on QueuedWork lets any write queued with apply reach the XML file before the
        // next change and before the file is read below.
        QueuedWork.waitToFinish();
        appData.addToQueue("second");
        QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(
                context.getSharedPreferencesPath(context.getPackageName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("<string>second</string>"));
    }

    @Test
    public void environmentIsTestUntilOneIsStored() {
        AppData appData = AppData.getInstance(context);
        assertEquals(SIDNetData.Environment.TEST, appData.getSDKEnvir());
        appData.setSDKEnvir(SIDNetData.Environment.PROD);
        assertEquals(SIDNetData.Environment.PROD, appData.getSDKEnvir());
    }

    @Test
    public void jobConfigIsReplacedByTagAndUnreadableListIsErased() {
        AppData appData = AppData.getInstance(context);
        appData.setJobConfig("a", new SIDConfigCache("a"));
        appData.setJobConfig("b", new SIDConfigCache("b"));
        appData.setJobConfig("a", new SIDConfigCache("a"));
        // "a" was saved again, so it moved behind "b" and the oldest is now "b"
        assertEquals("b", appData.getJobConfig("").getTag());
        // clearConfigForTag returns the config it removed.
        assertEquals("b", appData.clearConfigForTag("b").getTag());
        assertNull(appData.getJobConfig("b"));

        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("com.melvadex.libsmileid.utils.KEY_USED_CONFIG_LIST", "not a list").commit();
        // Reading a list that cannot be parsed gives null and also resets the stored list to an
        // empty string, as the next assertion checks.
        assertNull(appData.getJobConfig("a"));
        assertEquals("", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("com.melvadex.libsmileid.utils.KEY_USED_CONFIG_LIST", null));
    }

    @Test
    public void consentOnNothingAndAfterClearing() {
        AppData appData = AppData.getInstance(context);
        assertFalse(appData.wasConsentGiven("none"));
        appData.saveConsentData("t", new ArrayList<>(Arrays.asList("document_information")));
        // Consent still counts after an empty list is saved, so it is expected to depend on an
        // entry being saved, not on the list having items.
        appData.saveConsentData("t", new ArrayList<>());
        assertTrue(appData.wasConsentGiven("t"));
        appData.clearConsentData("t");
        assertFalse(appData.wasConsentGiven("t"));
    }

    @Test
    public void clearTagsDeletesCapturedFiles() throws Exception {
        AppData appData = AppData.getInstance(context);
        appData.setTag("t");
        File captured = new File(context.getFilesDir(), "SID/D10_C101_Tt/image.jpg");
        captured.getParentFile().mkdirs();
        assertTrue(captured.createNewFile());
        appData.clearTags(context);
        // The whole SID folder is expected to be gone, not only the tag's subfolder.
        assertFalse(captured.getParentFile().getParentFile().exists());
        assertTrue(appData.getTags().isEmpty());
    }
}
