/*
 * Serves the client's endpoints from an HttpServer bound to loopback. Every request passes through
 * route, which checks the method and the exact path, with only /uploads/ matched as a prefix, and
 * then hands the raw body to the handler. Route replies 200, or 400 when the handler's answer has
 * success false, or the code carried by a Refused. Jobs, uploads and OTP sessions are kept only in
 * concurrent maps for the life of the object. In the expected flow, upload hands out a zero-padded
 * numbered smile_job_id and an upload link on this same server, a zip is then PUT to that link,
 * and after that job_status reports the job complete with its file names. Consent runs init, then
 * mode, which issues the OTP, then otp, which checks it and can be used once. Each of these three
 * calls must carry a signature computed as sign does.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN: a small local server for the identity service API that SIDHttpNet calls, which can't
 * be had here. It serves every endpoint the client uses under /v1/ (and /v2/verify), on
 * 127.0.0.1, working from what it is sent and from its data file (partners, ID numbers, BVN
 * holders). OTPs are written on its console in place of being sent.
 * Run: mvn -q compile exec:java -Dexec.mainClass=server.ServiceApiServer -Dexec.args="8080"
 */
public class ServiceApiServer {
    public static final String DEFAULT_DATA_FILE = "stubs/main/server/service-data.json";

    private final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong jobCounter = new AtomicLong();
    private final Map<String, JSONObject> jobsById = new ConcurrentHashMap<>();
    private final Map<String, List<String>> uploadsById = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    /** A request that the server refuses, with its HTTP code. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange, byte[] body) throws Refused, IOException;
    }

    public ServiceApiServer(int port, String dataFile) throws IOException, ParseException {
        try (FileReader reader = new FileReader(dataFile)) {
            data = (JSONObject) new JSONParser().parse(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("GET", "/v1/services", (exchange, body) -> services());
        route("POST", "/v1/auth_smile", (exchange, body) -> authSmile(json(body)));
        route("POST", "/v1/upload", (exchange, body) -> upload(json(body)));
        route("PUT", "/uploads/", this::receiveUpload);
        route("POST", "/v1/job_status", (exchange, body) -> jobStatus(json(body)));
        route("POST", "/v1/id_verification", (exchange, body) -> verify(json(body)));
        route("POST", "/v2/verify", (exchange, body) -> verify(json(body)));
        route("POST", "/v1/totp_consent", (exchange, body) -> consentInit(json(body)));
        route("POST", "/v1/totp_consent/mode", (exchange, body) -> consentMode(json(body)));
        route("POST", "/v1/totp_consent/otp", (exchange, body) -> consentOtp(json(body)));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServiceApiServer server = new ServiceApiServer(port, args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        server.start();
        System.out.println("Service API stand-in at " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that SIDHttpNet takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    private void route(String method, String path, Handler handler) {
        server.createContext(path, exchange -> {
            JSONObject answer;
            int code = 200;
            try {
                if (!exchange.getRequestMethod().equals(method)) {
                    throw new Refused(405, "use " + method);
                }
                boolean exact = path.endsWith("/") || exchange.getRequestURI().getPath().equals(path);
                if (!exact) {
                    throw new Refused(404, "no such endpoint");
                }
                answer = handler.handle(exchange, exchange.getRequestBody().readAllBytes());
                if (Boolean.FALSE.equals(answer.get("success"))) {
                    code = 400;
                }
            } catch (Refused refused) {
                code = refused.code;
                answer = error(refused.getMessage());
            }
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static JSONObject error(String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("error", message);
        return answer;
    }

    private static JSONObject json(byte[] body) throws Refused {
        try {
            Object parsed = new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
            if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            }
        } catch (ParseException ignored) {
        }
        throw new Refused(400, "body is not a JSON object");
    }

    private static String field(JSONObject request, String key) throws Refused {
        Object value = request.get(key);
        if (value == null || value.toString().isEmpty()) {
            throw new Refused(400, "missing " + key);
        }
        return value.toString();
    }

    private String authTokenOf(String partnerId) {
        for (Object partner : (JSONArray) data.get("partners")) {
            if (partnerId.equals(((JSONObject) partner).get("partner_id"))) {
                return (String) ((JSONObject) partner).get("auth_token");
            }
        }
        return null;
    }

    private static String sign(String authToken, String partnerId, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((timestamp + partnerId).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(mac.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkSignature(JSONObject request) throws Refused {
        String partnerId = field(request, "partner_id");
        String authToken = authTokenOf(partnerId);
        if (authToken == null) {
            throw new Refused(401, "unknown partner");
        }
        if (!sign(authToken, partnerId, field(request, "timestamp")).equals(field(request, "signature"))) {
            throw new Refused(401, "signature does not match");
        }
    }

    private JSONArray idNumbers(String country, String idType) {
        JSONObject types = (JSONObject) ((JSONObject) data.get("id_numbers")).get(country);
        JSONArray numbers = types == null ? null : (JSONArray) types.get(idType);
        return numbers == null ? new JSONArray() : numbers;
    }

    @SuppressWarnings("unchecked")
    private JSONObject services() {
        JSONObject idTypes = new JSONObject();
        JSONObject countries = (JSONObject) data.get("id_numbers");
        for (Object country : countries.keySet()) {
            idTypes.put(country, new JSONArray() {{ addAll(((JSONObject) countries.get(country)).keySet()); }});
        }
        JSONObject answer = new JSONObject();
        answer.put("id_types", idTypes);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private JSONObject authSmile(JSONObject request) throws Refused {
        String partnerId = field(request, "partner_id");
        String authToken = field(request, "auth_token");
        if (!authToken.equals(authTokenOf(partnerId))) {
            throw new Refused(401, "unknown partner or auth token");
        }
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        if (Boolean.TRUE.equals(request.get("signature"))) {
            String timestamp = Instant.now().toString();
            answer.put("timestamp", timestamp);
            answer.put("signature", sign(authToken, partnerId, timestamp));
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private JSONObject upload(JSONObject request) throws Refused {
        if (!(request.get("partner_params") instanceof JSONObject)) {
            throw new Refused(400, "missing partner_params");
        }
        JSONObject partnerParams = (JSONObject) request.get("partner_params");
        JSONObject job = new JSONObject();
        for (String key : new String[] {"user_id", "job_id", "job_type"}) {
            job.put(key, field(partnerParams, key));
        }
        String smileJobId = String.format("%010d", jobCounter.incrementAndGet());
        jobsById.put(smileJobId, job);
        JSONObject answer = new JSONObject();
        answer.put("upload_url", baseUrl().replace("/v1/", "/uploads/") + smileJobId);
        answer.put("smile_job_id", smileJobId);
        answer.put("ref_id", job.get("user_id") + "-" + job.get("job_id"));
        answer.put("code", 2202);
        return answer;
    }

    /** Keeps a zip body, or the zip inside a multipart body, as the job's upload. */
    @SuppressWarnings("unchecked")
    private JSONObject receiveUpload(HttpExchange exchange, byte[] body) throws Refused, IOException {
        String smileJobId = exchange.getRequestURI().getPath().substring("/uploads/".length());
        if (!jobsById.containsKey(smileJobId)) {
            throw new Refused(404, "no upload link " + smileJobId);
        }
        int start = 0;
        while (start + 4 <= body.length && !(body[start] == 'P' && body[start + 1] == 'K'
                && body[start + 2] == 3 && body[start + 3] == 4)) {
            start++;
        }
        List<String> files = new ArrayList<>();
        if (start + 4 <= body.length) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    files.add(entry.getName());
                }
            }
        }
        if (files.isEmpty()) {
            throw new Refused(400, "body holds no zip");
        }
        uploadsById.put(smileJobId, files);
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("files", new JSONArray() {{ addAll(files); }});
        return answer;
    }

    @SuppressWarnings("unchecked")
    private JSONObject jobStatus(JSONObject request) throws Refused {
        String userId = field(request, "user_id");
        String jobId = field(request, "job_id");
        for (Map.Entry<String, JSONObject> job : jobsById.entrySet()) {
            if (userId.equals(job.getValue().get("user_id")) && jobId.equals(job.getValue().get("job_id"))) {
                List<String> files = uploadsById.get(job.getKey());
                JSONObject answer = new JSONObject();
                answer.put("smile_job_id", job.getKey());
                answer.put("job_complete", files != null);
                answer.put("files", files == null ? new JSONArray() : new JSONArray() {{ addAll(files); }});
                return answer;
            }
        }
        throw new Refused(404, "unknown job " + userId + "/" + jobId);
    }

    @SuppressWarnings("unchecked")
    private JSONObject verify(JSONObject request) throws Refused {
        String country = field(request, "country");
        String idType = field(request, "id_type");
        String idNumber = field(request, "id_number");
        boolean found = idNumbers(country, idType).contains(idNumber);
        JSONObject answer = new JSONObject();
        answer.put("found", found);
        answer.put("ResultText", found ? "ID Number Validated" : "ID Number Not Found");
        answer.put("partner_params", request.get("partner_params"));
        return answer;
    }

    private static String mask(String value, int keepStart, int keepEnd) {
        StringBuilder masked = new StringBuilder(value.substring(0, keepStart));
        for (int i = keepStart; i < value.length() - keepEnd; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - keepEnd)).toString();
    }

    @SuppressWarnings("unchecked")
    private JSONObject consentInit(JSONObject request) throws Refused {
        checkSignature(request);
        String bvn = field(request, "id_number");
        field(request, "country");
        field(request, "id_type");
        for (Object item : (JSONArray) data.get("bvn_holders")) {
            JSONObject holder = (JSONObject) item;
            if (bvn.equals(holder.get("bvn"))) {
                JSONArray modes = new JSONArray();
                if (holder.get("phone") != null) {
                    modes.add(new JSONObject() {{ put("sms", mask((String) holder.get("phone"), 4, 2)); }});
                }
                if (holder.get("email") != null) {
                    String email = (String) holder.get("email");
                    int at = email.indexOf('@');
                    modes.add(new JSONObject() {{ put("email", mask(email.substring(0, at), 1, 0) + email.substring(at)); }});
                }
                JSONObject session = new JSONObject();
                session.put("holder", holder);
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, session);
                JSONObject answer = new JSONObject();
                answer.put("success", true);
                answer.put("session_id", sessionId);
                answer.put("modes", modes);
                return answer;
            }
        }
        JSONObject answer = error("BVN not found");
        answer.put("code", "2205");
        return answer;
    }

    private JSONObject session(JSONObject request) throws Refused {
        checkSignature(request);
        JSONObject session = sessions.get(field(request, "session_id"));
        if (session == null) {
            throw new Refused(404, "unknown session");
        }
        return session;
    }

    @SuppressWarnings("unchecked")
    private JSONObject consentMode(JSONObject request) throws Refused {
        JSONObject session = session(request);
        String mode = field(request, "mode");
        JSONObject holder = (JSONObject) session.get("holder");
        String address = "sms".equals(mode) ? (String) holder.get("phone") : "email".equals(mode) ? (String) holder.get("email") : null;
        if (address == null) {
            throw new Refused(400, "mode " + mode + " is not open for this session");
        }
        String otp = String.format("%06d", random.nextInt(1_000_000));
        session.put("otp", otp);
        System.out.println("OTP for session " + request.get("session_id") + " by " + mode + " to " + address + ": " + otp);
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("message", "OTP sent by " + mode);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private JSONObject consentOtp(JSONObject request) throws Refused {
        JSONObject session = session(request);
        String otp = field(request, "otp");
        if (session.get("otp") == null || !otp.equals(session.get("otp"))) {
            return error("Invalid OTP");
        }
        session.remove("otp");
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("session_id", request.get("session_id"));
        answer.put("message", "Consent confirmed");
        return answer;
    }
}
