/*
 * Base navigation fragment with a title bar and a back button; pressing back ends the host
 * activity unless a registered OnNavigationListener returns false.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * 戻るボタンが付与されたナビゲーションフラグメント。
 */
public class NavigationFragment extends Fragment {

    /**
     * Assigned when NavigationFragment_.onViewChanged binds the view and set back to null in its
     * onDestroyView, so setTitle works only between those two points.
     */
    public TextView textViewNavigationTitle;

    private OnNavigationListener onNavigationListener;

    /**
     * タイトルを設定する。
     * Fragmentのライフサイクル処理中に使用しない。
     * @param title
     */
    public void setTitle(String title) {
        textViewNavigationTitle.setText(title);
    }

    /**
     * {@link OnNavigationListener}を設定する。
     * @param onNavigationListener 実装したリスナーインスタンス
     */
    public void setOnNavigationListener(OnNavigationListener onNavigationListener) {
        this.onNavigationListener = onNavigationListener;
    }

    /**
     * アクティビティの戻ると同じ動作をさせる。
     */
    public void buttonContentBack() {
        // With no listener set, the activity is finished; a listener that returns false keeps it
        // open.
        boolean close = true;
        if (onNavigationListener != null) {
            close = onNavigationListener.onBackSelectedListener(this);
        }
        if (close) {
            getActivity().finish();
        }
    }

    /**
     * ナビゲート時のリスナー
     */
    public interface OnNavigationListener {
        /**
         * 戻るが選択されたことを通知する。
         * @param navigationFragment このインターフェースを実装しているフラグメント
         * @return アクティビティを閉じる場合はtrue
         */
        boolean onBackSelectedListener(NavigationFragment navigationFragment);
    }
}
