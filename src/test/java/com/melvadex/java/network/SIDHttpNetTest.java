/*
 * Runs SIDHttpNet against a local ServiceApiServer, loaded from its default data file, to check
 * services, auth signing, upload links, uploads with progress, job status, the consent steps and
 * the no-server case. Other tests swap in a bare HttpServer that only records paths and bodies and
 * can answer 503 first. These check retries, which keys a request body leaves out and which path
 * each verifyID form calls. Each test gets a fresh server, which tearDown stops.
 */
package com.melvadex.java.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.ServiceApiServer;

public class SIDHttpNetTest {
    private static final String PARTNER = "1001";
    private static final String TOKEN = "local-stand-in-token-1001";

    private ServiceApiServer server;
    private SIDHttpNet net;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl then gives the address the client
        // must use.
        server = new ServiceApiServer(0, ServiceApiServer.DEFAULT_DATA_FILE);
        server.start();
        net = new SIDHttpNet(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject json(SIDResponse response) throws Exception {
        // The cast to JSONObject fails with ClassCastException when the payload is a JSON array.
        return (JSONObject) new JSONParser().parse(response.getPayload());
    }

    private static String uploadRequest(String userId, String jobId) {
        // The IDs are pasted in without escaping, so they must not contain quotes; both partner
        // fields use PARTNER.
        return "{\"partner_id\":\"" + PARTNER + "\",\"smile_client_id\":\"" + PARTNER + "\",\"partner_params\":"
                + "{\"user_id\":\"" + userId + "\",\"job_id\":\"" + jobId + "\"},\"success\":true}";
    }

    @Test
    public void servicesListsTheDataFilesIdTypes() throws Exception {
        SIDResponse response = net.getServices();
        assertTrue(response.isSuccess());
        JSONArray ng = (JSONArray) ((JSONObject) json(response).get("id_types")).get("NG");
        // The NG list must include BVN, as the default data file holds it.
        assertTrue(ng.contains("BVN"));
    }

    @Test
    public void authChecksTokenAndSigns() throws Exception {
        // The thirteen-argument form must return a signature and a timestamp; the twelve-argument
        // form, here with a null user id, must succeed without a signature key.
        SIDResponse signed = net.doAuth(false, 5, "job-1", "user-1", PARTNER, TOKEN, "NG", "BVN",
                false, true, false, false, true);
        assertEquals(200, signed.getCode());
        assertNotNull(json(signed).get("signature"));
        assertNotNull(json(signed).get("timestamp"));

        SIDResponse plain = net.doAuth(true, 1, "job-1", null, PARTNER, TOKEN, "NG", "BVN",
                false, true, false, false);
        assertTrue(plain.isSuccess());
        assertFalse(json(plain).containsKey("signature"));
    }

    @Test
    public void uploadThenJobStatusInBothForms() throws Exception {
        SIDResponse link = net.getUploadLink(uploadRequest("u1", "j1"), 1, "selfie.zip", null,
                Collections.emptyMap(), false, "android", "1.0", true);
        assertTrue(link.isSuccess());
        String uploadUrl = (String) json(link).get("upload_url");

        // Before any upload the job reports job_complete false, so the later true must come from
        // the upload.
        SIDResponse before = net.checkJobStatus("sec", 1L, "u1", "j1", PARTNER);
        assertEquals(false, json(before).get("job_complete"));

        File zip = File.createTempFile("job", ".zip");
        // Builds a zip with one 5000-byte entry, whose name the job's files list must show after
        // the upload.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("SID_Preview_Full.jpg"));
            out.write(new byte[5000]);
            out.closeEntry();
        }
        List<long[]> progress = new ArrayList<>();
        // Records every progress callback; the last must report the whole file written out of the
        // whole file length.
        SIDResponse uploaded = net.upload(uploadUrl, zip, (written, length) -> progress.add(new long[] {written, length}));
        assertTrue(uploaded.getPayload(), uploaded.isSuccess());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(zip.length(), last[0]);
        assertEquals(zip.length(), last[1]);

        // The JSON-string form of checkJobStatus must agree with the argument form used above.
        JSONObject status = json(net.checkJobStatus(uploadRequest("u1", "j1")));
        assertEquals(true, status.get("job_complete"));
        assertTrue(((JSONArray) status.get("files")).contains("SID_Preview_Full.jpg"));
        Files.delete(zip.toPath());

        // a body whose length can't be read declares it unknown, not empty
        RequestBody unreadable = new RequestBody() {
            @Override public MediaType contentType() { return null; }
            @Override public long contentLength() throws IOException { throw new IOException("gone"); }
            @Override public void writeTo(BufferedSink sink) { }
        };
        assertEquals(-1, new UploadRequestBody(unreadable, null).contentLength());
    }

    @Test
    public void uploadOfJsonGoesAsZip() throws Exception {
        String uploadUrl = (String) json(net.getUploadLink(uploadRequest("u2", "j2"), 1, "info.zip", null,
                null, false, "android", "1.0", true)).get("upload_url");
        AtomicInteger calls = new AtomicInteger();
        // Uploads a JSON string under a zip name; afterwards the job must list
        // Utilities.INFO_JSON_FILE_NAME, and progress must have been reported at least once.
        SIDResponse uploaded = net.upload(uploadUrl, "{\"images\":[]}", "info.zip", (w, l) -> calls.incrementAndGet());
        assertTrue(uploaded.isSuccess());
        assertTrue(calls.get() > 0);
        JSONObject status = json(net.checkJobStatus("sec", 1L, "u2", "j2", PARTNER, false, false));
        assertTrue(((JSONArray) status.get("files")).contains(Utilities.INFO_JSON_FILE_NAME));
    }

    @Test
    public void consentStepsInOrder() throws Exception {
        // Only output printed during consentSelectMode is captured, and System.out is restored in
        // finally so that a failure leaves the test console intact.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        JSONObject auth = json(net.doAuth(false, 5, "j", "u", PARTNER, TOKEN, "NG", "BVN",
                false, true, false, false, true));
        String signature = (String) auth.get("signature");
        String timestamp = (String) auth.get("timestamp");

        // The signature and timestamp from doAuth feed every consent call, and init's session_id
        // feeds the two later calls.
        JSONObject init = json(net.consentInit(signature, timestamp, "NG", "BVN", "22222222222", PARTNER));
        String sessionId = (String) init.get("session_id");

        System.setOut(new java.io.PrintStream(console, true));
        try {
            assertTrue(net.consentSelectMode(signature, timestamp, "NG", "BVN", "22222222222", PARTNER,
                    sessionId, "sms").isSuccess());
        } finally {
            System.setOut(stdout);
        }
        // The OTP is read as the six digits after ": " in what the server printed while the mode
        // was chosen, and is then submitted with the same session.
        Matcher otp = Pattern.compile(": (\\d{6})").matcher(console.toString());
        assertTrue(otp.find());
        SIDResponse confirmed = net.consentSubmitOTP(signature, timestamp, "NG", "BVN", "22222222222", PARTNER,
                sessionId, "sms", otp.group(1));
        assertEquals(true, json(confirmed).get("success"));
    }

    @Test
    public void noServerGivesMinusOneWithMessage() {
        // With the server stopped, the client must not throw: it answers with code -1, no success
        // and a non-null payload.
        server.stop();
        SIDResponse response = net.getServices();
        assertFalse(response.isSuccess());
        assertEquals(-1, response.getCode());
        assertNotNull(response.getPayload());
    }

    /** A server that records each path and body and answers 503 to the first calls. */
    private static HttpServer recorder(List<String> paths, List<String> bodies, int failures) throws Exception {
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The body is recorded before the status is chosen, so bodies.size() counts this
            // request. With failures 2, requests 1 and 2 get 503 and the third gets 200. The
            // bodies list is the only counter, so it must be a real list.
            exchange.sendResponseHeaders(bodies.size() <= failures ? 503 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        recorder.start();
        return recorder;
    }

    @Test
    public void serverErrorIsTriedAgain() throws Exception {
        List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        HttpServer recorder = recorder(new ArrayList<>(), bodies, 2);
        try {
            // The server answers two 503s and then a 200, so a 200 code and three recorded
            // requests show the client retried twice within one getServices call.
            SIDResponse response = new SIDHttpNet("http://127.0.0.1:" + recorder.getAddress().getPort() + "/v1/").getServices();
            assertEquals(200, response.getCode());
            assertEquals(3, bodies.size());
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void requestBodiesLeaveOutWhatDoesNotApply() throws Exception {
        List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        HttpServer recorder = recorder(new ArrayList<>(), bodies, 0);
        try {
            SIDHttpNet recorded = new SIDHttpNet("http://127.0.0.1:" + recorder.getAddress().getPort() + "/v1/");
            // The empty session id, mode and otp must be left out of the body, while country
            // stays.
            recorded.consentSubmitOTP("s", "t", "NG", "BVN", "1", PARTNER, "", "", "");
            // The two calls differ only in the second argument: with 6, use_enrolled_image must be
            // sent as true; with 1, it must be absent.
            recorded.getUploadLink(uploadRequest("u", "j"), 6, "f.zip", "", null, true, "a", "1", true);
            recorded.getUploadLink(uploadRequest("u", "j"), 1, "f.zip", "", null, true, "a", "1", true);
            // Bodies are read by index, which holds because the calls run one after another.
            JSONObject consent = (JSONObject) new JSONParser().parse(bodies.get(0));
            assertFalse(consent.containsKey("session_id"));
            assertFalse(consent.containsKey("mode"));
            assertFalse(consent.containsKey("otp"));
            assertTrue(consent.containsKey("country"));
            assertEquals(true, ((JSONObject) new JSONParser().parse(bodies.get(1))).get("use_enrolled_image"));
            assertFalse(((JSONObject) new JSONParser().parse(bodies.get(2))).containsKey("use_enrolled_image"));
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void verifyIdInVersionOneAndTwo() throws Exception {
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        HttpServer recorder = recorder(paths, new ArrayList<>(), 0);
        try {
            SIDHttpNet recorded = new SIDHttpNet("http://127.0.0.1:" + recorder.getAddress().getPort() + "/v1/");
            String apiKey = "{\"partner_params\":{\"user_id\":\"u3\",\"job_id\":\"j3\"}}";
            // The form without the extra boolean must post to /v1/id_verification and the form
            // with true to /v2/verify, even though the base URL ends in /v1/, so the client
            // replaces the version part of the path.
            recorded.verifyID(apiKey, PARTNER, 5, "NG", "NIN", "1", null, null, "android", "1.0");
            recorded.verifyID(apiKey, PARTNER, 5, "NG", "NIN", "1", null, null, true, "android", "1.0");
            assertEquals(List.of("/v1/id_verification", "/v2/verify"), paths);
        } finally {
            recorder.stop(0);
        }
    }
}
