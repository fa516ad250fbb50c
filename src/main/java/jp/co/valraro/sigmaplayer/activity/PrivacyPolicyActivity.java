/*
 * Loads the privacy policy page into a WebView under a navigation bar titled with the
 * privacy-policy string. The page address comes from a string resource.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.webkit.WebView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;

/**
 * プライバシーポリシー<br>
 * プライバシーポリシーのページをWebViewで表示する。ナビゲーションの戻るで閉じる。
 */
@EActivity(R.layout.activity_privacy_policy)
public class PrivacyPolicyActivity extends ProgressActivity {

    @ViewById
    public WebView webViewPrivacyPolicy;

    /**
     * ナビゲーションフラグメント
     */
    @FragmentById
    public NavigationFragment navigationFragment;

    @AfterViews
    public void afterViews() {
        navigationFragment.textViewNavigationTitle.setText(getString(R.string.privacy_policy));
        // The URL is read from resources each time afterViews runs, so every rerun loads the page
        // again.
        webViewPrivacyPolicy.loadUrl(getString(R.string.privacy_policy_url));
    }
}
