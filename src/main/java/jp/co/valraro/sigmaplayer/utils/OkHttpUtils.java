/*
 * Asks a server when a resource last changed, using an asynchronous HTTP HEAD request, and reports
 * the parsed Last-Modified time or the failure through a listener. getLastModified builds a new
 * client on each call and then enqueues the request. The client's connect, write and read timeouts
 * all come from one integer resource. OkHttp runs the callbacks on its own background thread, so
 * listeners must move to the UI thread before touching views; only the 503 toast here is posted
 * there.
 */
package jp.co.valraro.sigmaplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    /**
     * The url passed back is the request URL as OkHttp rendered it. It can differ in form from the
     * string given, for example with a lowercased host or an added trailing slash.
     */
    public interface OnLastModifiedConfirmListener {
        void onSuccess(String url, Date lastModified);
        void onFailed(String url, IOException e);
    }

    /**
     * The listener may be null. An invalid or non-HTTP url makes Request.Builder throw
     * IllegalArgumentException synchronously, before any callback can run.
     */
    public static void getLastModified(final Context context, String url,
                                    final OnLastModifiedConfirmListener onLastModifiedConfirmListener) {
        Request request = new Request.Builder()
                .url(url)
                .method("HEAD", null)
                .build();

        // The value is in seconds and applies to each phase separately: with 10, connecting,
        // writing and reading may each take up to 10 seconds.
        int timeout = context.getResources().getInteger(R.integer.connect_timeout_second);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();
        // enqueue returns at once; the request runs on OkHttp's dispatcher threads, and exactly
        // one of onFailure or onResponse follows.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for connection errors, timeouts and cancellation, before any HTTP status
                // is known.
                if (onLastModifiedConfirmListener != null) {
                    onLastModifiedConfirmListener.onFailed(call.request().url().toString(), e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only a 200 response with a readable Last-Modified reaches onSuccess; one without
                // it reaches onFailed. A 503 shows a toast, and any other status calls neither
                // listener method.
                if (response.code() == 200) {
                    // レスポンスヘッダからLast-Modifiedを取得
                    String lastModifiedHeader = response.header("Last-Modified", "");
                    try {
                        // A new formatter is built for each response because SimpleDateFormat is
                        // not thread-safe. With Locale.ENGLISH, the pattern reads HTTP dates that
                        // use English day and month names. The zone written in the header decides
                        // the instant that is parsed.
                        SimpleDateFormat httpDateFormat = new SimpleDateFormat(
                                                "EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                        httpDateFormat.setTimeZone(TimeZone.getDefault());
                        Date lastModified = httpDateFormat.parse(lastModifiedHeader);
                        Log.d(getClass().getName(),
                                call.request().url() + " lastModified: " +
                                    LocalDatabaseHelper.MY_LIBRARY_TIMESTAMP_FORMAT.format(
                                        lastModified));
                        if (onLastModifiedConfirmListener != null) {
                            onLastModifiedConfirmListener.onSuccess(
                                    call.request().url().toString(), lastModified);
                        }
                    } catch (ParseException e) {
                        // No Last-Modified (read as ""), or one in another form: the date is unknown.
                        e.printStackTrace();
                        if (onLastModifiedConfirmListener != null) {
                            // The ParseException is wrapped because the listener only accepts
                            // IOException.
                            onLastModifiedConfirmListener.onFailed(call.request().url().toString(), new IOException(e));
                        }
                    }
                } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    // A toast must be shown on the UI thread, so it is posted there. A context
                    // that is not an Activity gets no toast at all.
                    if (context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.service_temporarily_unavailable,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }
}
