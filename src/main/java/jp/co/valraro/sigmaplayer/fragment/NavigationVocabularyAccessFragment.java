/*
 * Navigation bar for the custom playback range screen; it lets the user switch between the
 * numbered range settings or open the play-method settings. The selected index is kept here and
 * shown in the title. buttonContentMenu lists every other index plus a fixed entry with id -1.
 * onMenuItemClick either stores the chosen index both here and in Setting, or starts
 * CustomSettingActivity_.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.CustomSettingActivity_;
import jp.co.valraro.sigmaplayer.application.Setting;

/**
 * カスタム音声の再生範囲・回数選択のナビゲーションフラグメント。
 */
public class NavigationVocabularyAccessFragment extends NavigationContentMenuFragment implements PopupMenu.OnMenuItemClickListener {

    private int vocabularySettingCustomSettingIndex;

    public int getVocabularySettingCustomSettingIndex() {
        return vocabularySettingCustomSettingIndex;
    }

    public void setVocabularySettingCustomSettingIndex(int vocabularySettingCustomSettingIndex) {
        // Valid indices run from 0 to getCustomPlaySettingCount() minus one, and the title shows
        // the index plus one, so index 0 reads as setting 1. Because setTitle is called, the view
        // must already be bound.
        if (vocabularySettingCustomSettingIndex < 0 || vocabularySettingCustomSettingIndex >= Setting.getCustomPlaySettingCount()) {
            throw new IndexOutOfBoundsException("indexは0以上" + Setting.getCustomPlaySettingCount() + "未満。index: " + vocabularySettingCustomSettingIndex);
        }

        this.vocabularySettingCustomSettingIndex = vocabularySettingCustomSettingIndex;
        setTitle(getString(R.string.play_range_setting, vocabularySettingCustomSettingIndex + 1));
    }

    @Override
    public void afterViews() {
        super.afterViews();
        setOnMenuItemClickListener(this);
    }

    /**
     * メニューに項目を登録する。
     */
    @Override
    public void buttonContentMenu() {
        clearMenuItem();
        //「再生方法を変更する」
        addMenuItem(-1, getString(R.string.change_play_method));

        // With a count of 3 and index 1 selected, entries for indices 0 and 2 are added, titled as
        // settings 1 and 3.
        for (int i = 0; i < Setting.getCustomPlaySettingCount(); i++) {
            if (i == vocabularySettingCustomSettingIndex) {
                continue;
            }
            //選択中以外の再生範囲設定を登録。
            String title = getString(R.string.play_range_setting, i + 1);
            addMenuItem(i, title);
        }

        super.buttonContentMenu(); //fragmentのデフォルト動作（PopupMenuの表示）を行う。
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Id -1 marks the play-method entry, and any other id is a range index; the index is
        // checked and shown in the title before it is saved, so an out-of-range id throws before
        // anything is stored.
        if (item.getItemId() != -1) {
            int selectedVocabularySettingIndex = item.getItemId();
            setVocabularySettingCustomSettingIndex(selectedVocabularySettingIndex);
            Setting setting = new Setting(getContext());
            setting.setVocabularySettingCustomSettingIndex(selectedVocabularySettingIndex);
        } else {
            Intent intent = new Intent(getContext(), CustomSettingActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return false;
    }
}
