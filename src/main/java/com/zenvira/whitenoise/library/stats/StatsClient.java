/*
 * Posts JSON strings to a stats server over HTTPS using Retrofit and OkHttp, and reports the
 * outcome to a StatsPostListener. postStatsUrl builds a new Retrofit service through
 * buildStatsInterface on each call and enqueues the request asynchronously. Transport failures and
 * non-2xx responses are turned into StatsClientError objects. When possible, error bodies are
 * parsed as JSON with Type and Message keys. Every request passes through a logging interceptor
 * and a second interceptor that puts the app name and version at the front of the User-Agent
 * header.
 */
package com.zenvira.whitenoise.library.stats;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class StatsClient {

    public static final String TAG = "StatsClient";

    /**
     * These three values form the Retrofit base URL. A relative url passed to postStatsUrl is
     * resolved against it, while an absolute url replaces it.
     */
    public static final String STATS_SCHEME = "https";
    public static final String STATS_HOST = "stats.example";
    public static final int STATS_PORT = 443;

    public interface StatsPostListener {
        /**
         * Called only for 2xx responses, and always with true.
         */
        void onStatsPostSuccess(boolean success);
        /**
         * Called for transport failures with STATUS_CODE_UNKNOWN, and for unsuccessful HTTP
         * responses with that response's code.
         */
        void onStatsPostFailed(StatsClientError error);
    }

    /**
     * Inner class, so each instance needs an enclosing StatsClient. It is passed to listeners as a
     * value rather than thrown.
     */
    public class StatsClientError extends Throwable {

        /**
         * Used when no HTTP response exists, such as a network failure.
         */
        public static final int STATUS_CODE_UNKNOWN = -1;

        private int mStatusCode;
        private String mType = "";
        private String mMessage = "";

        public StatsClientError(int statusCode, String type, String message) {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * If either key is missing or not a string, getString throws and both fields fall back to
         * the generic values, so a body with only Type still ends up as type "Error". With null
         * data, the fields keep their empty-string defaults.
         */
        public StatsClientError(int statusCode, JSONObject data) {
            mStatusCode = statusCode;
            if (data != null) {
                try {
                    mType = data.getString("Type");
                    mMessage = data.getString("Message");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public String message() {
            return mMessage;
        }

        public int statusCode() {
            return mStatusCode;
        }

        public String type() {
            return mType;
        }
    }

    /**
     * errorBody.string() consumes the body, which can be read only once. An unreadable body or one
     * that is not a JSON object falls through to the generic error below.
     */
    private StatsClientError createStatsClientErrorFromBody(int statusCode, ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                String bString = errorBody.string();
                JSONObject jsonObject = new JSONObject(bString);
                return new StatsClientError(statusCode, jsonObject);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }

        return new StatsClientError(statusCode, "Error", "An unknown error occurred.");
    }

    public interface StatsInterface {
        @POST
        Call<ResponseBody> postStatsUrl(@Url String url, @Body RequestBody body);
    }

    public StatsInterface buildStatsInterface() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines with their size and timing, not headers
        // or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(new Interceptor() {
            // Prepends the app name and version to the request's User-Agent header
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();

                String method = originalRequest.method();
                RequestBody body = originalRequest.body();
                Request.Builder requestBuilder = originalRequest.newBuilder();
                // Name and version are read from the app on every request. Spaces are removed from
                // the name, so "White Noise" at version "1.2" gives "WhiteNoise/1.2".
                String BASE_USER_AGENT = Utils.getAppName(CoreApp.getApp());
                BASE_USER_AGENT = BASE_USER_AGENT.replace(" ", "");
                String VERSION = Utils.getAppVersion(CoreApp.getApp());
                String AGENT = String.format(Locale.US, "%s/%s", BASE_USER_AGENT, VERSION);

                String userAgent = originalRequest.header("User-Agent");
                // Any existing User-Agent is kept after a space, for example "WhiteNoise/1.2 "
                // followed by the old value.
                if (userAgent != null && userAgent.length() > 0) {
                    AGENT += " " + userAgent;
                }

                requestBuilder.header("User-Agent", AGENT);
                // Sets the rebuilt request's method and body to the original ones so the same
                // payload is sent.
                requestBuilder.method(method, body);
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        }).build();

        HttpUrl.Builder httpUrl = new HttpUrl.Builder();
        httpUrl.scheme(STATS_SCHEME);
        httpUrl.host(STATS_HOST);
        httpUrl.port(STATS_PORT);

        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(httpUrl.build())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(StatsInterface.class);
    }

    public void postStatsUrl(String url, String json, final StatsPostListener listener) {
        // A null or empty url or json returns without any listener callback, so the caller hears
        // nothing.
        if (url == null || url.length() == 0) return;
        if (json == null || json.length() == 0) return;

        // The string is sent as is with an application/json content type; it is not validated
        // here.
        RequestBody body = RequestBody.create(MediaType.get("application/json"), json);

        // A new OkHttpClient and Retrofit instance are created for every post.
        Call<ResponseBody> call = buildStatsInterface().postStatsUrl(url, body);
        // enqueue runs the request off the calling thread. On Android, Retrofit delivers these
        // callbacks on the main thread by default.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    // t.getMessage() can be null, which leaves the error's message null.
                    StatsClientError error = new StatsClientError(StatsClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onStatsPostFailed(error);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {
                    // isSuccessful covers codes 200 to 299. A 404, for example, takes the else
                    // branch and the listener receives an error with statusCode 404.
                    if (response.isSuccessful()) {
                        listener.onStatsPostSuccess(true);
                    } else {
                        StatsClientError statsClientError = createStatsClientErrorFromBody(response.code(), response.errorBody());
                        listener.onStatsPostFailed(statsClientError);
                    }
                }
            }
        });

    }
}
