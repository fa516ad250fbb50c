/*
 * Navigation bar for a course-material screen; it fills a popup menu with custom-play,
 * quick-access and information entries and acts on the one chosen. The owner sets productId,
 * downloadItem, informationUrl and cdNumberUse, and the menu handlers pass these on to the
 * activities they start. Choosing custom play checks the purchase flag, then vocabularyZipCheck
 * compares the stored vocabulary timestamp with the server's Last-Modified date. It then either
 * opens the playback settings or asks the OnLibraryNavigationListener to download. Download and
 * update requests are only delegated to that listener.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.InformationActivity_;
import jp.co.valraro.sigmaplayer.activity.QuickAccessActivity_;
import jp.co.valraro.sigmaplayer.activity.VocabularyAccessActivity_;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.utils.OkHttpUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;

/**
 * 教材画面のナビゲーションフラグメント。
 */
public class NavigationLibraryFragment extends NavigationContentMenuFragment implements PopupMenu.OnMenuItemClickListener {
    public static final String TAG = "NavigationLibraryFragment";

    /**
     * Bound by NavigationLibraryFragment_.onViewChanged and cleared in its onDestroyView.
     */
    public LinearLayout topDivider;
    private String informationUrl;
    private int productId;
    /**
     * Passed unchanged to the quick-access screen as the cdNumberUse extra.
     */
    private boolean cdNumberUse;
    private DownloadItem downloadItem;

    private OnLibraryNavigationListener onLibraryNavigationListener;

    /**
     * メニュー用のリスナーを設定する
     * @param onLibraryNavigationListener 実装したリスナーインスタンス
     */
    public void setOnLibraryNavigationListener(OnLibraryNavigationListener onLibraryNavigationListener) {
        this.onLibraryNavigationListener = onLibraryNavigationListener;
    }

    public String getInformationUrl() {
        return informationUrl;
    }

    public void setInformationUrl(String informationUrl) {
        this.informationUrl = informationUrl;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public boolean isCdNumberUse() {
        return cdNumberUse;
    }

    public void setCdNumberUse(boolean cdNumberUse) {
        this.cdNumberUse = cdNumberUse;
    }

    public DownloadItem getDownloadItem() {
        return downloadItem;
    }

    public void setDownloadItem(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
    }

    /**
     * トップの水平線を除去する
     */
    @Override
    public void goneTopDivider() {
        // Throws if called before the view is bound or after it is destroyed, because topDivider
        // is null then.
        topDivider.setVisibility(View.GONE);
    }

    @Override
    public void afterViews() {
        super.afterViews();
        // Sends popup item clicks from the parent's menu to onMenuItemClick below.
        setOnMenuItemClickListener(this);
    }

    /**
     * メニューにメニュー項目を登録する。
     */
    @Override
    public void buttonContentMenu() {
        // The menu is rebuilt on every press so that the custom-play entry follows the current
        // downloadItem, which must be set before the first press. Each entry's id is its string
        // resource id, and onMenuItemClick switches on that id.
        clearMenuItem();
        //「カスタム再生について」
        addMenuItem(R.string.about_custom_play, getString(R.string.about_custom_play));
        // Custom play is offered only when the item has a vocabulary audio URL.
        if (!Utils.isEmpty(downloadItem.getVocabularyAudioDataUrl())) {
            //「カスタム再生する」
            addMenuItem(R.string.custom_play, getString(R.string.custom_play));
        }
        //「すぐアクセス」
        addMenuItem(R.string.quick_access, getString(R.string.quick_access));
        //「教材情報」
        addMenuItem(R.string.information, getString(R.string.information));

        super.buttonContentMenu(); //fragmentのデフォルト動作（PopupMenuの表示）を行う。
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids match the string resource ids used in buttonContentMenu; an id outside these cases
        // does nothing.
        switch (item.getItemId()) {
            case R.string.about_custom_play:
                Uri customPlayAboutUri = Uri.parse(getString(R.string.about_custom_play_url));
                Intent customPlayAboutIntent = new Intent(Intent.ACTION_VIEW, customPlayAboutUri);
                customPlayAboutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(customPlayAboutIntent);
                // Passing 0, 0 turns off the transition animation for the screen just started.
                getActivity().overridePendingTransition(0, 0);
                break;
            case R.string.custom_play:
                //課金されているか
                Setting setting = new Setting(getContext());
                // Purchasers go straight to the download/update check. Otherwise a purchase prompt
                // appears only when the network is reachable, and a short toast appears when it is
                // not.
                if (setting.isPurchasedCustomPlay()) {
                    vocabularyZipCheck();
                } else {
                    //未購入の場合
                    if (Utils.canConnectNetwork(getContext())) {
                        //購入確認ダイアログを表示
                        Utils.confirmPurchaseAndOpenNextActivity(getActivity());
                    } else {
                        Toast.makeText(getContext(), R.string.can_not_connect_to_the_network, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.string.quick_access:
                // Quick access opens by default; a listener can return false to handle the
                // selection itself.
                boolean show = true;
                if (onLibraryNavigationListener != null) {
                    show = onLibraryNavigationListener.onQuickAccessSelectedListener(this);
                }
                if (show) {
                    showQuickAccess();
                }
                break;
            case R.string.information:
                // Nothing happens when no information URL has been set.
                if (informationUrl != null && !informationUrl.isEmpty()) {
                    //教材情報を表示
                    Intent intent = new Intent(getContext(), InformationActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", informationUrl);
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }
                break;
        }
        // Returning false reports the click to PopupMenu as unhandled, even though the branches
        // above act on it.
        return false;
    }

    /**
     * 自作用の音声があるか確認する。
     * 更新日付を見て、無ければダウンロードするか確認する。
     */
    private void vocabularyZipCheck() {
        LocalDatabaseHelper localDatabaseHelper = new LocalDatabaseHelper(getContext());
        // Expects at least one stored Library row for productId and uses the first one.
        final Library library = localDatabaseHelper.selectByProductId(productId).get(0);
        final String vocabularyAudioDataUrl = downloadItem.getVocabularyAudioDataUrl();

        //既に一度ダウンロードしたことがあるか
        if (!Utils.isEmpty(library.getVocabularyTimestamp())) {
            try {
                // The stored text is parsed with the database's timestamp format; on a
                // ParseException the stack trace is printed and no screen or dialog is shown.
                final Date currentLibraryDate = LocalDatabaseHelper.MY_LIBRARY_TIMESTAMP_FORMAT.parse(library.getVocabularyTimestamp());
                //ダウンロード済みなら、サーバ側のzipが更新されてないか確認してからアクティビティを起動する。
                OkHttpUtils.getLastModified(getContext(), vocabularyAudioDataUrl, new OkHttpUtils.OnLastModifiedConfirmListener() {
                    @Override
                    public void onFailed(String url, IOException e) {
                        Log.d(NavigationLibraryFragment.this.getClass().getSimpleName(), "getLastModified() 更新確認失敗。再生設定へ");
                        startVocabularyAccessActivity();
                    }

                    @Override
                    public void onSuccess(String url, Date date) {
                        Log.d(NavigationLibraryFragment.this.getClass().getSimpleName(), "currentLibraryDate: " + currentLibraryDate + ", server side date: " + date);
                        // Only a strictly newer server time asks for an update: with a stored 1000
                        // ms and a server 1000 ms the settings open, while a server 2000 ms brings
                        // up the update dialog.
                        if (date.getTime() > currentLibraryDate.getTime()) {
                            //zipファイルが更新されている。
                            confirmUpdateLibrary(library.getType(), downloadItem, library);
                        } else {
                            //zipファイルは更新されていない。
                            Log.d(NavigationLibraryFragment.this.getClass().getSimpleName(), "getLastModified ファイルは更新されていない。再生設定画面へ");
                            //再生設定
                            startVocabularyAccessActivity();
                        }
                    }
                });
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            //ダウンロードしたことありません、ダウンロードする？
            String title = downloadItem.getName();
            // The size of the vocabulary audio download is shown in the confirmation text.
            String message = getString(R.string.confirm_download_custom_audio, downloadItem.getVocabularyAudioDataCapacity());
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (onLibraryNavigationListener != null) {
                                // Asks the listener to download with confirmation and overwrite
                                // both true; without a listener, the Download button only closes
                                // the dialog.
                                onLibraryNavigationListener.onUpdate(NavigationLibraryFragment.this, productId, downloadItem, true, library, true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    /**
     * ダウンロード（更新）が必要か確認する。
     * @param type ライブラリのタイプ
     * @param downloadItem ダウンロード項目
     * @param library ライブラリ
     */
    public void confirmUpdateLibrary(final int type, final DownloadItem downloadItem, final Library library) {
            // Update passes type, downloadItem and library to the listener's onUpdate with both
            // flags true; Cancel or a back press only closes the dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.update_information)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (onLibraryNavigationListener != null) {
                                onLibraryNavigationListener.onUpdate(NavigationLibraryFragment.this, type, downloadItem, true, library, true);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
                    .create().show();
    }

    /**
     * クイックアクセス画面へ遷移する。
     * OnLibraryNavigationListenerを設定してもtrueの場合動作する。
     */
    public void showQuickAccess() {
        // Reads the title text, so the view must be bound; the downloadItem extra requires
        // DownloadItem to be Serializable or Parcelable for this putExtra overload.
        Intent intent = new Intent(getContext(), QuickAccessActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cdNumberUse", cdNumberUse);
        intent.putExtra("title", textViewNavigationTitle.getText());
        intent.putExtra("productId", productId);
        intent.putExtra("downloadItem", downloadItem);
        startActivity(intent);
    }

    /**
     * 音声の再生範囲・回数設定画面へ遷移する。
     */
    public void startVocabularyAccessActivity() {
        // Opens the playback range/count screen with the product id and the vocabulary audio URL
        // taken from downloadItem.
        Intent intent = new Intent(getContext(), VocabularyAccessActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("productId", productId);
        intent.putExtra("vocabularyAudioDataUrl", downloadItem.getVocabularyAudioDataUrl());
        startActivity(intent);
    }

    /**
     * メニューイベントを実装する場合に実装するリスナー。
     */
    public interface OnLibraryNavigationListener {
        /**
         * ダウンロード（更新）を要求する。
         * @param libraryNavigationFragment ライブラリ画面のフラグメント
         * @param productId プロダクトID
         * @param downloadItem ダウンロード項目
         * @param isConfirm 確認表示するか
         * @param library ライブラリ
         * @param overwrite 上書きするか
         */
        void onUpdate(NavigationLibraryFragment libraryNavigationFragment, int productId, DownloadItem downloadItem, boolean isConfirm, Library library, boolean overwrite);

        /**
         * すぐアクセス画面へ遷移する際に発生する。
         * @param navigationFragment 選択されたフラグメント
         * @return アクティビティを開く場合はtrue
         */
        boolean onQuickAccessSelectedListener(NavigationContentMenuFragment navigationFragment);
    }
}
