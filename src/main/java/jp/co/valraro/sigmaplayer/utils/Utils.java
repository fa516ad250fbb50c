/*
 * Static helpers shared by screens. They cover a network check, file deletion and app storage
 * paths, and a full-screen progress overlay added to an activity's root layout. They also include
 * two Google Play Billing flows for the custom playback purchase, an OK-only alert dialog, and
 * service and string checks. openProgress, closeProgress and showDialog post their work to the UI
 * thread, so they can be called from any thread and run in the order they were posted. Each
 * billing flow opens the overlay, connects, queries cached in-app purchases, and closes the
 * overlay in each branch of onBillingSetupFinished.
 */
package jp.co.valraro.sigmaplayer.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.File;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.CustomSettingActivity_;
import jp.co.valraro.sigmaplayer.activity.VocabularyBuyActivity_;
import jp.co.valraro.sigmaplayer.application.Setting;

public class Utils {
    /**
     * True only when an active network exists and reports itself connected; reading it needs the
     * ACCESS_NETWORK_STATE permission.
     */
    public static boolean canConnectNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * ファイル再帰削除
     * @param file 対象ファイル
     */
    public static void recursiveDeleteFile(File file){
        // Works depth first: children are deleted before their parent because File.delete only
        // removes empty directories. A missing file returns at once. Delete results are ignored,
        // so a child that fails to delete leaves its parent in place.
        if(!file.exists()) {
            return;
        }

        if(file.isDirectory()) {
            for(File child : file.listFiles()) {
                recursiveDeleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * ダウンロードファイルの保存先を返す
     * @param context 対象コンテキスト
     * @param contentDirectory コンテンツ毎のディレクトリ
     * @return ダウンロードファイルの保存先
     */
    public static String getDownloadFilesSaveDirectory(Context context, String contentDirectory) {
        // Resolves to the files dir, then the folder name from the resource, then
        // contentDirectory; for example, contentDirectory "abc" gives filesDir/folder/abc. mkdirs
        // also creates missing parents. Its result is ignored, so the path is returned even if
        // creation failed.
        File filesDir = new File(context.getFilesDir() + "/" +
            context.getString(R.string.download_files_save_directory) + "/" + contentDirectory);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        return filesDir.getPath();
    }

    public static File getContentDatabaseFile(Context context) {
        // Only resolves the path from the database name resource; the database is neither created
        // nor opened.
        return context.getDatabasePath(
                context.getString(R.string.sigmaplayer_db_name));
    }

    public static void openProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // activityのルートレイアウトを取得
                ViewGroup rootLayout =
                        (ViewGroup)activity.findViewById(android.R.id.content);

                // 進捗表示を追加するルートビュー
                ViewGroup progressLayout =
                        (ViewGroup)rootLayout.getChildAt(0);
                // The overlay is added to the first child of the content view, which must be a
                // RelativeLayout. Otherwise this throws on the UI thread, not in the caller.
                if (!(progressLayout instanceof RelativeLayout)) {
                    throw new IllegalStateException(activity.getClass().getSimpleName() +
                                "のルートビューはRelativeLayoutではない");
                }
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated without a parent, so its own layout params are dropped. The
                // MATCH_PARENT params below make it cover the whole RelativeLayout.
                View progressView = inflater.inflate(R.layout.layout_progress, null);
                progressView.setVisibility(View.VISIBLE);
                progressView.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        )
                );
                // Added as the last child, so it is drawn over the existing content. closeProgress
                // and isShowingProgress find it by R.id.progressView, so layout_progress must
                // carry that id. Each openProgress adds one more overlay, and each closeProgress
                // removes one.
                progressLayout.addView(progressView);
            }
        });
    }

    public static void closeProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // activityのルートレイアウトを取得
                ViewGroup rootLayout =
                        (ViewGroup)activity.findViewById(android.R.id.content);

                View progressView = activity.findViewById(R.id.progressView);
                // Closing when no overlay is present is a no-op.
                if (progressView == null) {
                    // 進捗表示の View が無い状態
                    return;
                }
                // Removes the overlay from the same first child that openProgress added it to.
                ViewGroup progressLayout = (ViewGroup)rootLayout.getChildAt(0);
                progressLayout.removeView(progressView);
            }
        });
    }

    /**
     * Checks on the caller's thread without posting. Right after openProgress it returns false
     * until the posted Runnable has run, so call it on the UI thread.
     */
    public static boolean isShowingProgress(Activity activity) {
        View progressView = activity.findViewById(R.id.progressView);
        return progressView != null;
    }

    /**
     * Consumes the custom playback purchase so it can be bought again, then marks it as not
     * purchased in Setting; toasts report each outcome. Unlike confirmPurchaseAndOpenNextActivity,
     * this consumes a matching purchase whatever its purchase state.
     */
    public static void consumeCustom(final Activity activity) {
        openProgress(activity);

        // The builder needs a purchases listener; this one ignores updates, as this flow starts no
        // purchase.
        final BillingClient billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only OK counts as connected; any other code shows the toast below and closes the
                // overlay without querying.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // GooglePlayと接続が成功した場合
                    PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchasedList = result.getPurchasesList();
                    // A null or an empty list both mean there is no purchase history. In that case
                    // the connection is ended and the overlay is closed.
                    if (purchasedList == null || purchasedList.size() == 0) {
                        Toast.makeText(activity, "購入履歴はありません", Toast.LENGTH_SHORT).show();
                        billingClient.endConnection();
                        closeProgress(activity);
                    }else {
                        String featureCustomPlayer =
                                activity.getString(R.string.feature_custom_player);
                        for (Purchase purchase : purchasedList) {
                            if (purchase.getSku().equals(featureCustomPlayer)) {
                                // カスタム再生機能は購入済み：消費の実行
                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                // The connection has to stay open until the consumption answers,
                                // so endConnection and closeProgress run inside this listener. The
                                // return below ends the loop and skips the not-purchased branch.
                                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                        if (billingResult.getResponseCode() ==
                                                BillingClient.BillingResponseCode.OK){
                                            Toast.makeText(activity, "消費しました。", Toast.LENGTH_SHORT).show();

                                            // 購入状態を未購入に戻す
                                            Setting setting = new Setting(activity);
                                            // The local flag is reset only after Google Play
                                            // confirms the consumption.
                                            setting.setPurchasedCustomPlay(false);
                                        }else{
                                            Toast.makeText(activity, "消費に失敗しました。",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        billingClient.endConnection();
                                        closeProgress(activity);
                                    }
                                });
                                return;
                            }
                        }
                        // カスタム再生未購入
                        billingClient.endConnection();
                        Toast.makeText(activity, "カスタム再生は購入していません。",
                                Toast.LENGTH_SHORT).show();
                        closeProgress(activity);
                    }

                } else {
                    // GooglePlayと接続失敗した場合
                    Toast.makeText(activity, "GooglePlayに接続できませんでした。",
                            Toast.LENGTH_SHORT).show();
                    closeProgress(activity);
                }
            }

            // Nothing is done here, so the overlay is closed only through onBillingSetupFinished.
            @Override
            public void onBillingServiceDisconnected() {
                // リトライ処理　今回は特に何もしない
            }
        });
    }

    /**
     * カスタム再生機能の購入状況を確認し、購入済みの場合はカスタム再生の設定画面を、
     * 未購入の場合は購入画面を開く。
     * @param activity このメソッドを呼び出す activityクラス
     */
    public static void confirmPurchaseAndOpenNextActivity(final Activity activity) {
        Log.d(Utils.class.getSimpleName(), "#confirmPurchaseAndOpenNextActivity()");
        // A purchase counts only when its SKU matches feature_custom_player and its state is
        // PURCHASED, so a pending purchase opens the buy screen. This flow only ever sets the
        // Setting flag to true.
        openProgress(activity);
        final BillingClient billingClient = BillingClient
                .newBuilder(activity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                }).build();
        //Google Playへの接続開始要求
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // GooglePlayと接続成功
                    Log.d(Utils.class.getSimpleName(), "GooglePlayと接続成功");
                    // 購入履歴一覧を取得
                    PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchases = result.getPurchasesList();
                    Log.d(Utils.class.getSimpleName(), "購入済みアイテム: " + purchases);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (purchases != null && purchases.size() > 0) {
                            // 購入履歴の有無を確認
                            String featureCustomPlayer =
                                    activity.getString(R.string.feature_custom_player);
                            for (Purchase purchase: purchases) {
                                // 購入履歴に基づいて購入状態を更新
                                if (purchase.getSku().equals(featureCustomPlayer)
                                        && purchase.getPurchaseState()
                                            == Purchase.PurchaseState.PURCHASED) {
                                    Log.d(Utils.class.getSimpleName(),
                                            "カスタム再生機能は購入済み");
                                    // カスタム再生機能は購入済み：購入状態を保存
                                    Setting setting = new Setting(activity);
                                    setting.setPurchasedCustomPlay(true);

                                    // Queued before startActivity, so the overlay is removed from
                                    // this activity. The return below skips the closeProgress that
                                    // follows the loop.
                                    closeProgress(activity);

                                    // カスタム再生の設定画面を開く
                                    Intent intent = new Intent(activity, CustomSettingActivity_.class);
                                    // 既存の画面があればその上の画面を閉じて表示
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                    billingClient.endConnection();
                                    return;
                                }
                            }
                            // カスタム再生機能は未購入：購入画面を起動
                            Log.d(Utils.class.getSimpleName(), "カスタム再生機能の購入履歴なし。カスタム再生機能購入画面を開く");
                            Intent intent = new Intent(activity, VocabularyBuyActivity_.class);
                            // 既存の画面があればその上の画面を閉じて表示
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        } else {
                            // 購入履歴がない場合：未購入として購入画面を起動
                            Log.d(Utils.class.getSimpleName(), "課金アイテムの購入履歴なし。カスタム再生機能購入画面を開く");
                            Intent intent = new Intent(activity, VocabularyBuyActivity_.class);
                            // 既存の画面があればその上の画面を閉じて表示
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                        billingClient.endConnection();
                    }
                    // Also runs after the buy screen is launched, so the overlay is removed in
                    // both not-purchased branches.
                    closeProgress(activity);
                }else{
                    Log.d(Utils.class.getSimpleName(), "GooglePlayと接続失敗");
                    closeProgress(activity);
                    // GooglePlayと接続失敗したのでダイアログを表示
                    Utils.showDialog(activity, activity.getString(R.string.error),
                            activity.getString(R.string.could_not_connect_with_google_play), null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // リトライ処理　今回は特に何もしない
            }
        });
    }

    public static void showDialog(final Activity activity,
                                  final String title, final String message,
                                  final DialogInterface.OnClickListener onClickListener) {
        // The activity must still be alive when the Runnable runs, because the dialog attaches to
        // its window.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * サービスが実行中か否かを返す
     * @param context コンテキスト
     * @param classService 確認したいサービスのクラス
     * @return true:起動中、false:停止中
     */
    public static boolean isServiceRunning(Context context, Class<?> classService) {
        ActivityManager manager = (ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE);
        boolean running = false;
        // Compares fully qualified class names and stops at the first match, so a subclass of
        // classService does not count. On recent Android releases, getRunningServices returns only
        // the caller's own services.
        for(ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if(classService.getName().equals(serviceInfo.service.getClassName())){
                running = true;
                break;
            }
        }
        return running;
    }

    public static boolean isEmpty(String input) {
        // Whitespace is not trimmed, so " " is not empty.
        return input == null || input.isEmpty();
    }
}
