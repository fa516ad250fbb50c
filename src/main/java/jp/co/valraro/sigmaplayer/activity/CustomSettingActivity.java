package jp.co.valraro.sigmaplayer.activity;

import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.CustomPlayType;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.view.BlockObjectImageView;
import jp.co.valraro.sigmaplayer.view.CustomTypeBlockSettingAreaView;
import jp.co.valraro.sigmaplayer.view.DraggingBlockImageView;
import lombok.NonNull;

/**
 * Screen for editing one custom play setting by dragging blocks into slots. Unsaved edits are
 * detected by comparing the slots with the stored setting before any back, navigation or switch.
 */
@EActivity(R.layout.activity_custom_setting)
public class CustomSettingActivity extends ProgressActivity implements PopupMenu.OnMenuItemClickListener {


    @Extra
    public int customSettingIndex;

    @ViewById
    public CustomTypeBlockSettingAreaView customTypeBlockSettingAreaView;
    @ViewById
    public RelativeLayout movableBlockAreaView;
    @ViewById
    public BlockObjectImageView blockEnglishImageView;
    @ViewById
    public BlockObjectImageView blockJapaneseImageView;
    @ViewById
    public BlockObjectImageView blockExampleImageView;
    @ViewById
    public BlockObjectImageView blockSpaceImageView;
    @ViewById
    public BlockObjectImageView blockRepeatImageView;

    @FragmentById
    public HeaderFragment headerFragment;
    @FragmentById(R.id.navigationFragment)
    public NavigationContentMenuFragment navigationContentMenuFragment;

    private Setting setting;
    private DraggingBlockImageView draggingBlockImageView;
    private Point prevPoint;
    private int selectedCustomSettingIndex;

    @Click
    public void buttonSave() {
        // The audio-block check runs before the empty check, so a layout failing both only reports
        // the missing audio block.
        if (!customTypeBlockSettingAreaView.existsAudioBlock()) {
            new AlertDialog.Builder(CustomSettingActivity.this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.no_exists_audio_block)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return;
        }
        if (customTypeBlockSettingAreaView.isEmptyBlock()) {
            new AlertDialog.Builder(CustomSettingActivity.this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.empty_block)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return;
        }
        // Saved before the dialog opens; pressing OK on it only returns the slot area to Normal
        // status.
        setting.setCustomSetting(selectedCustomSettingIndex, customTypeBlockSettingAreaView.getCustomPlayTypeList());
        new AlertDialog.Builder(CustomSettingActivity.this)
                .setTitle(navigationContentMenuFragment.textViewNavigationTitle.getText())
                .setMessage(R.string.save_complete)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customTypeBlockSettingAreaView.setStatus(CustomTypeBlockSettingAreaView.Status.Normal);
                    }
                })
                .create()
                .show();
    }


    /**
     * カスタムプレイリスト同士を比較し、要素のCustomPlayTypeが等しいか調べる
     *
     * @param customPlayTypeListLeft  ・・・カスタムプレイリスト
     * @param customPlayTypeListRight ・・・カスタムプレイリスト
     * @return true ⇔ 等しい, false ⇔ 等しくない
     */
    private boolean compareCustomPlayTypeList(@NonNull List<CustomPlayType> customPlayTypeListLeft,
                                              @NonNull List<CustomPlayType> customPlayTypeListRight) {
        // A size mismatch returns false without looking at elements, so two empty lists compare
        // equal.
        if (customPlayTypeListLeft.size() != customPlayTypeListRight.size()) {
            return false;
        }
        for (int i = 0; i < customPlayTypeListLeft.size(); i++) {
            // Elements are compared by reference and by position. The same types in a different
            // order count as different.
            if (customPlayTypeListLeft.get(i) != customPlayTypeListRight.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 保存しているカスタムプレイと変更したカスタムプレイを比較する
     *
     * @return true    ⇔ 編集した内容保存されている
     * @return false   ⇔ 編集した内容が保存されていない
     */
    private boolean compareSaveSettingAndCurrentSetting() {
        // True means the current slots match what is stored, i.e. there is nothing unsaved.
        List<CustomPlayType> customPlayTypeListOld = setting.getCustomSetting(selectedCustomSettingIndex);
        List<CustomPlayType> customPlayTypeListNew = customTypeBlockSettingAreaView.getCustomPlayTypeList();

        return compareCustomPlayTypeList(customPlayTypeListOld, customPlayTypeListNew);
    }

    /**
     * 編集した内容を破棄しナビゲーションするか確認するダイアログを開く
     *
     * @param onOkClickListener ・・・OKボタンクリック時リスナー
     */
    @UiThread
    public void confirmEditDiscard(DialogInterface.OnClickListener onOkClickListener) {
        new AlertDialog.Builder(this)
                .setTitle(navigationContentMenuFragment.textViewNavigationTitle.getText())
                .setMessage(R.string.no_save_confirm)
                .setPositiveButton(android.R.string.ok, onOkClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is checked for unsaved edits first (the base activity consumes every Back);
        // other keys the base activity consumes are left to it.
        if (keyCode != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event)) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (compareSaveSettingAndCurrentSetting()) {
                return super.onKeyDown(keyCode, event);
            } else {
                confirmEditDiscard(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Consuming Back keeps the screen open while the dialog shows; only its OK
                // finishes the activity.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @AfterViews
    public void afterViews() {
        // Must be created before setCustomSettingIndex below, which reads the stored setting.
        setting = new Setting(this);

        navigationContentMenuFragment.setOnMenuItemClickListener(CustomSettingActivity.this);
        navigationContentMenuFragment.setOnNavigationListener(new NavigationFragment.OnNavigationListener() {
            @Override
            public boolean onBackSelectedListener(NavigationFragment navigationFragment) {
                if (compareSaveSettingAndCurrentSetting()) {
                    // True lets the navigation go back; false holds it while the discard dialog
                    // decides.
                    return true;
                } else {
                    confirmEditDiscard(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return false;
                }
            }
        });
        setCustomSettingIndex(customSettingIndex);

        movableBlockAreaView.setClickable(true);
        movableBlockAreaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                customTypeBlockSettingAreaView.setStatus(CustomTypeBlockSettingAreaView.Status.Normal);
                // Resets delete mode on any touch of the empty area. Returning false leaves the
                // event to the view's own handling.
                return false;
            }
        });


        BlockObjectImageView.BlockObjectImageViewListener blockObjectImageViewListener = new BlockObjectImageView.BlockObjectImageViewListener() {
            @Override
            public boolean onLongClick(BlockObjectImageView blockObjectImageView) {
                // No drag can start while slots are in Delete status; the long click is still
                // consumed.
                if (customTypeBlockSettingAreaView.getStatus() == CustomTypeBlockSettingAreaView.Status.Delete) {
                    return true;
                }

                // The dragged copy lives in movableBlockAreaView and is moved by onTouchEvent
                // until ACTION_UP removes it.
                draggingBlockImageView = new DraggingBlockImageView(CustomSettingActivity.this,
                        movableBlockAreaView, blockObjectImageView, customTypeBlockSettingAreaView.getCustomPlayTypeDrawableMap());
                movableBlockAreaView.addView(draggingBlockImageView);
                return true;
            }

            @Override
            public void onClick(BlockObjectImageView blockObjectImageView) {
                customTypeBlockSettingAreaView.setStatus(CustomTypeBlockSettingAreaView.Status.Normal);
            }
        };

        blockEnglishImageView.setBlockObjectImageViewListener(blockObjectImageViewListener);
        blockJapaneseImageView.setBlockObjectImageViewListener(blockObjectImageViewListener);
        blockExampleImageView.setBlockObjectImageViewListener(blockObjectImageViewListener);
        blockSpaceImageView.setBlockObjectImageViewListener(blockObjectImageViewListener);
        blockRepeatImageView.setBlockObjectImageViewListener(blockObjectImageViewListener);
    }

    /**
     * 表示しているカスタムプレイの設定を変更する
     * 引数が範囲外の場合IllegalArgumentExceptionをスローする
     *
     * @param index ・・・カスタムプレイの設定値
     */
    private void setCustomSettingIndex(int index) {
        // Valid range is 0 to getCustomPlaySettingCount() - 1. The title and menu show it
        // one-based, so index 0 is shown as 1.
        if (index < 0 || index >= Setting.getCustomPlaySettingCount()) {
            throw new IllegalArgumentException("indexは0以上" + Setting.getCustomPlaySettingCount() + "未満");
        }
        selectedCustomSettingIndex = index;

        String title = getString(R.string.play_range_setting, index + 1);
        navigationContentMenuFragment.setTitle(title);
        navigationContentMenuFragment.clearMenuItem();

        for (int i = 0; i < Setting.getCustomPlaySettingCount(); i++) {
            if (selectedCustomSettingIndex != i) {
                // The menu item id is the setting index, which onMenuItemClick passes back here.
                navigationContentMenuFragment.addMenuItem(i, getString(R.string.setting, i + 1));
            }
        }

        List<CustomPlayType> customPlayTypeList = setting.getCustomSetting(selectedCustomSettingIndex);
        Log.d(getClass().getSimpleName(), customPlayTypeList.toString());

        // Removes from the highest index down, so lower indices stay valid while deleting.
        for (int i = customPlayTypeList.size() - 1; i >= 0; i--) {
            customTypeBlockSettingAreaView.deleteCustomPlay(i);
        }

        for (int i = 0; i < customPlayTypeList.size(); i++) {
            customTypeBlockSettingAreaView.setCustomPlayType(i, customPlayTypeList.get(i));
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        if (compareSaveSettingAndCurrentSetting()) {
            // Switches at once when nothing is unsaved; otherwise only the dialog's OK switches.
            setCustomSettingIndex(item.getItemId());
        } else {
            confirmEditDiscard(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCustomSettingIndex(item.getItemId());
                }
            });

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (draggingBlockImageView != null) {
            // The first event of a drag only records the start point; movement is applied from the
            // next event.
            if (prevPoint == null) {
                prevPoint = new Point(x, y);
                Log.d(getClass().getSimpleName(), "ドラッグ開始");
            } else {
                int subX = x - prevPoint.x;
                int subY = y - prevPoint.y;
                Log.d(getClass().getSimpleName(), "subX: " + subX + ", subY: " + subY);
                prevPoint.x = x;
                prevPoint.y = y;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) draggingBlockImageView.getLayoutParams();
                // Shifting all four margins by the delta moves the block without resizing it. For
                // example, going from (100,200) to (110,195) gives top -5, left +10, bottom +5,
                // right -10.
                layoutParams.topMargin += subY;
                layoutParams.leftMargin += subX;
                layoutParams.bottomMargin -= subY;
                layoutParams.rightMargin -= subX;
                draggingBlockImageView.setLayoutParams(layoutParams);
            }
        }


        // ドラッグしたブロックがカスタムプレイフレームに重なったとき
        int containBlockIndex = customTypeBlockSettingAreaView.containBlockIndex(x, y);
        if (containBlockIndex != -1) {
            // A slot is highlighted only while a block is dragged over an empty slot; -1 clears
            // the highlight.
            if (draggingBlockImageView != null && !customTypeBlockSettingAreaView.hasBlock(containBlockIndex)) {
                customTypeBlockSettingAreaView.selectFrame(containBlockIndex);
            } else {
                customTypeBlockSettingAreaView.selectFrame(-1);
            }
        } else {
            customTypeBlockSettingAreaView.selectFrame(-1);
        }
        Log.d(getClass().getSimpleName(), "contain block index = " + containBlockIndex);

        if (event.getAction() == MotionEvent.ACTION_UP && draggingBlockImageView != null) {
            // A drop counts only on an empty slot. A Repeat block also needs canRepeatSet, or the
            // error dialog opens and nothing is placed.
            if (containBlockIndex >= 0 && !customTypeBlockSettingAreaView.hasBlock(containBlockIndex)) {
                CustomPlayType customPlayType = draggingBlockImageView.getCustomPlayType();
                if (customPlayType == CustomPlayType.Repeat) {
                    if (customTypeBlockSettingAreaView.canRepeatSet(containBlockIndex)) {
                        customTypeBlockSettingAreaView.setCustomPlayType(containBlockIndex, customPlayType);
                    } else {
                        openRepeatErrorDialog();
                    }
                } else {
                    customTypeBlockSettingAreaView.setCustomPlayType(containBlockIndex, customPlayType);
                }

            }
            // Runs whether or not the drop landed, so the next long click starts a fresh drag with
            // a null start point.
            customTypeBlockSettingAreaView.selectFrame(-1);
            movableBlockAreaView.removeView(draggingBlockImageView);
            draggingBlockImageView = null;
            prevPoint = null;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost.
        customTypeBlockSettingAreaView.resetLayout();
    }

    @UiThread
    public void openRepeatErrorDialog() {
        new AlertDialog.Builder(CustomSettingActivity.this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.repeat_setting_error)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
