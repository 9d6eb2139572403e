/*
 * Sends HTTP requests through one shared OkHttp client and hands the results back on the main
 * thread. request calls the configured server URL plus a path, with an optional JSON body and the
 * user's session header; download fetches any URL into a file. Both go through enqueue, which
 * turns a transport failure or a processing error into status 0. It then posts the status and any
 * parsed object to the main-thread handler.
 */
package ch.nth.cityhighlights.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AsyncGetISRequestor {
    // status 0: no answer (network error or cancelled); json: the answer's object, if any
    public interface ResponseCallback {
        void onResponse(int status, JSONObject json);
    }

    public interface JsonStore {
        void store(JSONObject json) throws Exception;
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper, so every ResponseCallback runs on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static OkHttpClient sClient;

    /**
     * Created on first use under the class lock, so callers that arrive together still share one
     * client.
     */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null)
            sClient = new OkHttpClient();
        return sClient;
    }

    public static Call request(Context context, String method, String path, JSONObject body, ResponseCallback callback) {
        Request.Builder builder = new Request.Builder().url(SettingsLoader.getInstance(context).getSettingsValue("serverUrl") + path)
                .method(method, body == null ? null : RequestBody.create(JSON, body.toString()));
        String session = User.getUser(context).getSessionId();
        // The session header is sent only when the user holds a session id.
        if (session != null)
            builder.header("X-sessionId", session);
        return enqueue(builder.build(), null, callback);
    }

    // GET url into the file target; status 200 only once the file is written
    public static Call download(String url, File target, ResponseCallback callback) {
        return enqueue(new Request.Builder().url(url).build(), target, callback);
    }

    private static Call enqueue(Request request, final File target, final ResponseCallback callback) {
        Call call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(callback, 0, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int status = response.code();
                JSONObject json = null;
                // try-with-resources closes the response body on every path, including the failing
                // ones.
                try (ResponseBody body = response.body()) {
                    if (target == null) {
                        String text = body.string();
                        // Only a body starting with "{" is parsed; an array, HTML or empty body
                        // leaves json null with the real status, so an HTML error page gives (404,
                        // null).
                        if (text.startsWith("{"))
                            json = new JSONObject(text);
                    } else if (response.isSuccessful()) {
                        target.getParentFile().mkdirs();
                        // REPLACE_EXISTING overwrites a copy left by an earlier download.
                        Files.copy(body.byteStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                    // Any failure while reading, parsing or writing sets the status to 0 even
                    // though the server answered, so a 200 whose body starts with "{" but does not
                    // parse reports (0, null).
                    status = 0;
                }
                post(callback, status, json);
            }
        });
        return call;
    }

    private static void post(final ResponseCallback callback, final int status, final JSONObject json) {
        sHandler.post(() -> callback.onResponse(status, json));
    }
}
