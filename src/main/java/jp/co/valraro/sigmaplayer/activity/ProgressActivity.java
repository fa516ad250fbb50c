/*
 * Base activity that lays a full-screen circular progress view over its own layout and keeps the
 * local content database in step with the server copy. contentDatabaseFileCheck starts the chain.
 * With a network, it downloads when no local file exists, or when the server's Last-Modified is
 * newer or the local database is unavailable, and otherwise applies the local file. With no
 * network or a failed request, contentDatabaseFileDownloadError applies an existing local file or
 * offers a retry dialog. Every change to the three progress fields is posted with runOnUiThread.
 * applyContentDatabaseFile does nothing unless a subclass overrides it.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;
import jp.co.valraro.sigmaplayer.utils.OkHttpUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;
import jp.co.valraro.sigmaplayer.view.ProgressCircle;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * ダウンロード中や処理中に表示する円形の進捗の機能を持つActivity<br>
 */
public abstract class ProgressActivity extends AppCompatActivity {

    private static final String TAG = "ProgressActivity";
    /**
     * This is non-null only while the overlay is attached. The circle and text fields are set and
     * cleared together with it, so a null here means there is no overlay.
     */
    private View downloadProgressView;
    private ProgressCircle viewProgressCircle;
    private TextView textViewProgress;

    /**
     * 進捗表示が出ている状態で、戻るボタンを無効にする
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes BACK while an overlay is showing, so the user cannot leave
        // mid-download. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                // Activityのビューにダウンロードの進捗表示が出ている場合は戻るボタン無効
                Utils.isShowingProgress(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ダウンロードサービスが起動していない場合は、残っている進捗表示を消す。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If no ContentDownloadService is running when the activity resumes, any overlay left from
        // an earlier download is stale, so it is removed.
        if (!Utils.isServiceRunning(this, ContentDownloadService.class)) {
            closeDownloadProgress();
        }
    }

    /**
     * ダウンロード中の進捗表示を消す
     */
    protected void closeDownloadProgress() {
        // Posted to the UI thread because callers include network callbacks and views may only be
        // changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadProgressView != null) {
                    Log.d(getClass().getSimpleName(), "closeDownloadProgress");
                    // 生成時に全画面表示にしているので、生成時とは逆にViewGroupの参照を取得して破棄する。
                    ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).removeView(downloadProgressView);
                    // Clearing all three references lets setDownloadProgress see that the overlay
                    // has to be reopened.
                    downloadProgressView = null;
                    viewProgressCircle = null;
                    textViewProgress = null;
                }
            }
        });
    }

    /**
     * ダウンロードの進捗表示を出す
     */
    protected void openDownloadProgress() {
        // Any existing overlay is removed first, so at most one is attached. The close task is run
        // or queued before the open task posted next.
        closeDownloadProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getClass().getSimpleName(), "openDownloadProgress");
                // The overlay goes into the layout's first child. That child must be a
                // RelativeLayout so the MATCH_PARENT params cover it fully, and any other root
                // throws IllegalStateException.
                ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                if (!(rootView instanceof RelativeLayout)) {
                    throw new IllegalStateException(getClass().getSimpleName() + "のルートビューはRelativeLayoutではない");
                }
                downloadProgressView = LayoutInflater.from(ProgressActivity.this).inflate(R.layout.layout_download_progress, null);
                downloadProgressView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                downloadProgressView.setLayoutParams(params);
                rootView.addView(downloadProgressView);
                viewProgressCircle = (ProgressCircle) downloadProgressView.findViewById(R.id.viewProgressCircle);
                // The maximum of 100 matches rate being a percentage, so setProgress((int) 42.7f)
                // fills 42 of 100.
                viewProgressCircle.setMax(100);
                textViewProgress = (TextView) downloadProgressView.findViewById(R.id.textViewProgress);
                // Starts the display at 0%. By now downloadProgressView is non-null, so
                // setDownloadProgress does not reopen the overlay.
                setDownloadProgress(0.0f);
            }
        });
    }

    /**
     * ダウンロードの進捗を変更する。
     * ダウンロードの進捗を表示しようとする場合は常にこのメソッドを使うこと。
     * このメソッドを使用すると、ダウンロードの進捗表示が出ていない場合は必要な処理を実行してくれる。
     *
     * @param rate 進捗率(パーセント)
     */
    protected void setDownloadProgress(final float rate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay opens on demand. This runs on the UI thread, where runOnUiThread
                // executes immediately, so openDownloadProgress has set viewProgressCircle and
                // textViewProgress before the next lines use them.
                if (downloadProgressView == null) {
                    openDownloadProgress();
                }
                Log.d(getClass().getSimpleName(), "rate: " + rate);
                viewProgressCircle.setProgress((int) rate);
                // The circle uses the truncated int while the text rounds, so a rate of 42.7 fills
                // 42 on the circle but shows "43％".
                textViewProgress.setText(String.format("%.0f％", rate));
            }
        });

    }

    /**
     * ローカルにあるコンテンツデータベースがサーバー上にあるものと
     * 最新の状態か否かチェックする。
     */
    public void contentDatabaseFileCheck() {
        // Without a network, the code goes straight to the error path, which still applies a local
        // file if one exists.
        if (Utils.canConnectNetwork(this)) {
            // ネットワークは接続可能
            downloadFileIfUpdate();
        } else {
            // ネットワーク接続不可能
            contentDatabaseFileDownloadError();
        }
    }

    /**
     * サーバー上のsqliteファイルがローカルのものよりも新しかった場合にダウンロードする<br>
     */
    private void downloadFileIfUpdate() {
        final File contentDatabaseFile = Utils.getContentDatabaseFile(this);
        // A missing file skips the timestamp request and downloads straight away.
        if (!contentDatabaseFile.exists()) {
            // ローカルの領域にコンテンツデータベースファイルがない
            Log.d(TAG, "コンテンツデータベースファイルは存在しない。ダウンロードする。");
            contentDatabaseFileDownload();
        } else {
            // ローカルにコンテンツデータベースファイルがある
            // タイムスタンプを比較
            final Date localFileLastModifiedDate = new Date();
            localFileLastModifiedDate.setTime(contentDatabaseFile.lastModified());
            Log.d(getClass().getName(), "local file lastModified: "
                    + LocalDatabaseHelper.MY_LIBRARY_TIMESTAMP_FORMAT.format(localFileLastModifiedDate));
            // Asks for the Last-Modified of the same URL that contentDatabaseFileDownload fetches.
            OkHttpUtils.getLastModified(this, getString(R.string.sigmaplayer_db_url),
                    new OkHttpUtils.OnLastModifiedConfirmListener() {
                        @Override
                        public void onSuccess(String url, Date lastModified) {
                            final ContentDatabaseHelper contentDatabaseHelper =
                                    new ContentDatabaseHelper(ProgressActivity.this);

                            // Example: a local time of 1000 ms and a server time of 2000 ms means
                            // a download. Equal times download only when the helper reports the
                            // local database unavailable.
                            final boolean needDownload = localFileLastModifiedDate.getTime() < lastModified.getTime() ||
                                    contentDatabaseHelper.unavailable();
                            if (needDownload) {
                                // サーバーファイルに更新あり、またはローカルファイルが使用できない
                                Log.d(ProgressActivity.this.getClass().getName(), "サーバーファイルの方が新しいので更新");
                                contentDatabaseFileDownload();
                            } else {
                                // ローカルファイルを更新する必要なし
                                Log.d(ProgressActivity.this.getClass().getName(), "更新は必要ない。現在のローカルデータベースをUIに反映する");
                                applyContentDatabaseFile();
                            }
                        }

                        @Override
                        public void onFailed(String url, IOException e) {
                            // 確認に失敗した場合は、ローカルのデータベースを反映する
                            contentDatabaseFileDownloadError();
                        }
                    });
        }
    }

    /**
     * コンテンツデータベースsqliteのダウンロードを行う
     */
    private void contentDatabaseFileDownload() {
        // Each download builds its own client, with the one resource timeout applied to connect,
        // write and read.
        Request downloadRequest = new Request.Builder().url(getString(R.string.sigmaplayer_db_url)).build();
        // OkHttpClientのconnectionTimeout等の設定
        int connectTimeoutSeconds = getResources().getInteger(R.integer.connect_timeout_second);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        okHttpClient.newCall(downloadRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                contentDatabaseFileDownloadError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                int status = response.code();
                // Only 200 counts as success. Any other code ends in a toast without calling
                // contentDatabaseFileDownloadError, so no file is applied and no retry is offered.
                if (status == 200) {
                    // レスポンスからバイト配列を取得
                    byte[] bytes;
                    ResponseBody body = response.body();
                    try {
                        // The whole body is read into memory before anything is written. A read
                        // failure goes to the error path and skips the write.
                        bytes = body.bytes();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(getClass().getName(), "レスポンスボディからbytes()で内容を読み込めなかった");
                        contentDatabaseFileDownloadError();
                        return;
                    }
                    // バイト配列をファイルに書き込む
                    File localContentDatabaseFile = getDatabasePath(getString(R.string.sigmaplayer_db_name));
                    File fileDir = new File(localContentDatabaseFile.getParent());
                    // FileOutputStream does not create missing parent directories, so the database
                    // directory is made here on first use.
                    if (!fileDir.exists()) {
                        // 保存先フォルダがまだ作られていない
                        fileDir.mkdirs();
                    }
                    // Try-with-resources closes the stream even when the write fails. A failed
                    // write is only logged, and the code below still applies the file.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(localContentDatabaseFile)) {
                        fileOutputStream.write(bytes);
                        Log.d(getClass().getName(), "ダウンロード完了");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(getClass().getName(), "ファイルに書き込めなかった");
                    }
                    // 書き込みの成否にかかわらずオープンを試みる
                    applyContentDatabaseFile();
                } else {
                    // The body of a non-200 response is never read, so the response is closed here
                    // to release the connection.
                    response.close();
                    // 503エラーの場合はサーバメンテナンス中の可能性が高い
                    if (status == 503) {
                        // A 503 gets its own message. Every other status is logged and formatted
                        // into a generic download-failure message.
                        showToast(getString(R.string.service_temporarily_unavailable));
                    } else {
                        Log.e(getClass().getName(), "sqliteファイルのダウンロードに失敗。ステータスコード: " + status);
                        String message = getString(R.string.failed_download_sqlite, status);
                        showToast(message);
                    }
                }
            }
        });
    }

    /**
     * ダウンロード失敗時の処理<br>
     * ローカルにsqliteファイルがある場合は、即コンテンツを表示する。
     * ローカルにsqliteファイルがない場合は、ユーザーに通知してリトライを確認する。
     */
    public void contentDatabaseFileDownloadError() {
            // ローカルにsqliteファイルがある場合は、即コンテンツを反映する
            if (getDatabasePath(getString(R.string.sigmaplayer_db_name)).exists()) {
                // When a local file exists, errors fall back to it with no toast and no dialog.
                applyContentDatabaseFile();
                return;
            }

            // ローカルにsqliteファイルがない場合
            // UIスレッドで処理
            runOnUiThread(new Runnable() {
                // This is reached from network callbacks, so the toast and dialog are built inside
                // this UI-thread task. OK restarts the whole check through
                // contentDatabaseFileCheck, and Cancel only dismisses, leaving no database
                // applied.
                @Override
                public void run() {
                    // ことわりToastを表示
                    Toast.makeText(ProgressActivity.this, getString(R.string.network_timeout_or_can_not_connect), Toast.LENGTH_LONG).show();
                    // アラートを表示
                    new AlertDialog.Builder(ProgressActivity.this)
                            .setMessage(getString(R.string.confirm_update))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "contentDatabaseFileDownloadError() AlertDialog#PositiveButton#onClick()");
                                    // リトライ
                                    contentDatabaseFileCheck();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                }
            });
    }

    /**
     * Toastの表示<br>
     */
    public void showToast(final String message) {
        // Posted through runOnUiThread so the download callbacks above can call it from their
        // worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProgressActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called when the local database file should be used, including from OkHttp's enqueue callback
     * in contentDatabaseFileDownload. An override that touches views must therefore switch to the
     * UI thread itself.
     */
    protected void applyContentDatabaseFile() {}

}
