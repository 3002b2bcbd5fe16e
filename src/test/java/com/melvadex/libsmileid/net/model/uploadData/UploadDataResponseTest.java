/*
 * Checks that UploadDataResponse.fromSIDResponse maps a SIDResponse's JSON body onto its getters,
 * and that it gives null when there is no body or no response at all.
 */
package com.melvadex.libsmileid.net.model.uploadData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvadex.java.network.SIDResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadDataResponseTest {

    @Test
    public void readsFieldsFromPayload() throws Exception {
        String payload = "{\"upload_url\":\"http://localhost/up/1\",\"smile_job_id\":\"0001\","
                + "\"ref_id\":\"r1\",\"code\":2202}";
        UploadDataResponse response = new UploadDataResponse().fromSIDResponse(new SIDResponse(true, 200, payload));
        assertEquals("http://localhost/up/1", response.getUploadUrl());
        assertEquals("0001", response.getSmileJobId());
        assertEquals("r1", response.getRefId());
        assertEquals(2202, response.getCode());
        // A payload with no error key is expected to read back as an empty string, not null.
        assertEquals("", response.getError());
        // The raw string must come back exactly as received.
        assertEquals(payload, response.getRawJsonString());
    }

    @Test
    public void emptyOrNullPayloadGivesNull() throws Exception {
        assertNull(new UploadDataResponse().fromSIDResponse(new SIDResponse(true, 200, null)));
        // An empty body gives null just as a null body does, and a null response gives null rather
        // than throwing.
        assertNull(new UploadDataResponse().fromSIDResponse(new SIDResponse(false, -1, "")));
        assertNull(new UploadDataResponse().fromSIDResponse(null));
    }
}
