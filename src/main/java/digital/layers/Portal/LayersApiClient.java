/*
 * Sends authenticated requests to the API base URL from LayersAppConfig through an OkHttp client
 * that decodes Brotli responses. Each method appends path segments to that base, adds a bearer
 * token and a community-id header from LayersAuthService, and executes synchronously on the
 * caller's thread, so callers need a background thread. sendReviewFeedback and sendGeolocation
 * catch and log I/O failures, while installApp and getAppPublicInfo throw them, and throw an
 * IOException for an error status too.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getcapacitor.JSObject;

import digital.layers.Portal.Capacitor.LayersAppConfig;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

public class LayersApiClient {
    private static final String TAG = LayersApiClient.class.getName();
    /**
     * Read once at construction; later config changes don't affect this instance.
     */
    private final String apiUrl;
    private final OkHttpClient mClient;
    private final LayersAuthService authService;

    private final Context context;

    /**
     * Immutable payload whose fields become the "rating", "feedback" and "session" keys of the
     * review request.
     */
    public static class ReviewFeedback {
        final int rating;
        final String feedback;
        final String session;

        public ReviewFeedback(int rating, String feedback, String session) {
            this.rating = rating;
            this.feedback = feedback;
            this.session = session;
        }
    }

    /**
     * Jackson target for the app info response, mapped through the annotated setters. Unknown JSON
     * properties are ignored by the mapper configured in getAppPublicInfo.
     */
    public static class AppPublicInfo {
        String id;
        String displayName;
        String description;

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }
        @JsonProperty("displayName")
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
        @JsonProperty("description")
        public void setDescription(String description) {
            this.description = description;
        }
        @JsonProperty("id")
        public String getId() {
            return id;
        }
        @JsonProperty("displayName")
        public String getDisplayName() {
            return displayName;
        }
        @JsonProperty("description")
        public String getDescription() {
            return description;
        }
    }

    public LayersApiClient(Context context) {
        this.context = context;
        this.apiUrl = LayersAppConfig.getApiUrl(context);

        authService = new LayersAuthService(context);

        // BrotliInterceptor asks for br encoding and decompresses the responses.
        mClient = new OkHttpClient.Builder()
                .addInterceptor(BrotliInterceptor.INSTANCE)
                .build();
    }

    /**
     * Returns the package's versionName, or "UNKNOWN" if the package lookup fails.
     */
    private String getAppVersion(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        String version = "";

        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "UNKNOWN";
        }

        return version;
    }

    private String getBundleId(Context context) {
        return context.getApplicationContext().getPackageName();
    }


    /**
     * POSTs the review together with an "origin" object holding platform "android", the package
     * name and the app version. requireNonNull throws if apiUrl is not a valid HTTP URL.
     */
    public void sendReviewFeedback(ReviewFeedback feedback) {
        // addPathSegments splits on '/', so this adds three segments: v2, whitelabel and review.
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl)).newBuilder()
                .addPathSegments("v2/whitelabel/review")
                .build();

        JSObject params = new JSObject()
                .put("rating", feedback.rating)
                .put("feedback", feedback.feedback)
                .put("session", feedback.session)
                .put(
                        "origin",
                        new JSObject().put("platform", "android").put("bundleId", getBundleId(context)).put("version",
                                getAppVersion(context))
                );

        RequestBody body = RequestBody.create(params.toString(), MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .post(body)
                .build();

        // The status code isn't checked; any response body is only logged, and try closes the
        // response.
        try (Response response = mClient.newCall(request).execute()) {
            Log.d(TAG, "Sent review " + response.body().string());
        } catch (IOException e) {
            Log.e(TAG, "Failed to send review " + e.getMessage());
        }
    }

    public void sendGeolocation(String location) {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl)).newBuilder()
                .addPathSegments("v1/geolocation/set-current-location")
                .build();

        // The location string is sent unchanged as the JSON body of a PUT.
        RequestBody body = RequestBody.create(location, MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .put(body)
                .build();

        try (Response response = mClient.newCall(request).execute()) {
            Log.d(TAG, "Sent geolocation " + response.body().string());
        } catch (IOException e) {
            Log.e(TAG, "Failed to send geolocation " + e.getMessage());
        }
    }

    /**
     * Sends "{}" as the body. appId goes into the path through addPathSegments, so any '/' inside
     * it adds extra segments.
     */
    public void installApp(String appId) throws IOException {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl)).newBuilder()
                .addPathSegments("v1/apps/" + appId + "/install")
                .build();

        JSObject jsObject = new JSObject();
        RequestBody body = RequestBody.create(jsObject.toString(), MediaType.parse("application/json"));

        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .post(body)
                .build();

        // I/O errors and error statuses propagate to the caller. A successful response is logged
        // and closed.
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(appId + " install failed: " + response.code());
            }
            Log.d(TAG, appId + " installed with success");
        }
    }

    public AppPublicInfo getAppPublicInfo(String appId) throws IOException {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl)).newBuilder()
                .addPathSegments("v1/public/apps/" + appId + "/info")
                .build();


        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .get()
                .build();

        // A new ObjectMapper is built per call. Ignoring unknown properties lets the response
        // carry fields beyond id, displayName and description.
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(appId + " info failed: " + response.code());
            }
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(response.body().string(),
                    AppPublicInfo.class);
        }
    }
}
