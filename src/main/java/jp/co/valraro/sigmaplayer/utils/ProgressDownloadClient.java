/*
 * Fetches one URL with OkHttp and wraps the network response body so that each read reports a
 * running byte count to a ProgressListener. run builds a new client and enqueues the call. The
 * network interceptor swaps in ProgressResponseBody, and the callback hands that wrapped body to
 * onComplete on status 200 or reports onFailed otherwise. Progress arrives only while the listener
 * reads the body it was given.
 */
package jp.co.valraro.sigmaplayer.utils;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.co.valraro.sigmaplayer.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Downloads one file with GET and reports the progress while the body is read.
 */
public class ProgressDownloadClient {

    public interface ProgressListener {
        /**
         * done is true on the read that returns -1. contentLength is -1 when the response gives no
         * length.
         */
        void update(long bytesRead, long contentLength, boolean done);
        void onComplete(String url, ResponseBody body);
        void onFailed(String url, int statusCode, Exception e);
    }

    /**
     * Returns at once. The listener methods run on an OkHttp background thread, not the UI
     * thread. onComplete gets the body unread; update is called as the listener reads it, and the
     * listener must close it. An IOException before a response gives statusCode 0.
     */
    public void run(Context context, final String url, final ProgressListener progressListener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // A single timeout in seconds, taken from an integer resource, is used for connect, write
        // and read.
        int timeout = context.getResources().getInteger(R.integer.connect_timeout_second);
        // A new client is built on every run, so downloads share no connection pool or dispatcher.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                // 読み込みの進捗を通知するボディに差し替える
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // As a network interceptor it wraps the body of each network response,
                        // including each hop of a redirect.
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                .build();
                    }
                })
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressListener.onFailed(url, 0, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only exactly 200 counts as success. Other 2xx codes, such as 206, go to
                // onFailed.
                if (response.code() == 200) {
                    progressListener.onComplete(url, response.body());
                } else {
                    // Closed here because onFailed never receives the body. statusCode is then the
                    // HTTP code, for example 404, and the exception is null.
                    response.close();
                    progressListener.onFailed(url, response.code(), null);
                }
            }
        });
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so every caller of source() shares one counting stream and
            // one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Lives in the anonymous source, so each ProgressResponseBody counts from zero
                // only once.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // 読み終わりは-1が返る
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Called on every read, including the final -1, so done is reported once, at
                    // the end. For example, reads of 400, 400 and 200 bytes on a 1000-byte body
                    // report 400, 800, 1000, and then 1000 with done. A reader that stops early
                    // never sees done.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
