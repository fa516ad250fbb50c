/*
 * Plays the spoken audio for a range of vocabulary items loaded from the content database, one
 * word after another. Each word plays as a sequence of blocks taken from the selected custom play
 * setting. A block is an audio clip (English, Japanese or example sentence), a Space wait of 300
 * ms, a Repeat wait of one and a half times the last clip's length, or None, which ends the word.
 * The play toggle runs playAudio for the current word and block; when a clip completes or a wait's
 * Timer fires, customPlayIndex advances and playAudio runs again, and going past the last block
 * moves nowSelectIndex to the next word until the list ends. The player and the wait timer are
 * shared between UI callbacks and the Timer thread under playerLock and timerLock. A list tap,
 * prev, next, or a mode or setting change first calls stopAudio, so a new Player is built from the
 * new position.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.CustomPlayType;
import jp.co.valraro.sigmaplayer.application.PlayModeCustom;
import jp.co.valraro.sigmaplayer.application.Player;
import jp.co.valraro.sigmaplayer.application.RangeMode;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Vocabulary;
import jp.co.valraro.sigmaplayer.utils.Utils;

/**
 * 単語再生詳細画面
 */
public class VocabularyDetailActivity extends ProgressActivity implements PopupMenu.OnMenuItemClickListener, NavigationFragment.OnNavigationListener, Player.onPlayerListener, AdapterView.OnItemClickListener
{

    /**
     * Holds the screen title and the two extra menu entries added in afterViews; its back handling
     * and menu clicks come back through onBackSelectedListener and onMenuItemClick.
     */
    @FragmentById
    public NavigationContentMenuFragment navigationFragment;
    /**
     * Shows position only: afterViews disables it, its max is the word count and its progress is
     * the one-based index of the current word.
     */
    @ViewById
    public SeekBar seekBarAudio;
    @ViewById
    public TextView textViewName;
    @ViewById
    public TextView textViewVocabularyTitle;
    @ViewById
    public TextView textViewCurrentVocabularyIndex;
    @ViewById
    public TextView textViewVocabularyCount;
    /**
     * Its checked state is the play/stop state, and toggleButtonPlayAndStop runs whenever that
     * state changes, including through setChecked from code, so checking it in code also starts
     * playback.
     */
    @ViewById
    public ToggleButton toggleButtonPlayAndStop;
    @ViewById
    public ImageButton imageButtonPlayMode;
    @ViewById
    public ImageButton imageButtonCustomIndex;
    @ViewById
    public ListView listViewVocabulary;

    @Extra
    public int productId;
    /**
     * start and end bound the database query in afterViews; rangeMode decides whether they are
     * word numbers or page numbers.
     */
    @Extra
    public int start;
    @Extra
    public int end;
    @Extra
    public RangeMode rangeMode;
    /**
     * Only its file name is used: with ".zip" removed, it names the folder that playAudio reads
     * the audio files from.
     */
    @Extra
    public String vocabularyAudioDataUrl;

    /**
     * Zero-based position in vocabularyList in its current order (sorted or shuffled); the list
     * highlight uses it directly, while the seek bar and counter show it plus one.
     */
    private int nowSelectIndex;
    /**
     * Loaded once in afterViews and reordered in place by the play mode, so positions always refer
     * to the current order.
     */
    private List<Vocabulary> vocabularyList;
    /**
     * Word whose blocks the completion and timer callbacks keep playing; each word change sets it
     * together with nowSelectIndex.
     */
    private Vocabulary selectedVocabulary;
    private Player player = null;
    /**
     * Held around reads and writes of player and around the toggle state checks that decide
     * between starting, resuming and pausing.
     */
    private final Object playerLock = new Object();
    /**
     * Held around timerSpace and timerTaskSpace, which the Timer thread also clears when a wait
     * fires.
     */
    private final Object timerLock = new Object();
    private Setting setting;
    /**
     * Index into the block list of the current custom setting; 0 starts a word from its first
     * block.
     */
    private int customPlayIndex;
    /**
     * A new Timer, and with it a new thread, is made for each Space or Repeat wait; both fields
     * are null while no wait is pending.
     */
    private Timer timerSpace;
    private TimerTask timerTaskSpace;
    /**
     * Length of the most recently prepared clip, used as milliseconds for the Repeat wait; 0 until
     * a clip has been prepared.
     */
    private int audioDuration;

    /**
     * 戻る処理
     *
     * @return 閉じる/閉じない
     */
    @Override
    public boolean onBackSelectedListener(NavigationFragment navigationFragment)
    {
        // Returns false while playing, so the confirmation decides; otherwise it returns true, and
        // a paused player is left for onDestroy to release.
        synchronized (playerLock)
        {
            if (toggleButtonPlayAndStop.isChecked())
            {
                showConfirmBack();
                return false;
            }
            else
            {
                // 何も処理しない。
                return true;
            }
        }
    }

    /**
     * 戻る際の確認ダイアログ
     */
    public void showConfirmBack()
    {
        // Yes stops playback before finishing; No only dismisses the dialog and playback goes on.
        new AlertDialog.Builder(this).setMessage(R.string.confirm_sound_stop_to_prev).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                stopAudio();
                finish();
            }
        }).create().show();
    }

    /**
     * 音声停止
     */
    private void stopAudio()
    {
        stopAudio(true);
    }

    /**
     * 音声停止
     *
     * @param isSetUiOff 音声再生停止後、UIを停止状態にするかどうか。
     */
    private void stopAudio(boolean isSetUiOff)
    {
        // The player is cleared to null so the next play press builds a new Player instead of
        // resuming the stopped one.
        synchronized (playerLock)
        {
            if (player != null)
            {
                player.stop();
                player = null;
            }
        }

        // Also drops a pending Space or Repeat wait, so its callback cannot start the next block
        // after the stop.
        cancelSpaceTimer();

        // onCompleted passes false so the toggle stays checked between blocks; unchecking it would
        // run the pause branch of the toggle handler.
        if (isSetUiOff)
        {
            toggleButtonPlayAndStop.setChecked(false);
        }
    }

    /**
     * イベントリスナ：音声再生準備完了
     *
     * @param player Player
     */
    @Override
    public void onPrepared(Player player)
    {
        Log.d(getClass().getSimpleName(), "音声再生準備完了");

        audioDuration = player.getDuration();    // リピート時の長さ計算のため、再生する音声の時間を記録。
        nextVocabularyToLastPosition();            // 音声再生時の次の単語へ移動
    }

    /**
     * イベントリスナ：音声再生完了
     *
     * @param player Player
     */
    @Override
    public void onCompleted(Player player)
    {
        Log.d(getClass().getSimpleName(), "再生終了");

        // Moves to the next block of the same word: stopAudio(false) releases the finished player
        // but keeps the toggle checked, and playAudio then builds the next player, starts a wait
        // or moves to the next word.
        customPlayIndex++;
        stopAudio(false);

        // false means the next block is an audio block without a usable file name.
        if (!playAudio(selectedVocabulary, customPlayIndex))
        {
            noSoundSetting();
        }
    }

    /**
     * イベントリスナ：音声再生一時停止
     *
     * @param player Player
     */
    @Override
    public void onPaused(Player player)
    {
    }

    /**
     * イベントリスナ：音声再生開始
     *
     * @param player Player
     */
    @Override
    public void onStarted(Player player)
    {
    }

    /**
     * イベントリスナ：再生エラー
     *
     * @param player Player
     * @param what   what
     * @param extra  extra
     */
    @Override
    public void onError(Player player, int what, int extra)
    {
        Log.d(getClass().getSimpleName(), "再生失敗。what: " + what + ", extra: " + extra);
        // A playback error stops everything, unchecks the toggle and shows the no-sound message.
        noSoundSetting();
    }

    /**
     * 音声再生時の次の単語へ移動。
     */
    public void nextVocabularyToLastPosition()
    {
        int lastVisibleIndex = listViewVocabulary.getLastVisiblePosition();  // リストの一番下に表示されているindexを取得
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.library_group_item_height);

        // Scrolls only when the row after the current one is at or below the last visible row.
        // Example: with an 800 px list and 100 px rows, the current row is placed with its top at
        // 600 px, which leaves the next row visible at the bottom.
        if (nowSelectIndex + 1 >= lastVisibleIndex)
        {
            listViewVocabulary.setSelectionFromTop(nowSelectIndex, listViewVocabulary.getHeight() - itemHeight * 2);     // 音声再生時の次の単語へ移動
        }
    }

    /**
     * リスト項目タップ時処理
     *
     * @param parent   ItemList
     * @param view     View
     * @param position 選択したところのindex
     * @param id       ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // stopAudio unchecks the toggle and clears the player, so setChecked(true) below counts as
        // a change and starts the tapped word from block 0 instead of resuming the old clip.
        stopAudio();
        // Must be set before the toggle is checked, because the toggle handler reads it to pick
        // the word.
        nowSelectIndex = position;
        customPlayIndex = 0;
        seekBarAudio.setProgress(position + 1);
        selectedVocabulary = ((VocabularyListAdapter) listViewVocabulary.getAdapter()).getItem(position);
        showAudioInformation(selectedVocabulary);
        // Redraws the rows so the highlight follows nowSelectIndex.
        reloadAudioListView();

        toggleButtonPlayAndStop.setChecked(true);
        textViewCurrentVocabularyIndex.setText(String.valueOf(nowSelectIndex + 1));
    }

    @AfterViews
    public void afterViews()
    {
        // Holds the saved play mode and custom setting index that are read further down.
        setting = new Setting(this);

        // The string resource ids double as menu item ids, and onMenuItemClick switches on them.
        navigationFragment.addMenuItem(R.string.change_play_method, getString(R.string.change_play_method));
        navigationFragment.addMenuItem(R.string.change_play_range, getString(R.string.change_play_range));
        navigationFragment.setOnMenuItemClickListener(this);
        navigationFragment.setOnNavigationListener(this);
        navigationFragment.goneTopDivider();

        Log.d(getClass().getSimpleName(), "start: " + start + ", end: " + end + ", productId: " + productId + ", rangeMode: " + rangeMode + ", vocabularyAudioDataUrl: " + vocabularyAudioDataUrl);

        ContentDatabaseHelper helper = new ContentDatabaseHelper(this);

        // The query must return at least one item, because get(0) and the last-item lookup throw
        // on an empty list.
        if (rangeMode == RangeMode.VocabularyNumber)
        {
            vocabularyList = helper.selectVocabularyByWordNumber(productId, start, end);
            int wordNumberFirst = vocabularyList.get(0).getWordNumber();
            int wordNumberLast = vocabularyList.get(vocabularyList.size() - 1).getWordNumber();
            // Heading from the first and last items as the query returned them, for example 12 〜
            // 40.
            textViewName.setText(wordNumberFirst + " 〜 " + wordNumberLast);
        }
        else
        {
            vocabularyList = helper.selectVocabularyByPage(productId, start, end);
            int pageFirst = vocabularyList.get(0).getPage();
            int pageLast = vocabularyList.get(vocabularyList.size() - 1).getPage();
            // Page mode builds the same kind of heading, for example p.3 〜 p.7.
            textViewName.setText("p." + pageFirst + " 〜 p." + pageLast);
        }

        // シークバーの中心をつまみの位置にする。
        int thumbSize = getResources().getDimensionPixelOffset(R.dimen.seek_bar_thumb_size);
        // Half the thumb size, so a 40 px thumb gives an offset of 20.
        int thumbOffset = thumbSize / 2;
        seekBarAudio.setThumbOffset(thumbOffset);

        // Disabled so it cannot be dragged; progress runs from 1 to the word count.
        seekBarAudio.setEnabled(false);
        seekBarAudio.setMax(vocabularyList.size());
        seekBarAudio.setProgress(1);

        textViewVocabularyCount.setText(String.valueOf(vocabularyList.size()));
        textViewCurrentVocabularyIndex.setText(String.valueOf(1));

        DownloadItem item = helper.selectDownloadItemById(productId);
        // The download item's name becomes the screen title.
        navigationFragment.textViewNavigationTitle.setText(item.getName());

        // Applies the saved play mode: it orders or shuffles the list and, through changedSetting,
        // builds the adapter. It must run before anything that calls reloadAudioListView, which
        // needs the adapter.
        setPlayModeCustom(setting.getPlayModeCustom());

        // Checks the saved index, sets its button image and runs changedSetting again, so the
        // screen starts at word 0, block 0.
        setCustomPlayIndex(setting.getVocabularySettingCustomSettingIndex());
        selectedVocabulary = vocabularyList.get(0);
        listViewVocabulary.setOnItemClickListener(this);
    }

    /**
     * リストのリセット
     */
    private void resetList()
    {
        // A new adapter is filled from vocabularyList each time, so the rows follow the list's
        // current order.
        VocabularyListAdapter adapter = new VocabularyListAdapter(this);
        adapter.addAll(vocabularyList);
        listViewVocabulary.setAdapter(adapter);
    }

    /**
     * シャッフル再生のためにList要素入れ替え
     */
    private void shuffleVocabularyList()
    {
        // Reorders vocabularyList in place; nowSelectIndex then points into the new order, which
        // is why changedSetting resets it.
        Collections.shuffle(vocabularyList);
    }

    /**
     * 順番再生のためにListを再び並び替え
     */
    private void sortVocabularyList()
    {
        // Collections.sort is stable, so words with the same page keep their previous relative
        // order, which after a shuffle is the shuffled one.
        if (rangeMode == RangeMode.VocabularyNumber)
        {
            Collections.sort(vocabularyList, new Comparator<Vocabulary>()
            {
                @Override
                public int compare(Vocabulary lhs, Vocabulary rhs)
                {
                    // Ascending by word number: 5 comes before 9 because 5 - 9 is negative.
                    return lhs.getWordNumber() - rhs.getWordNumber();
                }
            });
        }
        else
        {
            Collections.sort(vocabularyList, new Comparator<Vocabulary>()
            {
                @Override
                public int compare(Vocabulary lhs, Vocabulary rhs)
                {
                    return lhs.getPage() - rhs.getPage();
                }
            });
        }
    }

    /**
     * 音声再生中に戻るボタンを押したら確認処理を行う。
     *
     * @param keyCode keyCode
     * @param event   event
     * @return 特に何も処理しない場合、super.onKeyDownの結果を返す。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed: while playing it asks first, otherwise the screen
        // closes at once.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            synchronized (playerLock)
            {
                if (toggleButtonPlayAndStop.isChecked())
                {
                    showConfirmBack();
                }
                else
                {
                    finish();
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A paused clip's player is released too when the screen closes.
        stopAudio();
    }

    /**
     * 再生モードの変更処理
     *
     * @param mode 再生モード
     */
    private void setPlayModeCustom(PlayModeCustom mode)
    {
        // Unchecking first pauses a running clip or skips a pending wait before the list is
        // reordered; changedSetting then stops playback fully.
        toggleButtonPlayAndStop.setChecked(false);

        int resource = 0;
        // Order and Random are the two cases handled here, each with its own button image and list
        // order.
        switch (mode)
        {
            case Order:
                resource = R.drawable.button_play_mode_custom_order;
                sortVocabularyList();
                Log.d(getClass().getSimpleName(), "再生モード: 昇順");
                break;
            case Random:
                resource = R.drawable.button_play_mode_custom_random;
                shuffleVocabularyList();
                Log.d(getClass().getSimpleName(), "再生モード: ランダム");
                break;
        }

        imageButtonPlayMode.setBackground(getDrawable(resource));

        // Word positions change with the order, so playback restarts from the first word and its
        // first block.
        changedSetting();

        Log.d(getClass().getSimpleName(), "現在の単語リスト");
        Log.d(getClass().getSimpleName(), vocabularyList.toString());
    }

    /**
     * 再生モード変更後の処理
     */
    public void changedSetting()
    {
        // Returns to the first word and its first block; used after every change of mode or custom
        // setting index.
        nowSelectIndex = 0;
        customPlayIndex = 0;

        // Stops playback before the list and adapter are rebuilt.
        stopAudio();
        selectedVocabulary = vocabularyList.get(0);
        showAudioInformation(selectedVocabulary);
        seekBarAudio.setProgress(1);

        textViewCurrentVocabularyIndex.setText(String.valueOf(1));

        // Rebuilds the adapter so the rows follow the new order and the highlight moves to row 0.
        resetList();
    }

    /**
     * カスタム再生のインデックスの変更。
     *
     * @param index インデックス
     */
    private void setCustomPlayIndex(int index)
    {
        // Only 0 up to getCustomPlaySettingCount() - 1 are accepted; any other value throws before
        // any state changes.
        if (index < 0 || index >= Setting.getCustomPlaySettingCount())
        {
            throw new IndexOutOfBoundsException("indexは0以上" + Setting.getCustomPlaySettingCount() + "未満。index: " + index);
        }

        int resource = 0;
        // Indices 0 and 1 each have their own button image.
        switch (index)
        {
            case 0:
                resource = R.drawable.button_custom_index0;
                break;
            case 1:
                resource = R.drawable.button_custom_index1;
                break;
        }
        imageButtonCustomIndex.setBackground(getDrawable(resource));
        // The block list changes with the index, so playback restarts at word 0, block 0.
        changedSetting();

        Log.d(getClass().getSimpleName(), "現在のカスタム再生インデックス: " + index);
        Log.d(getClass().getSimpleName(), setting.getCustomSetting(index).toString());
    }

    @Click
    public void imageButtonPlayMode()
    {
        // Item ids are string resource ids, so this activity's onMenuItemClick can tell them apart
        // from the navigation entries.
        PopupMenu popup = new PopupMenu(this, imageButtonPlayMode);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.string.order_play, Menu.NONE, getString(R.string.order_play));
        menu.add(Menu.NONE, R.string.random_play, Menu.NONE, getString(R.string.random_play));

        popup.show();
    }

    @Click
    public void imageButtonCustomIndex()
    {
        PopupMenu popup = new PopupMenu(this, imageButtonCustomIndex);
        // This popup has its own listener, because its item ids are custom setting indices, not
        // resource ids.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                applyCustomPlayIndex(item.getItemId());
                return false;
            }
        });

        Menu menu = popup.getMenu();
        for (int i = 0; i < Setting.getCustomPlaySettingCount(); i++)
        {
            // Item id i is the zero-based index; the label shows i + 1, so the first entry reads
            // as setting 1.
            menu.add(Menu.NONE, i, Menu.NONE, getString(R.string.play_range_setting, i + 1));
        }

        popup.show();
    }

    /**
     * メニュー項目選択時の処理
     *
     * @param item 選択された項目
     * @return 常にfalse
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Handles both the play mode popup and the two navigation menu entries, and returns false
        // in every case.
        switch (item.getItemId())
        {
            case R.string.order_play:
                applyPlayModeCustom(PlayModeCustom.Order);
                break;

            case R.string.random_play:
                applyPlayModeCustom(PlayModeCustom.Random);
                break;

            // Opens the custom setting editor for the current index. While playing, it opens only
            // after the user confirms, and the confirmation stops playback first. This screen is
            // not finished.
            case R.string.change_play_method:
                synchronized (playerLock)
                {
                    if (toggleButtonPlayAndStop.isChecked())
                    {
                        showConfirmNext(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                stopAudio();
                                Intent intent = new Intent(VocabularyDetailActivity.this, CustomSettingActivity_.class);
                                intent.putExtra("customSettingIndex", setting.getVocabularySettingCustomSettingIndex());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                    else
                    {
                        Intent intent = new Intent(VocabularyDetailActivity.this, CustomSettingActivity_.class);
                        intent.putExtra("customSettingIndex", setting.getVocabularySettingCustomSettingIndex());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }

                break;

            // Returns to range input and finishes this screen; while playing, the confirmation's
            // Yes stops playback first.
            case R.string.change_play_range:
                synchronized (playerLock)
                {
                    if (toggleButtonPlayAndStop.isChecked())
                    {
                        showConfirmNext(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                stopAudio();
                                startVocabularyAccessActivity();
                                finish();
                            }
                        });
                    }
                    else
                    {
                        startVocabularyAccessActivity();
                        finish();
                    }
                }
        }
        return false;
    }

    /**
     * 単語再生範囲の入力へ遷移。
     */
    private void startVocabularyAccessActivity()
    {
        Intent intent = new Intent(this, VocabularyAccessActivity_.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back a range input screen already in the task and clears
        // the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes on the same productId and audio data url this screen was started with.
        intent.putExtra("productId", productId);
        intent.putExtra("vocabularyAudioDataUrl", vocabularyAudioDataUrl);
        startActivity(intent);
    }

    /**
     * 次に遷移の確認
     *
     * @param onClickListener Yesのときの遷移先
     */
    public void showConfirmNext(DialogInterface.OnClickListener onClickListener)
    {
        // Only Yes runs the given listener; No just closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.confirm_sound_stop_to_next).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, onClickListener).create().show();
    }

    /**
     * 再生モードを保存して反映する。
     *
     * @param mode 再生モード
     */
    private void applyPlayModeCustom(PlayModeCustom mode)
    {
        // Saves first, then applies, so the saved mode is the one afterViews reads back the next
        // time the screen opens.
        setting.setPlayModeCustom(mode);
        setPlayModeCustom(mode);
    }

    /**
     * カスタム再生インデックスを保存して反映する。
     */
    private void applyCustomPlayIndex(int index)
    {
        // Stores the index that playAudio and the pause handler read back through
        // getVocabularySettingCustomSettingIndex, then updates the button and restarts playback
        // position.
        setting.setVocabularySettingCustomSettingIndex(index);
        setCustomPlayIndex(index);
    }

    @Click
    public void buttonPrev()
    {
        // Does nothing on the first word. Otherwise it stops, steps back, resets to block 0 and
        // checks the toggle, which starts the previous word.
        if (nowSelectIndex > 0)
        {
            stopAudio();
            customPlayIndex = 0;
            nowSelectIndex--;
            selectedVocabulary = vocabularyList.get(nowSelectIndex);
            reloadAudioListView();

            showAudioInformation(selectedVocabulary);
            toggleButtonPlayAndStop.setChecked(true);
            seekBarAudio.setProgress(nowSelectIndex + 1);
            textViewCurrentVocabularyIndex.setText(String.valueOf(nowSelectIndex + 1));
        }
    }

    @Click
    public void buttonNext()
    {
        // Does nothing on the last word, for example when nowSelectIndex is 9 in a list of 10
        // words.
        if (nowSelectIndex + 1 < vocabularyList.size())
        {
            stopAudio();
            customPlayIndex = 0;
            nowSelectIndex++;
            selectedVocabulary = vocabularyList.get(nowSelectIndex);
            reloadAudioListView();

            showAudioInformation(selectedVocabulary);
            toggleButtonPlayAndStop.setChecked(true);
            seekBarAudio.setProgress(nowSelectIndex + 1);
            textViewCurrentVocabularyIndex.setText(String.valueOf(nowSelectIndex + 1));
        }
    }

    /**
     * トグルボタンクリック時処理
     */
    @CheckedChange
    public void toggleButtonPlayAndStop(boolean isChecked)
    {
        if (isChecked)
        {
            // Cancels any pending wait first, so it cannot fire alongside the playback started
            // here.
            cancelSpaceTimer();

            synchronized (playerLock)
            {
                // With no player, the current word starts at customPlayIndex, which is 0 after a
                // word change or the block left by a skipped wait. A paused player is resumed
                // instead.
                if (player == null)
                {
                    Vocabulary vocabulary = vocabularyList.get(nowSelectIndex);

                    Log.d(getClass().getSimpleName(), "再生を開始する単語: " + vocabulary.toString());
                    // 単語音声再生
                    if (!playAudio(vocabulary, customPlayIndex))
                    {
                        noSoundSetting();
                    }
                }
                else if (!player.isPlaying())
                {
                    player.start();
                }
            }
        }
        else
        {
            synchronized (playerLock)
            {
                // A playing clip is paused and kept, so the next press resumes it at the same
                // point.
                if (player != null && player.isPlaying())
                {
                    player.pause();
                }
                else
                {
                    synchronized (timerLock)
                    {
                        // A pending wait means a Space or Repeat block is running. Pausing then
                        // skips forward past every following Space or Repeat block instead of
                        // keeping the wait.
                        if (timerSpace != null)
                        {
                            timerTaskSpace.cancel();
                            timerTaskSpace = null;
                            timerSpace.cancel();
                            timerSpace = null;

                            Log.d(getClass().getSimpleName(), "一時停止時は空白、またはリピート中");
                            List<CustomPlayType> list = setting.getCustomSetting(setting.getVocabularySettingCustomSettingIndex());
                            Log.d(getClass().getSimpleName(), "スキップ開始。現在のインデックス: " + customPlayIndex);
                            int index = customPlayIndex;
                            // Example with blocks [English, Space, Japanese, Repeat, Repeat, None]
                            // and customPlayIndex 3: index goes to 4 (Repeat), then to 5 (None)
                            // and stops there. From customPlayIndex 1 it stops at 2 (Japanese),
                            // which the next play press starts.
                            while (++index < list.size())
                            {
                                CustomPlayType type = list.get(index);
                                if (!(type == CustomPlayType.Space || type == CustomPlayType.Repeat))
                                {
                                    break;
                                }
                            }

                            customPlayIndex = index;

                            // Skipping ran off the end or landed on None, so the word is done. On
                            // the last word the block index goes back to 0, and the next play
                            // press replays that word from the start. On other words, playAudio
                            // moves on to the next word.
                            if (index >= list.size() || list.get(customPlayIndex) == CustomPlayType.None)
                            {
                                // 最後の単語だったら、indexを初期化。
                                if (nowSelectIndex == vocabularyList.size() - 1)
                                {
                                    customPlayIndex = 0;
                                }
                            }
                            Log.d(getClass().getSimpleName(), "スキップ後のインデックス: " + customPlayIndex);

                            // Any player still held is dropped, so the next play press builds a
                            // new one at the skipped-to block.
                            if (player != null)
                            {
                                // カスタム設定再生処理中断
                                player.stop();
                                player = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each word row and highlights the row at nowSelectIndex; because the highlight is read
     * at draw time, reloadAudioListView has to run after each index change.
     */
    private class VocabularyListAdapter extends ArrayAdapter<Vocabulary>
    {
        /**
         * コンストラクタ
         *
         * @param context 呼び出し元Context
         */
        private VocabularyListAdapter(Context context)
        {
            // Resource 0 because getView inflates its own layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Inflated without a parent, so the row's layout params are set below instead of
                // coming from the layout.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_vocabulary_detail, null);
            }

            Vocabulary item = getItem(position);

            // A null item leaves the view as it is.
            if (item == null)
            {
                return convertView;
            }

            int height = getResources().getDimensionPixelSize(R.dimen.library_group_item_height);
            // Fixed row height from library_group_item_height, the same dimension
            // nextVocabularyToLastPosition uses to place the current row.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

            boolean isSelected = position == nowSelectIndex;
            int backgroundRes = isSelected ? R.color.audio_list_item_selected_color : R.color.audio_list_item_unselected_color;
            convertView.setBackground(getDrawable(backgroundRes));

            int textColorRes = isSelected ? R.color.audio_list_item_selected_text_color : R.color.audio_list_item_unselected_text_color;

            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.getWord());
            textViewName.setTextColor(getResources().getColor(textColorRes));

            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);

            // The title column shows the word number, or p. followed by the page such as p.12, to
            // match rangeMode.
            if (rangeMode == RangeMode.VocabularyNumber)
            {
                textViewTitle.setText(String.valueOf(item.getWordNumber()));
            }
            else
            {
                textViewTitle.setText(String.format("p.%d", item.getPage()));
            }

            textViewTitle.setTextColor(getResources().getColor(textColorRes));

            return convertView;
        }
    }

    /**
     * 空白タイマー開始。
     *
     * @param delayMillisecond 遅延時間（ミリ秒）
     */
    private void startSpaceTimer(int delayMillisecond)
    {
        // Only one wait is pending at a time, because any earlier timer is cancelled before this
        // one is made.
        cancelSpaceTimer();

        synchronized (timerLock)
        {
            timerTaskSpace = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The fields are cleared before the next block starts. This way a later pause
                    // does not take the finished wait for a pending one, and startSpaceTimer does
                    // not cancel a timer that has already fired. A wait started meanwhile keeps
                    // its own; this one's timer is ended so that its thread finishes.
                    synchronized (timerLock)
                    {
                        if (timerTaskSpace == this)
                        {
                            timerSpace.cancel();
                            timerTaskSpace = null;
                            timerSpace = null;
                        }
                    }

                    // This runs on the Timer's own thread, so the next block, which touches the
                    // views and the player, is handed to the UI thread. It is chosen from the
                    // current value of customPlayIndex.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            customPlayIndex++;
                            // false means an audio block had no file name, so playback stops with
                            // the no-sound message.
                            if (!playAudio(selectedVocabulary, customPlayIndex))
                            {
                                noSoundSetting();
                            }
                        }
                    });
                }
            };

            timerSpace = new Timer();
            // Fires once after delayMillisecond, and the task then clears the fields itself.
            timerSpace.schedule(timerTaskSpace, delayMillisecond);
        }
    }

    /**
     * タイマーをキャンセル
     */
    private void cancelSpaceTimer()
    {
        synchronized (timerLock)
        {
            // Each field is checked separately, because an earlier cancel or the fired task may
            // already have cleared it.
            if (timerTaskSpace != null)
            {
                timerTaskSpace.cancel();
                timerTaskSpace = null;
            }

            if (timerSpace != null)
            {
                timerSpace.cancel();
                timerSpace = null;
            }
        }
    }

    /**
     * 音声再生後の後処理
     *
     * @return 再生が完了したとき true
     */
    public boolean vocabularyAudioFinishProcess()
    {
        // The next word always starts from block 0, and on the last word the index is left at 0
        // for a later play press.
        customPlayIndex = 0;

        // Example: with 3 words there is a next word when nowSelectIndex is 1, but not when it is
        // 2.
        if (vocabularyList.size() > nowSelectIndex + 1)
        {
            Log.d(getClass().getSimpleName(), "次の単語あり");
            nowSelectIndex++;
            selectedVocabulary = vocabularyList.get(nowSelectIndex);
            // Updates the title, seek bar, counter and highlight before the next word's first
            // block starts.
            nextVocabulary();

            // Recurses into playAudio; if that word's first block is None, it moves on to the
            // following word at once.
            return playAudio(selectedVocabulary, 0);
        }
        else
        {
            Log.d(getClass().getSimpleName(), "最後の単語だった");
            // The toggle reset goes through runOnUiThread, which runs it at once on the UI thread,
            // where the space timer also hands its next block.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    toggleButtonPlayAndStop.setChecked(false);
                }
            });
            // true: reaching the end counts as done, not as a missing file.
            return true;
        }
    }

    /**
     * 次の単語に移動
     */
    public void nextVocabulary()
    {
        showAudioInformation(selectedVocabulary);
        seekBarAudio.setProgress(nowSelectIndex + 1);
        textViewCurrentVocabularyIndex.setText(String.valueOf(nowSelectIndex + 1));
        reloadAudioListView();
        Log.d(getClass().getSimpleName(), "nextVocabulary処理終了。");
    }

    /**
     * 単語音声ファイルをMediaPlayerに読み込む
     *
     * @param vocabulary  再生したい単語
     * @param blockNumber customPlayIndex
     * @return 再生が成功したとき true。
     */
    private boolean playAudio(Vocabulary vocabulary, int blockNumber)
    {
        Log.d(getClass().getSimpleName(), "再生する単語: " + vocabulary + ", customPlayIndex: " + blockNumber);
        // カスタム再生設定を取得
        List<CustomPlayType> customPlaySettingList = setting.getCustomSetting(setting.getVocabularySettingCustomSettingIndex());
        // Running past the block list or reaching None ends the word, and
        // vocabularyAudioFinishProcess then chooses between the next word and the end of the list.
        if (blockNumber >= customPlaySettingList.size())
        {
            Log.d(getClass().getSimpleName(), "index超過。ブロックはもうない。index: " + blockNumber);
            return vocabularyAudioFinishProcess();
        }

        CustomPlayType type = customPlaySettingList.get(blockNumber);
        if (type == CustomPlayType.None)
        {
            Log.d(getClass().getSimpleName(), "None検出。ブロックはもうない。index: " + blockNumber);
            return vocabularyAudioFinishProcess();
        }
        else if (type == CustomPlayType.Space)
        {
            Log.d(getClass().getSimpleName(), "空白検出。タイマー開始");
            // Waits 300 ms on the Timer thread; true tells callers the block has started.
            startSpaceTimer(300);
            return true;
        }
        else if (type == CustomPlayType.Repeat)
        {
            // Example: a 2000 ms clip gives a 3000 ms wait. The length comes from the most
            // recently prepared clip, which may belong to an earlier word.
            int delayMillisecond = (int) (audioDuration * 1.5F);

            Log.d(getClass().getSimpleName(), "リピート検出。タイマー開始。duration: " + audioDuration + ", リピート長さ: " + delayMillisecond);
            startSpaceTimer(delayMillisecond);
            return true;
        }

        // 設定に基づく読み上げ言語ファイル名を取得
        String audioFileName = null;
        // Any other type leaves audioFileName null, which leads to the false return below.
        switch (type)
        {
            case English:
                Log.d(getClass().getSimpleName(), "英語ブロック検出");
                audioFileName = vocabulary.getAudioFileNameEnglish();
                break;

            case Japanese:
                Log.d(getClass().getSimpleName(), "日本語ブロック検出");
                audioFileName = vocabulary.getAudioFileNameJapanese();
                break;

            case Example:
                Log.d(getClass().getSimpleName(), "例文ブロック検出");
                audioFileName = vocabulary.getAudioFileNameSentence();
                break;

            default:
                Log.d(getClass().getSimpleName(), "想定外のブロック検出");
                break;
        }

        // ファイル名が存在するかチェック
        if (audioFileName != null && !audioFileName.isEmpty())
        {
            String urlString = vocabularyAudioDataUrl;
            Log.d(getClass().getSimpleName(), "zip file url: " + urlString);

            // zipファイルのダウンロード先
            File file = new File(urlString);
            // Example: a url ending in words.zip gives the folder name words, which is passed to
            // Utils.getDownloadFilesSaveDirectory.
            String fileZipDownloadDir = Utils.getDownloadFilesSaveDirectory(this, file.getName().replace(".zip", ""));
            Log.d(getClass().getSimpleName(), "download files save dir: " + fileZipDownloadDir);

            // 音声パス
            String audioPath = fileZipDownloadDir + "/" + audioFileName;
            Log.d(getClass().getSimpleName(), "audioPath: " + audioPath);

            // 単語音声再生
            synchronized (playerLock)
            {
                // 再生
                player = new Player();

                // This activity receives onPrepared, onCompleted and onError, which drive the next
                // step.
                player.setOnPlayerListener(this);
                if (!player.prepare(audioPath, false))
                {
                    Log.d(getClass().getSimpleName(), "prepare失敗");
                    noSoundSetting();
                }
                // Returns true even after a failed prepare: noSoundSetting has already run, so the
                // caller does not run it a second time.
                return true;
            }
        }
        else
        {
            Log.d(getClass().getSimpleName(), "ファイル名が空");
            // false makes each caller run noSoundSetting.
            return false;
        }
    }

    /**
     * 再生するファイルが存在しない場合。
     */
    public void noSoundSetting()
    {
        // Shared end point for a missing file name, a failed prepare and a player error.
        stopAudio();                                    // 音声再生停止処理
        toggleButtonPlayAndStop.setChecked(false);        // 再生ボタンを停止状態にする。
        Toast.makeText(this, R.string.no_sound, Toast.LENGTH_SHORT).show();
    }

    /**
     * 単語のタイトル表示
     *
     * @param vocabulary 単語
     */
    public void showAudioInformation(Vocabulary vocabulary)
    {
        textViewVocabularyTitle.setText(vocabulary.getWord());
    }

    /**
     * 単語リスト再描画
     */
    public void reloadAudioListView()
    {
        // The adapter exists only after resetList has run, which afterViews ensures through
        // setPlayModeCustom.
        VocabularyListAdapter adapter = (VocabularyListAdapter) listViewVocabulary.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
