/*
 * A started, unbound Android service that turns a DOWNLOAD intent into a foreground download of
 * one zip file. It picks the zip URL from the DownloadItem by product id or by the custom flag.
 * ProgressDownloadClient streams the file while progress is broadcast. The entries are then
 * unzipped into one save directory and the result is written to the local library table. If a
 * license was supplied, the service next posts it to the downloadable-count API. Each finishing
 * path broadcasts an outcome, removes the notification and calls stopSelf with its own startId.
 */
package jp.co.valraro.sigmaplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.utils.ProgressDownloadClient;
import jp.co.valraro.sigmaplayer.utils.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDownloadService extends Service {

    private static final String TAG = "ContentDownloadService";

    /**
     * One fixed id is used for every start, so each start replaces the single download
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * These fields hold the request of the latest DOWNLOAD start. A later start overwrites them,
     * so startDownload hands each download's own values on to its callbacks.
     */
    private int downloadProcessProductId;
    private DownloadItem downloadProcessDownloadItem;
    private boolean downloadProcessLibraryUse;
    private Library downloadProcessLibrary;
    private boolean downloadProcessLibraryZipUpdate;
    /**
     * Null means the count API is skipped and the service stops as soon as the unzip ends.
     */
    private String license;
    /**
     * When true, the vocabulary zip URL is used and the vocabulary timestamp is updated instead of
     * the normal one.
     */
    private boolean isCustom;


    /**
     * Called only on API 26 and up, where NotificationChannel exists. Creating a channel whose id
     * already exists does not add a second channel.
     */
    private String createNotificationChannel(String channelId, String channelName) {
         NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
         NotificationManager notificationManager
                 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         notificationManager.createNotificationChannel(channel);
         return channelId;
    }

    /**
     * The notification carries only the system download icon, with no title or text.
     */
    private void startForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel("sigma_player", "content_download_service");
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download);

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Any earlier notification under the same id is cleared before the foreground one is
        // posted.
        manager.cancel(NOTIFICATION_ID);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Passing true removes the notification. Each finishing path calls this before
     * stopSelf(startId).
     */
    private void stopForeground() {
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When a debugger is attached, onCreate blocks here until the debugger finishes attaching.
        if(Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY here and below means the system does not recreate the service after it
        // is killed, so a null intent is just ignored.
        if(intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if(action == null) return START_NOT_STICKY;
        if(action.equals(Action.DOWNLOAD)) {
            // A missing productId defaults to 0. A non-custom request with 0 then reaches the
            // default branch of the switch and throws.
            downloadProcessProductId = intent.getIntExtra("productId", 0);
            // The downloadItem extra must be present, because its URL getter is called below. The
            // library extra is needed only when the database update branch reads it.
            downloadProcessDownloadItem = (DownloadItem)intent.getSerializableExtra("downloadItem");
            downloadProcessLibraryUse = intent.getBooleanExtra("libraryUse", false);
            downloadProcessLibrary = (Library)intent.getSerializableExtra("library");
            downloadProcessLibraryZipUpdate = intent.getBooleanExtra("libraryZipUpdate", false);
            license = intent.getStringExtra("license");
            isCustom = intent.getBooleanExtra("isCustom", false);

            // The offline check runs before the foreground notification and before DOWNLOAD_START.
            // In that case only a TOAST broadcast with a message goes out.
            if(!Utils.canConnectNetwork(this)) {
                Intent intentToast = new Intent(Action.TOAST);
                intentToast.putExtra("message", getString(R.string.can_not_connect_to_the_network));
                sendBroadcast(intentToast);
                return START_NOT_STICKY;
            }

            //ダウンロードするzipファイルのURL
            String downloadFileZipUrl;
            // Mapping: custom uses the vocabulary URL; productId 1 uses the sample URL; 2 and 4
            // use the full audio URL; 3 and 5 use the ex-content URL. For example, productId 4
            // with isCustom false resolves to getAudioDataUrl().
            if(isCustom) {
                downloadFileZipUrl = downloadProcessDownloadItem.getVocabularyAudioDataUrl();
            } else {
                switch (downloadProcessProductId) {
                    case 1:
                        downloadFileZipUrl = downloadProcessDownloadItem.getSampleAudioDataUrl();
                        break;
                    case 2:
                        downloadFileZipUrl = downloadProcessDownloadItem.getAudioDataUrl();
                        break;
                    case 3:
                        downloadFileZipUrl = downloadProcessDownloadItem.getExContentAudioDataUrl();
                        break;
                    case 4:
                        downloadFileZipUrl = downloadProcessDownloadItem.getAudioDataUrl();
                        break;
                    case 5:
                        downloadFileZipUrl = downloadProcessDownloadItem.getExContentAudioDataUrl();
                        break;
                    default:
                        // This exception is thrown from onStartCommand itself, before
                        // startForeground, so no download or broadcast happens.
                        throw new IllegalArgumentException("無効なproductIdが渡された");
                }
            }


            Log.d(getClass().getName(), "ダウンロードコンテンツのURL: " + downloadFileZipUrl);

            // The service goes foreground first, so the download runs while it is a foreground
            // service.
            startForeground();
            // The startId travels to the callbacks. stopSelf(startId) stops the service only if no
            // newer start has arrived, so an earlier download finishing does not end a later one.
            startDownload(downloadFileZipUrl, startId);
        }
        return START_NOT_STICKY;
    }

    private void startDownload(String downloadFileZipUrl, final int startId) {
        // The current field values are copied into finals so the callbacks keep this request's
        // values even if a newer DOWNLOAD start overwrites the fields.
        final int productId = downloadProcessProductId;
        final DownloadItem downloadItem = downloadProcessDownloadItem;
        final boolean libraryUse = downloadProcessLibraryUse;
        final Library library = downloadProcessLibrary;
        final boolean libraryZipUpdate = downloadProcessLibraryZipUpdate;
        final String license = this.license;
        final boolean isCustom = this.isCustom;

        sendBroadcast(new Intent(Action.DOWNLOAD_START));
        ProgressDownloadClient client = new ProgressDownloadClient();
        client.run(this, downloadFileZipUrl, new ProgressDownloadClient.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // Worked example: 512000 of 2048000 bytes gives 25.0. Results above 100 are capped
                // at 100. A negative result, such as 1000 bytes over a contentLength of -1 giving
                // -100000, is clamped to 0.
                float downloadRate = (float)bytesRead / (float)contentLength * 100f;
                Log.d(ContentDownloadService.this.getClass().getSimpleName(), "download progress: " + downloadRate);
                if(downloadRate > 100.0f) {
                    downloadRate = 100.0f;
                } else if(downloadRate < 0.0f) {
                    downloadRate = 0.0f;
                }

                //ダウンロード進捗をブロードキャストで通知
                Intent intent = new Intent(Action.DOWNLOAD_PROGRESS);
                intent.putExtra("downloadRate", downloadRate);
                sendBroadcast(intent);
            }

            @Override
            public void onComplete(String url, ResponseBody body) {
                Log.d(ContentDownloadService.this.getClass().getSimpleName(), "onComplete");
                // One 1024-byte buffer is reused for every entry, so memory use stays fixed
                // whatever the zip size.
                int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                int readCount = -1;
                //ダウンロードしたファイルの保存場所
                String unzipSaveDirName = new File(url).getName().replace(".zip", "");
                String unzipSaveDirPath = Utils
                        .getDownloadFilesSaveDirectory(ContentDownloadService.this, unzipSaveDirName);
                Log.d(ContentDownloadService.this.getClass().getSimpleName(), "解凍先フォルダ: " + unzipSaveDirPath);


                //ZIPファイルの解凍
                try(ZipInputStream zipInputStream = new ZipInputStream(body.byteStream())) {
                    ZipEntry zipEntry;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        if (zipEntry.isDirectory()) {
                            //zipEntryがディレクトリの場合は何もしない
                            continue;
                        }
                        // Only the entry's last name component is used below, so subfolders are
                        // flattened. Two entries with the same file name in different folders end
                        // as one file, and the later entry overwrites the earlier.
                        File entryFile = new File(zipEntry.getName());
                        //OSXが自動生成するファイルは解凍しない
                        if(entryFile.getPath().contains("__MACOSX")) {
                            continue;
                        }
                        //最初の文字が「.」のファイルは解凍しない
                        if(entryFile.getName().indexOf(".") == 0) {
                            continue;
                        }

                        // FileOutputStream throws an IOException if the file cannot be created,
                        // for instance when the directory is missing. That lands in the catch
                        // below and stops all remaining entries.
                        File file = new File(unzipSaveDirPath + "/" + entryFile.getName());

                        try(FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            // read returns -1 at the end of the current entry only. The outer
                            // loop's getNextEntry then moves on to the next entry.
                            while ((readCount = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fileOutputStream.write(buffer, 0, readCount);
                            }
                        }
                    }
                    // The database is updated only after every entry has been written. On an
                    // IOException, both this update and MOVE_TO_LIBRARY are skipped.
                    applyToPurchaseHistoryDatabase(productId, downloadItem, libraryUse, library, libraryZipUpdate, isCustom);

                    //ライブラリへの移動を通知
                    sendBroadcast(new Intent(Action.MOVE_TO_LIBRARY));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(ContentDownloadService.this.getClass().getSimpleName(), "zipファイルの解凍に失敗");
                }

                //ダウンロード完了をブロードキャストで通知
                sendBroadcast(new Intent(Action.DOWNLOAD_COMPLETE));

                // With a license present, stopping is deferred to the callbacks of the count API
                // call.
                if(license == null) {
                    stopForeground();
                    stopSelf(startId);
                } else {
                    downloadableUpdate(license, startId);
                }
            }

            @Override
            public void onFailed(String url, int statusCode, Exception e) {
                // On a failed download, no files are written, the database is left unchanged and
                // the count API is not called.
                Intent intent = new Intent(Action.DOWNLOAD_COMPLETE);
                //APIレスポンスコード
                intent.putExtra("statusCode", statusCode);
                sendBroadcast(intent);
                Log.e(ContentDownloadService.this.getClass().getSimpleName(), "zipファイルのダウンロードに失敗");
                Log.e(ContentDownloadService.this.getClass().getSimpleName(), "url: " + url);
                Log.e(ContentDownloadService.this.getClass().getSimpleName(), "statusCode :" + statusCode);
                if(e == null) {
                    Log.e(ContentDownloadService.this.getClass().getSimpleName(), "例外なし");
                } else {
                    Log.e(ContentDownloadService.this.getClass().getSimpleName(), "例外あり");
                    e.printStackTrace();
                }
                stopForeground();
                stopSelf(startId);
            }
        });

    }

    /**
     * ダウンロード可能カウントAPIを呼ぶ
     */
    private void downloadableUpdate(String license, final int startId) {
        // The license is posted as a form field to the URL held in string resources. The call is
        // asynchronous, and both of its callbacks end by removing the notification and calling
        // stopSelf(startId).
        sendBroadcast(new Intent(Action.DOWNLOADABLE_UPDATE_START));
        //postするbody
        RequestBody requestBody = new FormBody.Builder()
                .add("license", license)
                .build();

        Request request = new Request.Builder()
                .url(getString(R.string.downloadable_update_url))
                .post(requestBody)
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure reports a count of -1 and no statusCode.
                Intent intent = new Intent(Action.DOWNLOADABLE_UPDATE_END);
                //-1はダウンロード可能回数取得失敗の意味
                intent.putExtra("downloadable_count", -1);
                sendBroadcast(intent);
                stopForeground();
                stopSelf(startId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Intent intent = new Intent(Action.DOWNLOADABLE_UPDATE_END);
                // Only HTTP 200 is parsed. For example, {"downloadable_count":3} yields 3. A body
                // that is not such JSON yields -1 through the catch below.
                if(response.code() == 200) {
                    // string() reads the whole body and closes it, so no separate close is needed
                    // on this path.
                    String responseText = response.body().string();
                    Log.d(ContentDownloadService.this.getClass().getSimpleName(), "downloadable update api response:" + responseText);
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        int count = jsonObject.getInt("downloadable_count");
                        intent.putExtra("downloadable_count", count);
                    } catch (JSONException e) {
                        intent.putExtra("downloadable_count", -1);
                        e.printStackTrace();
                    }
                } else {
                    // A non-200 reply carries only statusCode, with no downloadable_count extra,
                    // and its body is closed unread.
                    intent.putExtra("statusCode", response.code());
                    response.close();
                }
                sendBroadcast(intent);
                stopForeground();
                stopSelf(startId);
            }
        });

    }

    /**
     * ダウンロードしたものをライブラリーテーブルに反映する
     * (with the values of the finished download's own request, not the fields')
     */
    private void applyToPurchaseHistoryDatabase(int downloadProcessProductId, DownloadItem downloadProcessDownloadItem,
                                                boolean downloadProcessLibraryUse, Library downloadProcessLibrary,
                                                boolean downloadProcessLibraryZipUpdate, boolean isCustom) {
        // A new helper is created for each call.
        LocalDatabaseHelper localDatabaseHelper =
                new LocalDatabaseHelper(this);

        // The zip-update flag wins over libraryUse. Both update branches key on the library's id,
        // so the library extra must not be null when either flag is set.
        if(downloadProcessLibraryZipUpdate) {
            if(isCustom) {
                Log.d(TAG, "downloadProcessLibraryZipUpdate: " + true + ", isCustom: " + true);
                localDatabaseHelper.updateLibraryVocabularyTimeStamp(downloadProcessLibrary.getId());
            } else {
                Log.d(TAG, "downloadProcessLibraryZipUpdate: " + true + ", isCustom: " + false);
                localDatabaseHelper.updateLibraryTimeStamp(downloadProcessLibrary.getId());
            }
        } else if(downloadProcessLibraryUse) {
            Log.d(TAG, "downloadProcessLibraryZipUpdate: " + false + ", downloadProcessLibraryUse: " + true);
            // With libraryUse, the existing library id is passed along with the item id and
            // productId. The final branch inserts with only the item id and productId.
            localDatabaseHelper.insertLibrary(downloadProcessLibrary.getId(),
                    downloadProcessDownloadItem.getId(),
                    downloadProcessProductId);
        } else {
            Log.d(TAG, "downloadProcessLibraryZipUpdate: " + false + ", downloadProcessLibraryUse: " + false);
            localDatabaseHelper.insertLibrary(downloadProcessDownloadItem.getId(),
                    downloadProcessProductId);
        }

    }
}
