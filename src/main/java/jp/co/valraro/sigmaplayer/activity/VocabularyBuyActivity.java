/*
 * Lets the user unlock the custom play feature in one of two ways: buying a single in-app product
 * through Google Play Billing, or sending a license string to an HTTP endpoint. Both paths end in
 * purchasedCustom. It saves the unlock in Setting and shows a dialog whose OK button opens
 * CustomSettingActivity_ and closes this screen. The view and fragment fields are assigned by the
 * VocabularyBuyActivity_ subclass before it calls afterViews, which needs them set. Each path
 * opens a progress indicator that its result callbacks close, and while it shows, the back key and
 * navigation back are blocked.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.utils.Utils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VocabularyBuyActivity extends AppCompatActivity {

    /**
     * A new client is built on each buy tap. The purchase listener and acknowledgePurchase use it
     * to end the connection once a result is handled.
     */
    private BillingClient billingClient;

    public NavigationFragment navigationFragment;

    public HeaderFragment headerFragment;

    public ImageButton buttonBuy;

    public EditText editTextLicense;

    public WebView webViewDescription;

    private Setting setting;

    /**
     * Sends the field text as it is. The input filter set in afterViews only lets ASCII letters
     * and digits into it.
     */
    public void buttonDone() {
        String licenseText = editTextLicense.getText().toString();
        Log.d(getClass().getSimpleName(), "入力ライセンス番号の送信");
        sendLicense(licenseText);
    }

    public int productId;

    public String vocabularyAudioDataUrl;

    /**
     * Checks the network and shows progress, then builds a new BillingClient with a purchase
     * listener and connects. Once connected, it queries the one INAPP SKU named by the
     * feature_custom_player string and launches the Play purchase flow with the first result. The
     * outcome of that flow comes back to onPurchasesUpdated below.
     */
    public void buttonBuy() {
        if (!Utils.canConnectNetwork(this)) {
            Toast.makeText(this, R.string.can_not_connect_to_the_network, Toast.LENGTH_SHORT).show();
            return;
        }
        Utils.openProgress(this);

        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                // Set when an acknowledgement is started. In that case the connection is left open
                // here, and acknowledgePurchase's callback ends it once the acknowledge call
                // returns.
                boolean acknowledging = false;

                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    Purchase completedPurchase = null;
                    // Only the first purchase in PURCHASED state counts. Pending purchases are
                    // skipped, so a pending payment does not unlock the feature.
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            completedPurchase = purchase;
                            break;
                        }
                    }
                    if (completedPurchase != null) {
                        purchasedCustom();
                        // A purchase that is already acknowledged is not acknowledged again, and
                        // the connection is then ended below.
                        if (!completedPurchase.isAcknowledged()) {
                            acknowledging = true;
                            acknowledgePurchase(completedPurchase);
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // ITEM_ALREADY_OWNED ... ユーザーは同じアイテムを二重に購入しようとしました。
                    // なので購入成功とみなす。
                    purchasedCustom();
                }
                // Progress is closed for every response code, including user cancellation and
                // errors.
                closeProgress();
                if (!acknowledging) {
                    billingClient.endConnection();
                }
            }
        }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // BillingFlowを起動する
                    List<String> skuList = new ArrayList<String>();
                    skuList.add(getString(R.string.feature_custom_player));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // 成功したときの処理
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                billingClient.launchBillingFlow(VocabularyBuyActivity.this, billingFlowParams);
                            }
                        }
                    });
                } else {
                    // Setup failed, so no SKU query or purchase flow is started.
                    showOkOnlyDialog(getString(R.string.error), getString(R.string.could_not_connect_with_google_play), null);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Held in a final local so the callback ends the connection of the client that made this
        // request, even if a later buy tap has replaced billingClient.
        final BillingClient client = billingClient;
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                client.endConnection();
            }
        });
    }

    public void closeProgress() {
        Utils.closeProgress(VocabularyBuyActivity.this);
    }

    public void showOkOnlyDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOk) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListenerOk)
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows Back while progress shows, so the screen stays open until the pending request
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && Utils.isShowingProgress(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void afterViews() {

        setting = new Setting(this);

        navigationFragment.textViewNavigationTitle.setText(R.string.vocabulary_play_function);

        navigationFragment.setOnNavigationListener(new NavigationFragment.OnNavigationListener() {

            @Override
            public boolean onBackSelectedListener(NavigationFragment navigationFragment) {
                // Returns false while progress shows, matching the Back block in onKeyDown.
                return !Utils.isShowingProgress(VocabularyBuyActivity.this);
            }
        });

        // Edittextの制限設定
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk must be letters or digits throughout, or the whole chunk is
                // dropped. For example, pasting "AB-12" inserts nothing, while typing "A" then "1"
                // keeps both. A deletion passes an empty source, which fails the regex, and the ""
                // returned lets the deletion go through.
                boolean result = source.toString().matches("^[0-9a-zA-Z]+$");
                if (result) {
                    return source;
                } else {
                    return "";
                }
            }
        };

        InputFilter[] filters = new InputFilter[] {filter};
        this.editTextLicense.setFilters(filters);

        editTextLicense.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                /* テキストの入力状態を判定してボタンを切り替える */
                boolean disable = editTextLicense.getText().toString().isEmpty();
                // disable is true when the field is empty, so the buy button is enabled only while
                // no license text has been entered.
                buttonBuy.setEnabled(disable);
            }
        });

        editTextLicense.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter key-down is reported as handled, so Enter inserts nothing in the field.
                // The license is sent only through buttonDone.
                boolean consumed = (
                        (event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)
                );
                return consumed;
            }
        });

        webViewDescription.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webViewDescription.getSettings();
        // Wide viewport together with overview mode fits the page width to the screen. Pinch zoom
        // stays available but the on-screen zoom buttons are hidden.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webViewDescription.loadUrl(getString(R.string.description_url));
    }

    /**
     * Posts the license as the form field "license" to the custom_player_license_check_url
     * address. OkHttp runs these callbacks off the main thread, which is why the dialog and toast
     * helpers they call are overridden in VocabularyBuyActivity_ to run on the UI thread.
     */
    private void sendLicense(String license) {
        Utils.openProgress(this);

        FormBody requestBody = new FormBody.Builder()
                .add("license", license)
                .build();

        Request request = new Request.Builder()
                .url(getString(R.string.custom_player_license_check_url)).post(requestBody).build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Utils.closeProgress(VocabularyBuyActivity.this);
                showOkOnlyDialog(null, getString(R.string.can_not_connect_to_the_network), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 200 and 503 are handled. Any other status just closes the progress without
                // a message.
                if (response.code() == 200) {
                    // The body can be read only once, so it is kept as a string for both the log
                    // and the parser.
                    String sb = response.body().string();
                    Log.d(VocabularyBuyActivity.this.getClass().getSimpleName(), "license api response:" + sb);

                    try {
                        JSONObject jsonObject = new JSONObject(sb);
                        licenseCheckApiResultParse(jsonObject);
                    } catch (JSONException e) {
                        Log.e(VocabularyBuyActivity.this.getClass().getSimpleName(),"ライセンスAPIのレスポンスの解析失敗。");
                        e.printStackTrace();
                    }
                } else if (response.code() == 503){
                    showToast(R.string.service_temporarily_unavailable);
                }
                Utils.closeProgress(VocabularyBuyActivity.this);
            }
        });
    }

    public void showToast(int resourceId) {
        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
    }

    /**
     * A status_code of 1 unlocks the feature, 2 shows the license_count_over message, and any
     * other number shows the generic license error. A missing or non-integer status_code is only
     * logged.
     */
    private void licenseCheckApiResultParse(JSONObject jsonObject) {
        try {
            int statusCode = jsonObject.getInt("status_code");
            if (statusCode == 1) {
                purchasedCustom();
            } else if (statusCode == 2) {
                showOkOnlyDialog(null, getString(R.string.license_count_over), null);
            } else {
                showOkOnlyDialog(null, getString(R.string.license_error_message), null);
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "ライセンスAPIのレスポンス内の値の取り出し失敗。");
            e.printStackTrace();
        }
    }

    /**
     * Saves the unlock before showing the dialog, so the flag is stored even if the dialog is
     * dismissed without pressing OK.
     */
    private void purchasedCustom() {
        setting.setPurchasedCustomPlay(true);
        showOkOnlyDialog(getString(R.string.vocabulary_play_function), getString(R.string.purchased), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(VocabularyBuyActivity.this, CustomSettingActivity_.class);
                startActivity(intent);
                // Finishing here means Back from the settings screen does not return to this
                // purchase screen.
                finish();
            }
        });
    }
}
