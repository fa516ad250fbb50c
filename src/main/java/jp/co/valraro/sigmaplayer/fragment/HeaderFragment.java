/*
 * Header with a settings button that opens a popup menu of four entries: custom play settings,
 * restore, about the app and privacy policy. Each entry's menu ID is the ID of its own label
 * string, and onMenuItemClick switches on that ID to open the matching screen. Custom play
 * settings open directly in debug mode or once purchased. Otherwise a purchase confirmation runs
 * if the network is reachable, or a short message says it is not. The about and privacy screens
 * can also be reached through their own buttons, and a helper shows a dialog with only an OK
 * button.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.AboutAppActivity_;
import jp.co.valraro.sigmaplayer.activity.CustomSettingActivity_;
import jp.co.valraro.sigmaplayer.activity.PrivacyPolicyActivity_;
import jp.co.valraro.sigmaplayer.activity.RestoreActivity_;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.utils.Utils;

public class HeaderFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Anchor the popup menu is shown against.
     */
    @ViewById(R.id.button_setting)
    public ImageButton buttonSetting;

    @AfterViews
    public void afterViews() {
    }

    @Click(R.id.button_setting)
    public void buttonSetting() {
        // A new menu is built on each tap. Using each string resource ID as the item ID keeps item
        // IDs distinct and lets onMenuItemClick match them.
        PopupMenu popup = new PopupMenu(getContext(), buttonSetting);
        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();
        menu.add(0, R.string.custom_play_setting, 0, getString(R.string.custom_play_setting));
        menu.add(0, R.string.restore, 0, getString(R.string.restore));
        menu.add(0, R.string.about_app, 0, getString(R.string.about_app));
        menu.add(0, R.string.privacy_policy, 0, getString(R.string.privacy_policy));
        Setting.isDebug();
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An ID with no matching case does nothing.
        switch (item.getItemId()) {
            case R.string.custom_play_setting:
                selectedCustomPlaySetting();
                break;
            case R.string.restore:
                Intent intentRestore = new Intent(getActivity(), RestoreActivity_.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target in the task to
                // the top, closing the activities above it, instead of stacking a second copy.
                intentRestore.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentRestore);
                break;
            case R.string.about_app:
                showAboutAppActivity();
                break;
            case R.string.privacy_policy:
                showPrivacyPolicyActivity();
                break;
            case R.string.custom_consume:
                Utils.consumeCustom(getActivity());
                break;
        }
        return false;
    }

    /**
     * Opens CustomSettingActivity_ without a purchase check when Setting.isDebug() is true;
     * otherwise it opens only if the custom play option is recorded as purchased.
     */
    private void selectedCustomPlaySetting() {
        if (Setting.isDebug()) {
            // 開発テスト中
            Intent intent = new Intent(this.getContext(), CustomSettingActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // 本番
            Setting setting = new Setting(getActivity());
            if (setting.isPurchasedCustomPlay()) {
                // 購入済み
                Intent intent = new Intent(this.getContext(), CustomSettingActivity_.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                // 未購入
                if (Utils.canConnectNetwork(this.getContext())) {
                    Utils.confirmPurchaseAndOpenNextActivity(getActivity());
                } else {
                    Toast.makeText(this.getContext(), R.string.can_not_connect_to_the_network, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Bound to its own button and also called from the popup menu, so both paths open the screen
     * the same way.
     */
    @Click(R.id.buttonShowPrivacyPolicy)
    public void showPrivacyPolicyActivity() {
        Intent intent = new Intent(getActivity(), PrivacyPolicyActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Click(R.id.buttonAboutApp)
    public void showAboutAppActivity() {
        Intent intent = new Intent(getActivity(), AboutAppActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * OKのみのダイアログを表示する
     * @param title  ダイアログタイトル
     * @param message  ダイアログメッセージ
     * @param onClickListenerOk  ダイアログOKボタンイベントリスナ
     */
    public void showOkOnlyDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOk) {
        // show() both creates and displays the dialog; a null listener is allowed, and the OK
        // button then only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListenerOk)
                .show();
    }
}
