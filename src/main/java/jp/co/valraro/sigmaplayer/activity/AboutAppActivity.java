/*
 * Shows the app's name and the build's version name under a navigation bar titled with the
 * about-app string. afterViews only writes text into fields that view binding fills before it
 * runs.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.BuildConfig;
import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;

/**
 * アプリについて<br>
 * アプリ名とバージョンを表示する。ナビゲーションの戻るで閉じる。
 */
@EActivity(R.layout.activity_about_app)
public class AboutAppActivity extends ProgressActivity {

    @ViewById
    public TextView textViewAppName;

    @ViewById
    public TextView textViewVersion;

    /**
     * ナビゲーションフラグメント
     */
    @FragmentById
    public NavigationFragment navigationFragment;

    /**
     * Needs navigationFragment and both text views bound before it runs, since it uses each
     * without a null check.
     */
    @AfterViews
    public void afterViews() {
        navigationFragment.textViewNavigationTitle.setText(getString(R.string.about_app));
        textViewAppName.setText(getString(R.string.app_name));
        textViewVersion.setText(BuildConfig.VERSION_NAME);
    }
}
