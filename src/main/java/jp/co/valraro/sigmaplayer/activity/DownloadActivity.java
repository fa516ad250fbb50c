/*
 * Shows one downloadable item's purchase and download options and returns the user's choice to the
 * caller as an activity result. afterViews reads the item passed in as an extra and the matching
 * local library record, then sets each row's visibility, label, price and button state. The free,
 * purchase and extra buttons carry numeric tags that are sent back as the product id, and the
 * stored library type is compared against those same numbers. A licence typed by the user is
 * posted to a check API off the main thread, and a valid reply leads to a confirmation dialog that
 * also ends the activity with a result. libraryUse and library are filled in afterViews and read
 * again whenever a result is built, so afterViews must run before any button or dialog finishes
 * the screen.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.utils.PicassoUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;
import jp.co.valraro.sigmaplayer.view.BookImageView;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views below are bound only after the layout is inflated, and afterViews is the first place
 * that uses them.
 */
@EActivity(R.layout.activity_download)
public class DownloadActivity extends AppCompatActivity {

    /**
     * The item to show, taken from the launching intent; afterViews reads it at once, so the
     * intent must carry it.
     */
    @Extra
    public DownloadItem downloadItem;

    /**
     * レイアウト
     */
    @ViewById
    public BookImageView imageViewBook; // 画像
    @ViewById
    public TextView textViewTitle; // 本の名前
    @ViewById
    public View viewFreeDownload; // 無料サンプルDLのロー
    @ViewById
    public TextView textViewFreeDownloadLabel; // 無料サンプルDLの文言
    @ViewById
    public Button buttonFreeDownloadOutlet; // 無料サンプルDLのボタン
    @ViewById
    public View viewPurchaseVersion; // 購入版のロー
    @ViewById
    public TextView textViewPurchaseVersionLabel; // 購入版の文言
    @ViewById
    public Button buttonPurchaseVersionOutlet; // 購入版のボタン
    @ViewById
    public View viewExtraContent; // エクストラコンテンツのロー
    @ViewById
    public TextView textViewExtraContentLabel; // エクストラコンテンツの文言
    @ViewById
    public Button buttonExtraContentOutlet; // エクストラコンテンツのボタン
    @ViewById
    public View viewLicense; // ライセンス入力ロー
    @ViewById
    public EditText editTextLicense; // ライセンス登録アイコン
    @ViewById
    public TextView textViewCustomPlaySupported; // カスタム再生対応可否を出すTextView
    @ViewById
    public ImageView buttonDone; // 完了ボタン
    // 本の画像用drawable
    private Drawable drawableBookDefault;
    // Whether the product has been downloaded
    private boolean libraryUse;
    // Product downloaded
    private Library library;

    @AfterViews
    public void afterViews() {
        // The custom-play note shows only when the item has a vocabulary audio URL; only null
        // hides it, so an empty string still counts as present.
        textViewCustomPlaySupported.setVisibility(downloadItem.getVocabularyAudioDataUrl() == null ?
                View.GONE : View.VISIBLE);
        // ライブラリのDL状況を確認
        LocalDatabaseHelper dbHelper = new LocalDatabaseHelper(this);
        // Only the first stored library row for this product id is used. When there is none,
        // libraryUse is false and library stays null, and both values are passed back with every
        // result.
        List<Library>  libraries = dbHelper.selectByProductId(downloadItem.getId());
        if (libraries.size() > 0) {
            library = libraries.get(0);
            libraryUse = true;
        } else {
            libraryUse = false;
        }
        // ここではLicenseをなんとなく入力できないように
        editTextLicense.setFilters(new InputFilter[] {
                // 半角英数字
                new InputFilter() {
                    // An insertion is kept whole only if every character is an ASCII letter or
                    // digit; otherwise all of it is dropped, so pasting "AB-12" inserts nothing
                    // rather than "AB12". A deletion arrives as an empty source, fails the pattern
                    // and returns "", which has the same effect as accepting it.
                    @Override
                    public CharSequence filter(
                            CharSequence source, int start, int end,
                            Spanned dest, int dstart, int dend) {
                        if (source.toString().matches("^[0-9a-zA-Z]+$")) {
                            return source;
                        } else {
                            return "";
                        }
                    }
                }
        });
        editTextLicense.setOnKeyListener(new View.OnKeyListener() {
            // Consuming Enter on key-down keeps the field to one line and stops the key's default
            // action; every other key, and every key-up, falls through.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                return false;
            }
        });
        // ゲッターで取り出す役
        DownloadItem di = downloadItem;
        // エクストラコンテンツが空ならロー非表示
        if (Utils.isEmpty(di.getExContentProductIdAndroid())) {
            // エクストラコンテンツ IDなし
            Log.d(getClass().getName(), "エクストラコンテンツなし");
            // Hiding the row here covers both branches below, which hide it again under the same
            // test.
            viewExtraContent.setVisibility(View.GONE);
        } else {
            Log.d(getClass().getName(), "エクストラコンテンツあり: " + di.getExContentProductIdAndroid());
        }
        // 影は画像の読み込み成功後に付ける
        imageViewBook.setUseShadow(false);
        // 画像
        if (!Utils.isEmpty(di.getThumbUrl())) {
            // onCreate loads the placeholder drawable before afterViews runs, so it is set by this
            // point. The shadow is switched on only when the remote image loads; on an error the
            // placeholder stays, with no shadow.
            PicassoUtils.loadImage(
                    this,
                    di.getThumbUrl(),
                    drawableBookDefault,
                    imageViewBook,
                    new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            imageViewBook.setUseShadow(true);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    }
            );
        } else {
            imageViewBook.setImageDrawable(drawableBookDefault);
        }
        // 商品名
        textViewTitle.setText(di.getName());
        // 有料版か、無料配布のみか
        if (!Utils.isEmpty(di.getProductIdAndroid())) {
            // A non-empty Android product id selects the paid layout. Tags 1, 2 and 3 go on the
            // free, purchase and extra buttons; buttonDownloadOutlet returns the tag as productId,
            // and the switch below compares the library type against the same numbers.
            Log.d(getClass().getName(), "有料版");
            // 有料版 setting button Tag
            buttonFreeDownloadOutlet.setTag(1);
            buttonPurchaseVersionOutlet.setTag(2);
            buttonExtraContentOutlet.setTag(3);

            // サンプルがある場合とない場合がある
            if (di.getSampleAudioDataUrl() != null) {
                // 無料サンプル
                textViewFreeDownloadLabel.setText(getString(R.string.free_sample_download, di.getSampleAudioDataCapacity()));
                // ボタンの状態変更
                buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_downroad));
            } else {
                // サンプルがない場合はローを非表示
                viewFreeDownload.setVisibility(View.GONE);
            }
            // 有料版
            textViewPurchaseVersionLabel.setText(getString(R.string.purchase_version, di.getAudioDataCapacity()));
            // The price is shown as a yen sign followed by the value exactly as getPrice returns
            // it, so a price of 1200 shows as "¥1200".
            buttonPurchaseVersionOutlet.setText("¥" + di.getPrice());
            buttonPurchaseVersionOutlet.setBackground(getDrawable(R.drawable.icon_yen));
            // エクストラ
            if (!Utils.isEmpty(di.getExContentProductIdAndroid())) {
                textViewExtraContentLabel.setText(getString(R.string.extra_content, di.getExAudioDataCapacity()));
                // In the paid layout the extra starts disabled with a grey icon. It is enabled
                // below only when the library type is 2, so it cannot be bought before the full
                // version is stored.
                buttonExtraContentOutlet.setEnabled(false);
                buttonExtraContentOutlet.setText("¥" + di.getExContentPrice());
                buttonExtraContentOutlet.setTextColor(getResources()
                        .getColor(R.color.extra_content_button_text_color));
                buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_yen_gray));
            } else {
                viewExtraContent.setVisibility(View.GONE);
            }
            //--------------------------------------------------------------------------------
            // Purchase status of products
            if (libraryUse) {
                // Purchased
                int type = library.getType();
                // Type 1 checks off only the sample. Type 2 also checks off the full version and
                // unlocks the extra if there is one. Type 3 checks off all three. Any other type
                // leaves the buttons as set above.
                switch (type) {
                    case 1:
                        // Free version is already downloaded
                        buttonFreeDownloadOutlet.setEnabled(false);
                        buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // Delete Description and Button
                        buttonFreeDownloadOutlet.setText("");
                        break;
                    case 2:
                        // Purchased
                        buttonPurchaseVersionOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonPurchaseVersionOutlet.setText("");
                        buttonPurchaseVersionOutlet.setBackground(getDrawable(R.drawable.icon_chack));

                        buttonFreeDownloadOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonFreeDownloadOutlet.setText("");
                        buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // If there are extras, they can be purchased
                        if (!Utils.isEmpty(di.getExContentProductIdAndroid())) {
                            // Black label text, the enabled text colour and the yen icon reverse
                            // the grey, disabled state the extra was given above.
                            textViewExtraContentLabel.setTextColor(Color.BLACK);
                            buttonExtraContentOutlet.setEnabled(true);
                            buttonExtraContentOutlet.setTextColor(getResources()
                                    .getColor(R.color.extra_content_button_enable_text_color));
                            buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_yen));
                        }
                        break;
                    case 3:
                        // Purchased
                        // Setting text of extra
                        textViewExtraContentLabel.setTextColor(Color.BLACK);
                        // Setting button of extra
                        buttonExtraContentOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonExtraContentOutlet.setText("");
                        buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // Description and button of free sample downloads cannot be downloaded
                        buttonFreeDownloadOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonFreeDownloadOutlet.setText("");
                        buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // Paid version button of purchase version can not be downloaded
                        buttonPurchaseVersionOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonPurchaseVersionOutlet.setText("");
                        buttonPurchaseVersionOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        break;
                }
            }
            //--------------------------------------------------------------------------------
            // ライセンス入力の有無
            if (di.isLicenseFlg()) {
                // The licence row appears only for a paid item with the licence flag set; the free
                // layout always hides it.
                viewLicense.setVisibility(View.VISIBLE);
            } else {
                viewLicense.setVisibility(View.GONE);
            }
        } else {
            // With no Android product id the item is free. Tags 4 and 5 go on the free and extra
            // buttons, and cases 4 and 5 below compare the library type against them.
            Log.d(getClass().getName(), "無料版");
            // 無料配布の場合
            // 購入版は非表示
            viewPurchaseVersion.setVisibility(View.GONE);
            // ライセンス入力は無料版では不要
            viewLicense.setVisibility(View.GONE);
            // 無料版のボタンタグ設定
            buttonFreeDownloadOutlet.setTag(4);
            buttonExtraContentOutlet.setTag(5);
            // 文言をセットボタンの状態をセット
            textViewFreeDownloadLabel.setText(getString(R.string.free_download, di.getAudioDataCapacity()));
            buttonFreeDownloadOutlet.setEnabled(true);
            buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_downroad));
            // エクストラ
            if (!Utils.isEmpty(di.getExContentProductIdAndroid())) {
                textViewExtraContentLabel.setText(getString(R.string.extra_content, di.getExAudioDataCapacity()));
                // Here the extra button's enabled state is not touched, so until case 4 enables
                // it, it keeps whatever state the layout gives it.
                buttonExtraContentOutlet.setText("¥" + di.getExContentPrice());
                buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_yen));
            } else {
                viewExtraContent.setVisibility(View.GONE);
            }
            //--------------------------------------------------------------------------------
            // Purchase status of products
            if (libraryUse) {
                // Purchased
                int type = library.getType();
                // Type 4 checks off the free download and enables the extra if there is one. Type
                // 5 checks off the extra and disables the free button but keeps that button's
                // text. Other types change nothing.
                switch (type) {
                    case 4:
                        // Free version is already downloaded status of button and label
                        buttonFreeDownloadOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonFreeDownloadOutlet.setText("");
                        buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // If there are extras, they can be purchased
                        if (!Utils.isEmpty(di.getExContentProductIdAndroid())) {
                            textViewExtraContentLabel.setTextColor(Color.BLACK);
                            buttonExtraContentOutlet.setEnabled(true);
                            buttonExtraContentOutlet.setTextColor(getResources()
                                    .getColor(R.color.extra_content_button_enable_text_color));
                            buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_yen));
                        }
                        break;
                    case 5:
                        // Purchased the extra
                        // Setting text of extra
                        textViewExtraContentLabel.setTextColor(Color.BLACK);
                        // Setting button of extra
                        buttonExtraContentOutlet.setEnabled(false);
                        // Delete Description and Button
                        buttonExtraContentOutlet.setText("");
                        buttonExtraContentOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        // Description and button of free sample downloads cannot be downloaded
                        buttonFreeDownloadOutlet.setEnabled(false);
                        buttonFreeDownloadOutlet.setBackground(getDrawable(R.drawable.icon_chack));
                        break;
                }
            }
            //--------------------------------------------------------------------------------
        }
    }

    /**
     * Sends the field's text as it is; the text can be empty, because nothing here checks its
     * length, and the API's reply decides what happens next.
     */
    @Click
    public void buttonDone() {
        // 入力されたlicense
        String license = editTextLicense.getText().toString();
        Log.d(this.getClass().getSimpleName(), "入力ライセンス番号を送信");
        // ライセンスチェックAPIを呼び、ライセンスの確認を行う
        sendLicense(license);
    }

    @Click
    public void buttonClose() {
        // Cancelling returns no data intent, so the caller gets only RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * All three outlet buttons share this handler and are told apart only by the Integer tag
     * afterViews set; the purchase button in the paid layout, for example, returns productId 2.
     * The result also carries the item, libraryUse, the library row (null when none was found) and
     * libraryZipUpdate set to false.
     */
    @Click({R.id.buttonFreeDownloadOutlet, R.id.buttonPurchaseVersionOutlet, R.id.buttonExtraContentOutlet})
    public void buttonDownloadOutlet(View view) {
        // クリックされたbuttonからproductIdを取得
        Integer productId = (Integer) view.getTag();
        Log.d(getClass().getName(), "押されたボタンのproductId :" + productId);
        // 結果を返す
        Intent data = new Intent();
        // 選択されたProductのID
        data.putExtra("productId", productId.intValue());
        // This is the key the intent builder uses, so the caller can read the item back with the
        // same constant.
        data.putExtra(DownloadActivity_.DOWNLOAD_ITEM_EXTRA, downloadItem);
        // 初回DL済か否かも返す
        data.putExtra("libraryUse", libraryUse);
        data.putExtra("library", library);
        // Determines whether only the extras need to be updated when the library exists
        data.putExtra("libraryZipUpdate", false);
        setResult(RESULT_OK, data);
        finish();
    }

    // ------------------------------------------------------------------
    // ライセンスチェックAPI
    // ------------------------------------------------------------------

    /**
     * ライセンスチェックAPIを呼び出す
     *
     * @param license 入力されたライセンス番号
     */
    private void sendLicense(String license) {

        // The progress indicator opened here is closed in onFailure and at the end of onResponse.
        Utils.openProgress(this);

        // The licence is sent as a form-encoded POST field named license to the URL held in the
        // license_check_url string resource.
        FormBody requestBody = new FormBody.Builder()
                .add("license", license)
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.license_check_url))
                .post(requestBody)
                .build();
        // A new client is built for each check. enqueue runs the call on OkHttp's own thread, so
        // both callbacks below run off the main thread and show dialogs and toasts through the
        // UiThread methods.
        OkHttpClient client = new OkHttpClient();
        // API呼び出し
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // 通信失敗
                Utils.closeProgress(DownloadActivity.this);
                showSimpleDialog(getString(R.string.can_not_connect_to_the_network));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only 200 and 503 are handled; any other status just closes the progress with no
                // message.
                if (response.code() == 200) {
                    String responseBody = response.body().string();
                    Log.d(DownloadActivity.this.getClass().getSimpleName(), "license api response received");
                    try {
                        // ApiResultのパース
                        JSONObject object = new JSONObject(responseBody);
                        // Malformed JSON is only logged, so the user sees the progress close and
                        // nothing else.
                        licenseCheckApiResultParse(object);
                    } catch (JSONException e) {
                        Log.e(DownloadActivity.this.getClass().getSimpleName(), "ライセンスAPIのレスポンスの解析失敗。");
                        e.printStackTrace();
                    }
                } else if (response.code() == 503) {
                    showToast(R.string.service_temporarily_unavailable);
                }
                Utils.closeProgress(DownloadActivity.this);
            }
        });
    }

    /**
     * The annotation makes the subclass post this call to the main thread, which lets the OkHttp
     * callback use it.
     */
    @UiThread
    public void showToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    /**
     * ライセンスチェックAPIの結果のパース
     *
     * @param jsonObject レスポンス全体
     */
    private void licenseCheckApiResultParse(JSONObject jsonObject) {
        // Every key read here must be present with the right type; a missing one throws
        // JSONException, which is only logged, and no dialog appears.
        try {
            // ステータスコードを取得
            int statusCode = jsonObject.getInt("status_code");
            // ダウンロード可能回数
            int downloableCount = jsonObject.getInt("downloadable_count");
            // コンテンツ番号
            int contentId = jsonObject.getInt("content_id");
            // ダウンロード可ないからチェック
            if (statusCode == 1
                    && downloableCount > 0
                    && contentId == downloadItem.getId()) {
                // Success needs status_code 1, at least one download left and a content_id equal
                // to this item's id. For example, status 1, count 3, a matching id and
                // license_type 1 give the title plus the extra-content suffix and a message built
                // with 3.
                String name = textViewTitle.getText().toString();
                // エクストラコンテンツ有無
                int licenseType = jsonObject.getInt("license_type");
                // エクストラコンテンツがある場合ダイアログに表示するタイトルが変わる
                if (licenseType == 1) {
                    name += getString(R.string.width_extra_content);
                }
                // ライセンス
                String license = jsonObject.getString("license");
                // ダイアログ表示
                showLicenseDownloadConfirmDialog(
                        name,
                        getString(R.string.confirm_license_download, downloableCount),
                        license,
                        licenseType);
            } else {
                // エラーダイアログの表示
                showSimpleDialog(getString(R.string.license_error_message));
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "ライセンスAPIのレスポンス内の値の取り出し失敗。");
            e.printStackTrace();
        }
    }

    /**
     * ライセンスダウンロード確認ダイアログ
     *
     * @param title   ダイアログのタイトル
     * @param message ダイアログのメッセージ
     */
    @UiThread
    public void showLicenseDownloadConfirmDialog(String title, String message, final String license, final int licenseType) {
        // OKのリスナー
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            // Unlike buttonDownloadOutlet, this result also carries the licence string. Choosing
            // cancel only dismisses the dialog and leaves the screen open.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 結果を返す
                Intent data = new Intent();
                // 選択されたProductのID
                // 通常コンテンツならIDは2
                // エクストラコンテンツが含まれればIDは3
                data.putExtra("license", license);
                // License type 0 maps to productId 2 and every other value maps to 3, so a type of
                // 1 from the API returns 3, the same number the paid layout puts on the extra
                // button.
                data.putExtra("productId", licenseType == 0 ? 2 : 3);
                // ダウンロードアイテムを渡す
                data.putExtra(DownloadActivity_.DOWNLOAD_ITEM_EXTRA, downloadItem);
                // 初回DL済か否かも返す
                data.putExtra("libraryUse", libraryUse);
                data.putExtra("library", library);
                // Determines whether only the extras need to be updated when the library exists
                data.putExtra("libraryZipUpdate", false);
                setResult(RESULT_OK, data);
                finish();
            }
        };
        // ダイアログの生成
        new AlertDialog.Builder(this)
                .setTitle(title) // 作品名
                .setMessage(message) // コンテンツ中身
                // OKボタン
                .setPositiveButton(getString(R.string.download), okClickListener) // ダウンロードOK
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null) // キャンセル
                .create().show();
    }

    /**
     * 簡易ダイアログの表示
     *
     * @param message 表示するメッセージ
     */
    @UiThread
    public void showSimpleDialog(String message) {
        // Closing the progress here means the failure paths can show their message without leaving
        // the indicator on screen.
        Utils.closeProgress(this);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This runs after super.onCreate. The views are bound and afterViews runs only once this
        // returns, so the image code there can use this drawable.
        drawableBookDefault = getDrawable(R.drawable.image_bg);
    }
}
