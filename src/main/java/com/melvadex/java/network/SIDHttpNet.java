package com.melvadex.java.network;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Thin wrapper over OkHttp for the REST calls. Network failures come back as an SIDResponse rather
 * than an exception, but calls that parse JSON input throw ParseException before any request is
 * sent.
 */
public class SIDHttpNet {
    public static final String SERVICES_CALL = "services";
    public static final String ID_VERIFICATION_CALL = "id_verification";
    public static final String VERIFY_CALL = "verify";
    public static final String JOB_STATUS_CALL = "job_status";
    public static final String UPLOAD_CALL = "upload";
    public static final String TOTP_CONSENT_CALL = "totp_consent";
    public static final String AUTH_SMILE_CALL = "auth_smile";
    public static final String HTTP_POST_METHOD = "POST";
    public static final String HTTP_GET_METHOD = "GET";
    /**
     * Used by both upload overloads, so each zip part or body declares this type.
     */
    private static final MediaType ZIP_MEDIA_TYPE = MediaType.parse("application/zip");

    //region REST API keys
    public static final String MODEL_PARAMS_KEY = "model_parameters";
    public static final String SIGNATURE_KEY = "signature";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String COUNTRY_CODE_KEY = "country";
    public static final String ID_TYPE_KEY = "id_type";
    public static final String JOB_TYPE_KEY = "job_type";
    public static final String ID_NUMBER_KEY = "id_number";
    public static final String PARTNER_ID_KEY = "partner_id";
    public static final String PARTNER_PARAMS_KEY = "partner_params";
    public static final String IMAGE_LINKS_KEY = "image_links";
    public static final String HISTORY_KEY = "history";

    public static final String FILE_NAME_KEY = "file_name";
    public static final String RESPONSE_SUCCESS_KEY = "successful";
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String RESPONSE_PAYLOAD_KEY = "payload";

    public static final String ID_PRESENT_KEY = "id_present";
    public static final String USER_ID_KEY = "user_id";
    public static final String JOB_ID_KEY = "job_id";
    public static final String SESSION_ID_KEY = "session_id";
    public static final String OTP_KEY = "otp";
    public static final String OTP_MODE_KEY = "mode";
    public static final String SOURCE_KEY = "source_sdk";
    public static final String SOURCE_VERSION_KEY = "source_sdk_version";
    public static final String CONSENT_INFORMATION_KEY = "consent_information";
    public static final String CONSENTED_KEY = "consented";
    public static final String ENROLLMENT_KEY = "enrollment";
    public static final String IS_PRODUCTION_KEY = "production";
    public static final String SEC_KEY = "sec_key";
    public static final String AUTH_TOKEN_KEY = "auth_token";
    public static final String SUCCESS_KEY = "success";
    public static final String ERRORS_KEY = "errors";
    public static final String USER_ERRORS_KEY = "user_errors";
    public static final String CONSENTED_KEY_PERSONAL_DETAILS = "personal_details";
    public static final String CONSENTED_KEY_CONTACT_INFO = "contact_information";
    public static final String CONSENTED_KEY_DOCUMENT_INFO = "document_information";
    public static final String CALLBACK_URL_KEY = "callback_url";
    public static final String SMILE_CLIENT_ID_KEY = "smile_client_id";
    //endregion

    private final String baseUrl;
    private final OkHttpClient httpClient;

    /**
     * Instantiates a new HTTP network stack with default client builder
     *
     * @param baseURL the base URL string to append the endpoint suffix
     */
    public SIDHttpNet(String baseURL) {
        this(baseURL, getDefaultClientBuilder());
    }

    /**
     * Instantiates a new HTTP network stack with custom client builder
     *
     * @param baseURL the base URL string to append the endpoint suffix
     * @param httpClientBuilder builder used to create the HTTP client
     */
    public SIDHttpNet(String baseURL, OkHttpClient.Builder httpClientBuilder) {
        baseUrl = baseURL;
        // The client is built once here, so changes to the builder after construction have no
        // effect on this instance.
        httpClient = httpClientBuilder.build();
    }

    /**
     * Copies entries into the JSON object with put, so a key already present is overwritten by the
     * map's value. A null or empty map leaves the object unchanged.
     */
    private void addMapToJson(JSONObject jsonObject, Map<String, String> mapVal) {
        if (mapVal == null || mapVal.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mapVal.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Public so callers can start from these defaults, change them, and pass the builder to the
     * two-argument constructor.
     */
    public static OkHttpClient.Builder getDefaultClientBuilder() {
        return new OkHttpClient.Builder()
          .retryOnConnectionFailure(true)
          .connectTimeout(30, TimeUnit.SECONDS)
          .writeTimeout(30, TimeUnit.SECONDS)
          .readTimeout(60, TimeUnit.SECONDS)
          // An application interceptor: OkHttp lets only these call proceed() more than once.
          .addInterceptor(chain -> {
              Request request = chain.request();

              // retry up to three times while the server answers with a 5xx code or the call fails
              for (int i = 0; i < 3; i++) {
                  try {
                      // An exception from this attempt is swallowed and the loop tries again.
                      Response response = chain.proceed(request);

                      // Only 5xx codes are retried; 2xx, 3xx and 4xx responses are returned on the
                      // first attempt.
                      if (response.code() < 500) {
                          return response;
                      }
                      // The 5xx answer is closed so that the call may proceed again.
                      response.close();
                  } catch (Exception e) {
                  }
              }

              // This makes at most four attempts in total. This last response, 5xx or not, and any
              // exception it throws go straight to the caller.
              return chain.proceed(request);
          });
    }

    private RequestBody jsonRequestBody(JSONObject jsonObject) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(jsonObject.toJSONString(), JSON);
    }

    /**
     * A non-2xx status is not an error here: it yields successful=false with the real code and
     * body. Only an IOException yields code -1, with the exception message as payload, which may
     * be null.
     */
    private SIDResponse sendRequest(Request request) {
        try {
            Response response = httpClient.newCall(request).execute();
            ResponseBody body = response.body();
            // A missing body becomes an empty payload instead of null.
            String payload = body == null ? "" : body.string();
            return new SIDResponse(response.isSuccessful(), response.code(), payload);
        } catch (IOException io) {
            return new SIDResponse(false, -1, io.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public SIDResponse checkJobStatus(String jsonString) throws ParseException {
        final JSONObject jsonObject = (JSONObject) new JSONParser().parse(jsonString);
        // These flags go out as JSON booleans, while the seven-argument overload sends them as
        // strings.
        jsonObject.put(IMAGE_LINKS_KEY, true);
        jsonObject.put(HISTORY_KEY, true);
        // Status fields from an earlier response are stripped so they are not posted back.
        jsonObject.remove(USER_ERRORS_KEY);
        jsonObject.remove(ERRORS_KEY);
        jsonObject.remove(SUCCESS_KEY);
        JSONObject partnerParamsObject = (JSONObject) jsonObject.get(PARTNER_PARAMS_KEY);
        // user_id and job_id are lifted from partner_params to the top level. A missing key is
        // sent as null.
        jsonObject.put(USER_ID_KEY, partnerParamsObject.get(USER_ID_KEY));
        jsonObject.put(JOB_ID_KEY, partnerParamsObject.get(JOB_ID_KEY));
        // partner_id is taken from smile_client_id and becomes null if that key is absent.
        jsonObject.put(PARTNER_ID_KEY, jsonObject.get(SMILE_CLIENT_ID_KEY));

        return sendRequest(new Request.Builder() {
            {
                this.url(baseUrl + JOB_STATUS_CALL);
                this.post(jsonRequestBody(jsonObject));
            }
        }.build());
    }

    /**
     * Check the status of a job, including image links and job history.
     *
     * @param secKey security key sent with the request
     * @param timeStamp request timestamp
     * @param userId user ID of the job
     * @param jobId Job ID for tracking the job status
     * @param partnerId Partner ID for the application
     * @return {@link SIDResponse} containing a JSON string response from server
     */
    public SIDResponse checkJobStatus(@NotNull String secKey,
                                      long timeStamp,
                                      @NotNull String userId,
                                      @NotNull String jobId,
                                      @NotNull String partnerId) {

        // Requests both image links and history.
        return this.checkJobStatus(secKey, timeStamp, userId, jobId, partnerId, true, true);
    }

    /**
     * Check the status of a job.
     *
     * @param secKey security key sent with the request
     * @param timeStamp request timestamp
     * @param userId user ID of the job
     * @param jobId Job ID for tracking the job status
     * @param partnerId Partner ID for the application
     * @param includeImageLinks Boolean flag indicating if images should be included in the response
     * @param includeHistory Boolean flag indicating if job history is required as part of the response
     * @return {@link SIDResponse} containing a JSON string response from server
     */
    public SIDResponse checkJobStatus(final String secKey,
                                      final long timeStamp,
                                      final String userId,
                                      final String jobId,
                                      final String partnerId,
                                      boolean includeImageLinks,
                                      boolean includeHistory) {
        final JSONObject jsonObject = new JSONObject() {
            {
                // The timestamp goes out as a JSON number here; the consent calls send it as a
                // string.
                this.put(TIMESTAMP_KEY, timeStamp);
                this.put(SEC_KEY, secKey);
                this.put(USER_ID_KEY, userId);
                this.put(JOB_ID_KEY, jobId);
                this.put(PARTNER_ID_KEY, partnerId);
                // Produces the strings "true" or "false", not JSON booleans.
                this.put(IMAGE_LINKS_KEY, (includeImageLinks+"").toLowerCase());
                this.put(HISTORY_KEY, (includeHistory+"").toLowerCase());
            }
        };

        return sendRequest(new Request.Builder() {
            {
                this.post(jsonRequestBody(jsonObject));
                this.url(baseUrl + JOB_STATUS_CALL);
            }
        }.build());
    }

    /**
     * Starts a consent flow for the given user and requests the consent modes
     * available to this user.
     *
     * URL: {api_url}/totp_consent
     * Method: POST, JSON Format
     *
     * @param signature request signature
     * @param timeStamp request timestamp
     * @param country country code of the user
     * @param idType ID type of the user
     * @param idNumber ID number of the user based on the id type for the country
     * @param partnerID Partner ID for the application
     *
     * @return {@link SIDResponse} containing a JSON string response from server
     */
    public SIDResponse consentInit(String signature,
                                   String timeStamp,
                                   String country,
                                   String idType,
                                   String idNumber,
                                   String partnerID) {
        // First consent step: no session, mode or OTP exists yet, so these are passed as null and
        // left out of the body.
        return this.doConsent(signature, timeStamp, country, idType, idNumber,
                partnerID, null, null, null,
                ConsentStep.REQUEST_MODES);
    }

    /**
     * Selects the delivery method through which the OTP is to be sent.
     *
     * URL: {api_url}/totp_consent/mode
     * Method: POST, JSON Format
     *
     * @param signature request signature
     * @param timeStamp request timestamp
     * @param country country code of the user
     * @param idType ID type of the user
     * @param idNumber ID number of the user based on the id type for the country
     * @param partnerID Partner ID for the application
     *
     * @param sessionID session ID of the consent flow
     * @param mode Selected OTP delivery method
     *
     * @return {@link SIDResponse} containing a JSON string response from server
     */
    public SIDResponse consentSelectMode(String signature,
                                         String timeStamp,
                                         String country,
                                         String idType,
                                         String idNumber,
                                         String partnerID,
                                         String sessionID,
                                         String mode) {
        // Second step: needs the session ID returned by consentInit.
        return this.doConsent(signature, timeStamp, country, idType, idNumber, partnerID,
                sessionID, mode, null,
                ConsentStep.SELECT_MODE);
    }

    /**
     * Submits the OTP entered by the user for confirmation.
     *
     * URL: {api_url}/totp_consent/otp
     * Method: POST, JSON Format
     *
     * @param signature request signature
     * @param timeStamp request timestamp
     * @param country country code of the user
     * @param idType ID type of the user
     * @param idNumber ID number of the user based on the id type for the country
     * @param partnerID Partner ID for the application
     *
     * @param sessionID session ID of the consent flow
     * @param mode Selected OTP delivery method
     * @param OTP user's OTP code
     *
     * @return {@link SIDResponse} containing a JSON string response from server
     */
    public SIDResponse consentSubmitOTP(String signature,
                                         String timeStamp,
                                         String country,
                                         String idType,
                                         String idNumber,
                                         String partnerID,
                                         String sessionID,
                                         String mode,
                                         String OTP) {
        // Final step: carries session, mode and OTP together.
        return this.doConsent(signature, timeStamp, country, idType, idNumber, partnerID,
                sessionID, mode, OTP,
                ConsentStep.CONFIRM_OTP);
    }

    /**
     * Required fields are always written, as JSON null if null. Session, mode and OTP are omitted
     * when null or empty rather than sent blank.
     */
    private SIDResponse doConsent(String signature, String timeStamp, String country,
                                    String idType, String idNumber, String partnerID,
                                    String sessionID, String mode, String OTP, ConsentStep step) {
        final JSONObject jsonObject = new JSONObject() {
            {
                this.put(SIGNATURE_KEY, signature);
                this.put(TIMESTAMP_KEY, timeStamp);
                this.put(COUNTRY_CODE_KEY, country);
                this.put(ID_TYPE_KEY, idType);
                this.put(ID_NUMBER_KEY, idNumber);
                this.put(PARTNER_ID_KEY, partnerID);

                if (sessionID != null && !sessionID.isEmpty()) {
                    this.put(SESSION_ID_KEY, sessionID);
                }

                if (mode != null && !mode.isEmpty()) {
                    this.put(OTP_MODE_KEY, mode);
                }

                if (OTP != null && !OTP.isEmpty()) {
                    this.put(OTP_KEY, OTP);
                }
            }
        };

        String endPoint = null;

        // Every ConsentStep constant needs a case here. An unmatched one leaves endPoint null, and
        // the concatenation would produce a URL ending in "null". A null step throws
        // NullPointerException.
        switch (step) {
            case REQUEST_MODES:
                endPoint = TOTP_CONSENT_CALL;
                break;
            case SELECT_MODE:
                endPoint = TOTP_CONSENT_CALL + "/mode";
                break;
            case CONFIRM_OTP:
                endPoint = TOTP_CONSENT_CALL + "/otp";
                break;
        }

        // The anonymous builder can only capture effectively final locals, and endPoint is
        // reassigned above.
        final String finalEndpoint = endPoint;
        return sendRequest(new Request.Builder() {
            {
                this.post (jsonRequestBody(jsonObject));
                this.url(baseUrl + finalEndpoint);
            }
        }.build());
    }

    /**
     * Same as {@link #doAuth(boolean, int, String, String, String, String, String, String, boolean, boolean, boolean, boolean, boolean)}
     * with no signature requested.
     */
    public SIDResponse doAuth(final boolean isEnrolling,
                              final int jobType,
                              @NotNull final String jobId,
                              @Nullable final String userId,
                              @NotNull final String partnerId,
                              final String authToken,
                              final String countryCode,
                              final String idType,
                              final boolean isProduction,
                              final boolean isIdPresent,
                              final boolean updateEnrolledImage,
                              boolean returnSavedJob){
        // Passes returnSignature=false.
        return doAuth(isEnrolling, jobType, jobId, userId, partnerId, authToken, countryCode,
                        idType, isProduction, isIdPresent, updateEnrolledImage, returnSavedJob, false);

    }

    public SIDResponse doAuth(final boolean isEnrolling,
                              final int jobType,
                              @NotNull final String jobId,
                              @Nullable final String userId,
                              @NotNull final String partnerId,
                              final String authToken,
                              final String countryCode,
                              final String idType,
                              final boolean isProduction,
                              final boolean isIdPresent,
                              final boolean updateEnrolledImage,
                              boolean returnSavedJob,
                              final boolean returnSignature) {
        final JSONObject jsonObject = new JSONObject() {
            {
                this.put(ENROLLMENT_KEY, isEnrolling);
                this.put(ID_PRESENT_KEY, isIdPresent);
                // A null or empty user ID is left out of the body rather than sent.
                if (userId != null && !userId.isEmpty()) {
                    this.put(USER_ID_KEY, userId);
                }
                this.put(JOB_ID_KEY, jobId);
                this.put(JOB_TYPE_KEY, jobType);
                this.put(COUNTRY_CODE_KEY, countryCode);
                this.put(ID_TYPE_KEY, idType);
                // The timestamp is taken locally at call time, in milliseconds, not supplied by
                // the caller.
                this.put(TIMESTAMP_KEY, System.currentTimeMillis());
                this.put(AUTH_TOKEN_KEY, authToken);
                // The value is the boolean returnSignature flag, not a signature string.
                this.put(SIGNATURE_KEY, returnSignature);
                this.put(IS_PRODUCTION_KEY, isProduction);
                this.put("update_enrolled_image", updateEnrolledImage);
                this.put(PARTNER_ID_KEY, partnerId);

            }
        };

        final String finalUrl = baseUrl + AUTH_SMILE_CALL;
        return sendRequest(new Request.Builder() {
            {
                this.post(jsonRequestBody(jsonObject));
                this.url(finalUrl);
            }
        }.build());
    }

    public SIDResponse getServices() {
        // No body and no method call, so the builder's default GET is used.
        return sendRequest(new Request.Builder() {
            {
                url(baseUrl + SERVICES_CALL);
            }
        }.build());
    }

    public SIDResponse getUploadLink(String uploadRequestJSON,
                                     int jobType,
                                     String fileName,
                                     String callbackURL,
                                     Map<String, String> partnerParams,
                                     boolean useEnrolledImage,
                                     final String sourceSDK,
                                     final String sourceSDKVersion,
                                     final boolean consent) throws ParseException {
        final JSONParser jsonParser = new JSONParser();
        final JSONObject jsonObject = (JSONObject) jsonParser.parse(uploadRequestJSON);
        jsonObject.put(FILE_NAME_KEY, fileName);
        // model_parameters is always sent as an empty object, replacing any value in the input.
        jsonObject.put(MODEL_PARAMS_KEY, new JSONObject());
        jsonObject.put(SOURCE_KEY, sourceSDK);
        jsonObject.put(SOURCE_VERSION_KEY, sourceSDKVersion);

        // One consent flag is applied to all three categories.
        JSONObject consentInfo = new JSONObject();
        JSONObject perDetail = new JSONObject();
        perDetail.put(CONSENTED_KEY_PERSONAL_DETAILS, consent);
        perDetail.put(CONSENTED_KEY_CONTACT_INFO, consent);
        perDetail.put(CONSENTED_KEY_DOCUMENT_INFO, consent);
        consentInfo.put(CONSENTED_KEY, perDetail);
        jsonObject.put(CONSENT_INFORMATION_KEY, consentInfo);

        if (callbackURL != null && !callbackURL.isEmpty()) {
            jsonObject.put(CALLBACK_URL_KEY, callbackURL);
        }

        // use_enrolled_image is sent only for job type 6; for other types useEnrolledImage is
        // ignored.
        if (jobType == 6) {
            jsonObject.put("use_enrolled_image", useEnrolledImage);
        }
        jsonObject.remove(USER_ERRORS_KEY);
        jsonObject.remove(ERRORS_KEY);
        jsonObject.remove(SUCCESS_KEY);
        ((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY)).put(JOB_TYPE_KEY, jobType);
        // Runs after job_type is set, so a "job_type" entry in partnerParams overrides the jobType
        // argument.
        addMapToJson((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY), partnerParams);

        return sendRequest(new Request.Builder() {
            {
                this.post(jsonRequestBody(jsonObject));
                this.url(baseUrl + UPLOAD_CALL);
            }
        }.build());
    }

    /**
     * Sent with PUT. Progress is reported through the listener as the body is written, if one is
     * given.
     */
    public SIDResponse upload(String uploadURL, File zipFile, @Nullable UploadListener uploadListener) {
        final RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE,zipFile);

        return sendRequest(new Request.Builder() {
            {
                this.url(uploadURL);
                this.addHeader("content-type","application/zip");
                this.put(new UploadRequestBody(requestBody,uploadListener));
            }
        }.build());
    }

    /**
     * The zip is built from the parsed JSON and held fully in memory as a byte array before
     * sending. Progress counts the whole multipart body, boundaries included.
     */
    public SIDResponse upload(String uploadURL,
                              String jsonString,
                              String fileName,
                              @Nullable UploadListener uploadListener)
            throws ParseException {
        JSONParser jsonParser = new JSONParser();
        final JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonString);
        final RequestBody requestBody = new MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("file", fileName, RequestBody.create(
                  ZIP_MEDIA_TYPE, Utilities.zipUpFile(jsonObject).toByteArray()))
          .build();

        return sendRequest(new Request.Builder() {
            {
                this.url(uploadURL);
                this.put(new UploadRequestBody(requestBody,uploadListener));
            }
        }.build());
    }

    public SIDResponse verifyID(final String requestJSON,
                                final String partnerId,
                                final int jobType,
                                final String country,
                                final String idType,
                                final String idNumber,
                                final Map<String, String> partnerParams,
                                final Map<String, String> verificationParams,
                                final String sourceSDK,
                                final String sourceSDKVersion) throws ParseException {
        // Uses the v1 endpoint (isV2=false).
        return verifyID(requestJSON, partnerId,
                        jobType, country,
                        idType, idNumber,
                        partnerParams,verificationParams, false,
                        sourceSDK,sourceSDKVersion);
    }

    public SIDResponse verifyID(final String requestJSON,
                                final String partnerId,
                                final int jobType,
                                final String country,
                                final String idType,
                                final String idNumber,
                                final Map<String, String> partnerParams,
                                final Map<String, String> verificationParams,
                                boolean isV2,
                                final String sourceSDK,
                                final String sourceSDKVersion)
            throws ParseException {
        JSONParser parser = new JSONParser();
        // The request JSON must be an object with a "partner_params" object.
        final JSONObject jsonObject = (JSONObject) parser.parse(requestJSON);
        jsonObject.put(PARTNER_ID_KEY, partnerId);
        jsonObject.put(COUNTRY_CODE_KEY, country);
        jsonObject.put(ID_TYPE_KEY, idType);
        jsonObject.put(ID_NUMBER_KEY, idNumber);
        jsonObject.put(SOURCE_KEY, sourceSDK);
        jsonObject.put(SOURCE_VERSION_KEY, sourceSDKVersion);
        ((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY)).put(JOB_TYPE_KEY, jobType);
        addMapToJson((JSONObject) jsonObject.get(PARTNER_PARAMS_KEY), partnerParams);
        // Merged at the top level after the explicit fields, so a matching key replaces
        // partner_id, country, id_type, id_number or the source fields.
        addMapToJson(jsonObject, verificationParams);

        String finalUrl = baseUrl;

        if (isV2) {
            finalUrl = finalUrl.replace("v1","v2") + VERIFY_CALL;
        } else {
            finalUrl += ID_VERIFICATION_CALL;
        }

        final String finalUrlCopy = finalUrl;
        return sendRequest(new Request.Builder() {
            {
                this.url(finalUrlCopy);
                this.post(jsonRequestBody(jsonObject));
            }
        }.build());
    }
}
