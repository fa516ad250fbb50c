/*
 * Holds a fixed vertical column of Setting.CUSTOM_PLAY_ITEM_MAX slots, each made of a frame image,
 * a block image and a delete button, and records one CustomPlayType per slot. initialize builds
 * the child views once. resetLayout must then run after the view has a width: it sizes and stacks
 * the views and records each frame's window rectangle, which containBlockIndex uses for hit
 * testing. A long press on a filled block switches to Delete status and shows the delete buttons.
 * Deleting shifts later slots forward, and when Repeat blocks follow the deleted block, the user
 * is asked to confirm removing them as well.
 */
package jp.co.valraro.sigmaplayer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.CustomPlayType;
import jp.co.valraro.sigmaplayer.application.Setting;

/**
 * カスタムタイプのブロックデータ設定エリアView
 */
public class CustomTypeBlockSettingAreaView extends RelativeLayout {
    /** カスタムタイプの枠ブロック画像の横の比率 */
    private static final float BLOCK_FRAME_WIDTH_RATIO = 3.106796F;
    /** カスタムタイプの枠ブロック画像の高さの比率 */
    private static final float BLOCK_HEIGHT_RATIO = 53f / 170f;
    /** ブロック配置エリアの寄り画像の横の比率 */
    private static final float BLOCK_IMAGE_WIDTH_RATIO = 3.5952382F;
    /** ブロック配置エリアの寄り画像の高さの比率 */
    private static final float BLOCK_IMAGE_HEIGHT_RATIO = 42f / 51.5f;
    /** ブロック配置エリアのキャンセルボタンのサイズの比率 */
    private static float CANCEL_BUTTON_SIZE_RATIO = 23f / 170f;
    /** バイブレーターの振動時間(ミリ秒)*/
    private static final long VIBRATOR_MILLISECOND = 50;
    /** 状態 */
    private Status status;
    /** 枠の画像の位置の画面に対するRect */
    private List<Rect> blockRectList;
    /** バイブレーター */
    private Vibrator vibrator;
    /** 状態 */
    public enum Status {
        /** 通常 */
        Normal,
        /** 削除
         * ブロック長押し時。
         * 全てのブロックの上に
         * 削除ボタンが表示される状態*/
        Delete
    }
    /** ブロック一つ分の領域 */
    private List<BlockArea> blockAreaList;
    /** カスタムプレイタイプ 対 画像のDrawableのMap */
    private Map<CustomPlayType, Drawable> customPlayTypeDrawableMap;
    /** すでにリサイズ済みフラグ!! */
    private boolean alreadyResetLayout = false;
    /** ブロックに長押しされた場合に呼ばれるリスナ */
    private OnLongClickListener onBlockImageLongClickListener = new OnLongClickListener() {
        // Consumes a long press only in Normal status: it switches to Delete and gives a short
        // vibration. In Delete status it returns false, so the press is not consumed.
        @Override
        public boolean onLongClick(View v) {
            if (status == Status.Normal) {
                setStatus(Status.Delete);

                // VibrationEffect exists only from API 26 (Android O), so older devices use the
                // vibrate call that takes only a duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vibrationEffect = VibrationEffect.createOneShot(VIBRATOR_MILLISECOND, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(vibrationEffect);
                } else {
                    vibrator.vibrate(VIBRATOR_MILLISECOND);
                }

                return true;
            } else {
                return false;
            }
        }
    };
    /** 空のブロックの画像がクリックされた場合に呼ばれるリスナ */
    private OnClickListener onEmptyBlockImageClickListener = new OnClickListener() {
        // Attached in initialize to the block image of every slot, so tapping any block image,
        // filled or empty, returns to Normal and hides the delete buttons.
        @Override
        public void onClick(View v) {
            setStatus(Status.Normal);
        }
    };

    /**
     * Per-slot record that pairs the slot's three child views with its play type. isBlock is true
     * exactly when setCustomPlayType last stored a type other than None.
     */
    private static class BlockArea {
        /** ブロック枠の画像View */
        private ImageView imageViewFrame;
        /** ブロックの画像View */
        private ImageView imageViewBlock;
        /** ブロック削除ボタン */
        private ImageButton imageButtonDelete;
        /** カスタムプレイタイプ */
        private CustomPlayType customPlayType;
        /** ブロックがあるかどうか */
        private boolean isBlock;


        /** ブロックがあるかどうかを設定します。
         * @param isBlock ブロックがある場合true
         */
        public void setBlock(boolean isBlock) {
            this.isBlock = isBlock;
        }

        /** カスタムプレイタイプを設定します。
         * @param customPlayType customPlayType
         */
        public void setCustomPlayType(CustomPlayType customPlayType) {
            this.customPlayType = customPlayType;
        }

        /** 削除ボタンの画像Viewを設定します。
         * @param imageButtonDelete 削除ボタンの画像View
         */
        public void setImageButtonDelete(ImageButton imageButtonDelete) {
            this.imageButtonDelete = imageButtonDelete;
        }
        /** ブロックの画像Viewを設定します。
         * @param imageViewBlock ブロックの画像View
         */
        public void setImageViewBlock(ImageView imageViewBlock) {
            this.imageViewBlock = imageViewBlock;
        }
        /** 枠の画像Viewを設定します。
         * @param imageViewFrame 枠の画像View
         */
        public void setImageViewFrame(ImageView imageViewFrame) {
            this.imageViewFrame = imageViewFrame;
        }

        /** 削除ボタンの画像Viewを取得します。
         * @return 削除ボタンの画像View
         */
        public ImageButton getImageButtonDelete() {
            return imageButtonDelete;
        }
        /** 枠の画像Viewを取得します。
         * @return 枠の画像View
         */
        public ImageView getImageViewFrame() {
            return imageViewFrame;
        }
        /** ブロックの画像Viewを取得します。
         * @return ブロックの画像View
         */
        public ImageView getImageViewBlock() {
            return imageViewBlock;
        }
        /** ブロックがあるかどうかを返します。
         * @return ブロックがある場合にtrue
         */
        public boolean isBlock() {
            return isBlock;
        }
        /** カスタムプレイタイプを取得します。
         * @return カスタムプレイタイプ
         */
        public CustomPlayType getCustomPlayType() {
            return customPlayType;
        }

    }

    /**
     * Every constructor calls initialize, so the map, the slots and their child views exist
     * whether the view is built in code or inflated from XML.
     */
    public CustomTypeBlockSettingAreaView(Context context) {
        super(context);
        initialize();
    }

    public CustomTypeBlockSettingAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CustomTypeBlockSettingAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public CustomTypeBlockSettingAreaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /** カスタムプレイタイプ 対 画像のDrawableのMapを取得します。
     * @return カスタムプレイタイプ 対 画像のDrawableのMap
     */
    public Map<CustomPlayType, Drawable> getCustomPlayTypeDrawableMap() {
        // Returns the map itself rather than a copy, so a caller that changes it also changes the
        // drawables later shown by setCustomPlayType.
        return customPlayTypeDrawableMap;
    }

    /** 状態を取得します。
     * @return 状態
     */
    public Status getStatus() {
        return status;
    }

    /** 状態を設定します。
     * @param status 状態
     */
    public void setStatus(@NonNull Status status) {
        Objects.requireNonNull(status, "status is marked @NonNull but is null");
        this.status = status;
        // Delete shows the button only on slots whose isBlock is true and leaves the other buttons
        // as they are. Normal hides every button with GONE, so hidden buttons take no layout
        // space.
        switch (this.status) {
            case Delete :
                for (BlockArea blockArea : blockAreaList) {
                    if (blockArea.isBlock()) {
                        blockArea.getImageButtonDelete().setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Normal:
                for (BlockArea blockArea : blockAreaList) {
                    blockArea.getImageButtonDelete().setVisibility(View.GONE);
                }
                break;
        }
    }

    private void initialize () {
        vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        customPlayTypeDrawableMap = new HashMap<CustomPlayType, Drawable>();
        // None maps to null, so setting None passes null to setImageDrawable and clears the block
        // image.
        customPlayTypeDrawableMap.put(CustomPlayType.None, null);
        customPlayTypeDrawableMap.put(CustomPlayType.English, getContext().getDrawable(R.drawable.u14_custom_btn_eigo_off));
        customPlayTypeDrawableMap.put(CustomPlayType.Japanese, getContext().getDrawable(R.drawable.u14_custom_btn_nihongo_off));
        customPlayTypeDrawableMap.put(CustomPlayType.Example, getContext().getDrawable(R.drawable.u14_custom_btn_reibun_off));
        customPlayTypeDrawableMap.put(CustomPlayType.Space, getContext().getDrawable(R.drawable.u14_custom_btn_kuhaku_03_off));
        customPlayTypeDrawableMap.put(CustomPlayType.Repeat, getContext().getDrawable(R.drawable.u14_custom_btn_kuhaku_r_off));

        // One background drawable instance is shared by all frame images.
        Drawable drawableBg = getContext().getDrawable(R.drawable.u14_custom_bg);

        blockAreaList = new ArrayList<BlockArea>();
        // Within each slot the frame is added before the block image, so the block draws above its
        // frame; a ViewGroup draws its children in the order they were added.
        for (int i = 0; i < Setting.CUSTOM_PLAY_ITEM_MAX; ++i) {
            BlockArea blockArea = new BlockArea();

            ImageView imageViewFrame = new ImageView(getContext());
            imageViewFrame.setScaleType(ImageView.ScaleType.FIT_XY);// 画像をViewぴったりに表示
            imageViewFrame.setAdjustViewBounds(true);
            imageViewFrame.setImageDrawable(drawableBg);
            imageViewFrame.setBackgroundColor(Color.TRANSPARENT);
            this.addView(imageViewFrame);
            blockArea.setImageViewFrame(imageViewFrame);

            ImageView imageViewBlock = new ImageView(getContext());
            imageViewBlock.setScaleType(ImageView.ScaleType.FIT_XY);// 画像をViewぴったりに表示
            imageViewBlock.setAdjustViewBounds(true);
            imageViewBlock.setBackgroundColor(Color.TRANSPARENT);
            imageViewBlock.setClickable(true);
            imageViewBlock.setOnClickListener(onEmptyBlockImageClickListener);
            imageViewBlock.setTag(i);// 後から見つけるためにtagにindexを設定
            this.addView(imageViewBlock);
            blockArea.setImageViewBlock(imageViewBlock);

            blockArea.setCustomPlayType(CustomPlayType.None);
            blockArea.setBlock(false);
            blockAreaList.add(blockArea);
        }

        // One listener is shared by all delete buttons; the Integer tag set on each button below
        // identifies its slot.
        OnClickListener deleteImageButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer deleteBlockIndex = (Integer) v.getTag();
                List<BlockArea> repeatBlockAreaList = getDeleteBlockAfterRepeatCheck(deleteBlockIndex);
                // An empty list means no Repeat block depends on the deleted one, so it is removed
                // at once. Otherwise a dialog asks before removing those Repeat blocks as well.
                if (repeatBlockAreaList.isEmpty()) {
                    deleteCustomPlay(deleteBlockIndex);
                } else {
                    openConfirmDeleteBlockWithRepeat(deleteBlockIndex, repeatBlockAreaList);
                }
            }
        };
        // Delete buttons are created in a second loop, so every button is added after all frames
        // and block images and draws on top of them.
        for (int i = 0; i < blockAreaList.size(); ++i) {
            BlockArea blockArea = blockAreaList.get(i);

            ImageButton imageButtonDelete = new ImageButton(getContext());
            imageButtonDelete.setScaleType(ImageView.ScaleType.FIT_XY);// 画像をViewぴったりに表示
            imageButtonDelete.setTag(i);
            imageButtonDelete.setOnClickListener(deleteImageButtonClickListener);
            this.addView(imageButtonDelete);
            blockArea.setImageButtonDelete(imageButtonDelete);
        }

        // Starting in Normal hides every delete button until a long press.
        setStatus(Status.Normal);
    }

    /** 指定のインデックスの枠を強調表示します。
     * @param frameIndex 枠のインデックス
     */
    public void selectFrame(int frameIndex) {
        // Highlights one frame with a half-transparent orange background and clears all the
        // others. An index outside the slot range, such as -1 from containBlockIndex, clears them
        // all.
        for (int i = 0; i < blockAreaList.size(); ++i) {
            ImageView imageViewFrame = blockAreaList.get(i).getImageViewFrame();
            if (i == frameIndex) {
                imageViewFrame.setBackgroundColor(Color.argb(128, 255, 128, 0));
            } else {
                imageViewFrame.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void openConfirmDeleteBlockWithRepeat(final int deleteBlockIndex, @NonNull final List<BlockArea> repeatBlockAreaList) {
        Objects.requireNonNull(repeatBlockAreaList, "repeatBlockAreaList is marked @NonNull but is null");
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_delete_repeat)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel deletes nothing and only returns to Normal status.
                    setStatus(Status.Normal);
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Repeat blocks are deleted from last to first. A deletion shifts only the
                    // types of later slots, and the BlockArea objects themselves never move in the
                    // list. So indexOf still finds each remaining Repeat slot, and
                    // deleteBlockIndex, which lies before all of them, still names the original
                    // block when it is deleted last.
                    for (int i = repeatBlockAreaList.size() - 1; i >= 0; --i) {
                        BlockArea blockArea = repeatBlockAreaList.get(i);
                        int index = blockAreaList.indexOf(blockArea);
                        deleteCustomPlay(index);
                    }
                    deleteCustomPlay(deleteBlockIndex);
                }
            })
            .create()
            .show();
    }

    /** レイアウトをリサイズします。 */
    public void resetLayout() {
        // Runs once per view instance; later calls only log. The sizes come from getWidth, so the
        // call must come after the view has been laid out: with a width of 0 every size below
        // becomes 0.
        if (alreadyResetLayout) {
            Log.d(getClass().getSimpleName(), "already resetLayout");
            return;
        } else {
            alreadyResetLayout = true;
        }
        Log.d(getClass().getSimpleName(), "resetLayout");
        int parentWidth = getWidth();

        // Example for a width of 1000 px: frameHeight = (int)(1000*53/170) = 311, frameWidth =
        // (int)(3.106796*311) = 966, and frameMarginLeft = 34, so each frame sits against the
        // right edge.
        int frameHeight = (int)(BLOCK_HEIGHT_RATIO * parentWidth);
        int frameWidth = (int)(BLOCK_FRAME_WIDTH_RATIO * frameHeight);
        int frameMarginLeft = parentWidth - frameWidth;

        // Continuing the example: imageBlockHeight = (int)(311*42/51.5) = 253 and imageBlockWidth
        // = (int)(3.5952382*253) = 909. The block's left is (966-909)/2+34 = 62 and its top offset
        // is (311-253)/2 = 29, which centres the block image in its frame.
        int imageBlockHeight = (int)(BLOCK_IMAGE_HEIGHT_RATIO * frameHeight);
        int imageBlockWidth = (int)(BLOCK_IMAGE_WIDTH_RATIO * imageBlockHeight);
        int imagePositionLeft = (frameWidth - imageBlockWidth) / 2 + frameMarginLeft;
        int imagePositionTop = (frameHeight - imageBlockHeight) / 2;

        //キャンセルボタンは下半分が見切れるので、実際に垂直方向に必要とするスペースは高さの半分
        int cancelButtonHeight = (int)(parentWidth * CANCEL_BUTTON_SIZE_RATIO);
        //幅より高さが大きい事を想定して移動する
        int cancelButtonWidth = (int)(cancelButtonHeight * 2.0f);
        // Continuing the example: cancelButtonHeight = (int)(1000*23/170) = 135 and
        // cancelButtonWidth = 270. The button is raised by 135 px, and cancelButtonDrawableMargin
        // = (int)((270-135)/2.0) = 67.
        int cancelButtonMovePixel = cancelButtonWidth / 2;
        //水平方向に必要とするスペース := (cancelButtonSize * 2.0f - cancelButtonSize) / 2;
        int cancelButtonDrawableMargin = (int)((cancelButtonWidth - cancelButtonHeight) / 2.0f);
        int paddingRatio = 2;
        // The first frame starts half a button height down (67 px in the example), which leaves
        // room for the raised delete button above it. Each later frame starts frameHeight lower.
        int verticalSize = cancelButtonHeight / paddingRatio;

        Drawable drawableCancelNormal = getContext().getDrawable(R.drawable.u14_custom_btn_cancel);

        blockRectList = new ArrayList<Rect>();
        int[] location = new int[2];
        for (int i = 0; i < blockAreaList.size(); ++i) {
            BlockArea blockArea = blockAreaList.get(i);

            ImageView imageViewFrame = blockArea.getImageViewFrame();
            // The cast holds because views added with addView and no params receive
            // RelativeLayout.LayoutParams from RelativeLayout.
            LayoutParams frameLayoutParams = (LayoutParams)imageViewFrame.getLayoutParams();
            frameLayoutParams.width = frameWidth;
            frameLayoutParams.height = frameHeight;
            frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            frameLayoutParams.topMargin = verticalSize;
            frameLayoutParams.leftMargin = frameMarginLeft;
            imageViewFrame.setLayoutParams(frameLayoutParams);

            //この枠の画像の画面に対する位置を取得してリストへ
            imageViewFrame.getLocationInWindow(location);
            // The stored rectangle is the frame's current window location plus its new margins,
            // sized frameWidth by frameHeight. containBlockIndex tests touch points against these
            // rectangles.
            int left = location[0] + frameLayoutParams.leftMargin;
            int top = location[1] + frameLayoutParams.topMargin;
            Rect blockRect = new Rect(left, top, left + frameWidth, top + frameHeight);
            blockRectList.add(blockRect);

            ImageView imageViewBlock= blockArea.getImageViewBlock();
            LayoutParams blockLayoutParams = (LayoutParams)imageViewBlock.getLayoutParams();
            blockLayoutParams.width = imageBlockWidth;
            blockLayoutParams.height = imageBlockHeight;
            blockLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            blockLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            blockLayoutParams.topMargin = verticalSize + imagePositionTop;
            blockLayoutParams.leftMargin = imagePositionLeft;
            imageViewBlock.setLayoutParams(blockLayoutParams);

            ImageButton imageButton = blockArea.getImageButtonDelete();
            RelativeLayout.LayoutParams imageButtonLayoutParams = (LayoutParams) imageButton.getLayoutParams();
            // The button is a square cancelButtonWidth wide. The InsetDrawable shrinks its image
            // by cancelButtonDrawableMargin on each side, so the visible icon is 270-2*67 = 136 px
            // in the example. The negative left margin moves the transparent inset area past the
            // parent's left edge.
            imageButtonLayoutParams.width = cancelButtonWidth;
            imageButtonLayoutParams.height = cancelButtonWidth;
            imageButton.setBackground(new InsetDrawable(drawableCancelNormal, cancelButtonDrawableMargin));
            imageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The button's top is raised half its size above the block image's top, e.g. 67+29-135
            // = -39 px for the first slot in the example.
            imageButtonLayoutParams.topMargin = blockLayoutParams.topMargin - cancelButtonMovePixel;
            imageButtonLayoutParams.leftMargin = -cancelButtonDrawableMargin;
            imageButton.setLayoutParams(imageButtonLayoutParams);

            verticalSize += frameHeight;
        }
    }
    /** 指定のインデックスへカスタムプレイタイプをセットします。
     * すでにブロックがセットされていた場合は上書きします。
     * @param blockIndex ブロックインデックス
     * @param customPlayType カスタムプレイタイプ
     */
    public void setCustomPlayType(int blockIndex, @NonNull CustomPlayType customPlayType) {
        Objects.requireNonNull(customPlayType, "customPlayType is marked @NonNull but is null");
        if (blockIndex < 0 || blockIndex >= blockAreaList.size()) {
            throw new IndexOutOfBoundsException("indexは0以上" + blockAreaList.size() + "未満。index :" + blockIndex);
        }
        // The write lands on the first empty slot of the run just before blockIndex, never after a
        // gap. Example: with [English, None, None, None] and blockIndex 3, the walk passes slots 2
        // and 1 and stops at the English in slot 0, so the new type goes into slot 1.
        int insertIndex = blockIndex;
        // 開始番号が空の場合、前を見て空で無いブロックに繋げる
        for (int i = insertIndex - 1; i >= 0; --i) {
            BlockArea blockArea = blockAreaList.get(i);
            if (blockArea.getCustomPlayType() == CustomPlayType.None) {
                insertIndex = i;
            } else {
                break;
            }
        }
        BlockArea insertBlockArea = blockAreaList.get(insertIndex);
        ImageView imageViewBlock = insertBlockArea.getImageViewBlock();
        // None removes the long-press listener, so an empty slot cannot enter Delete status, and
        // the null drawable from the map clears the image.
        if (customPlayType == CustomPlayType.None) {
            imageViewBlock.setOnLongClickListener(null);
            insertBlockArea.setBlock(false);
        } else {
            imageViewBlock.setOnLongClickListener(onBlockImageLongClickListener);
            insertBlockArea.setBlock(true);
        }
        imageViewBlock.setImageDrawable(customPlayTypeDrawableMap.get(customPlayType));
        insertBlockArea.setCustomPlayType(customPlayType);
    }

    /** プレイデータを削除します。
     * @param deleteBlockIndex 削除するプレイブロックの位置
     */
    public void deleteCustomPlay(int deleteBlockIndex) {
        if (deleteBlockIndex < 0 || deleteBlockIndex >= blockAreaList.size()) {
            throw new IndexOutOfBoundsException("indexは0以上" + blockAreaList.size() + "未満。index: " + deleteBlockIndex);
        }
        //削除したblockIndex - 1のデータを次のデータで上書き(データが入ってないIndexに代入された場合は表示も変更する)
        for (int i = deleteBlockIndex + 1; i < blockAreaList.size(); ++i) {
            BlockArea blockArea = blockAreaList.get(i-1);
            BlockArea nextBlockArea = blockAreaList.get(i);
            setCustomPlayType(i-1, nextBlockArea.getCustomPlayType());
            if (nextBlockArea.getCustomPlayType() == CustomPlayType.None) {
                blockArea.getImageButtonDelete().setVisibility(View.GONE);
            }
        }
        //データの末尾はnoneにする
        setCustomPlayType(blockAreaList.size()-1, CustomPlayType.None);
        blockAreaList.get(blockAreaList.size()-1).getImageButtonDelete().setVisibility(View.GONE);
    }

    /** プレイデータを削除するボタンをクリックした場合、繰り返しをどうするかを決める関数。
     * @param deleteBlockIndex ユーザーが操作した削除ボタンが所属しているブロックの位置
     * @return 削除した場合に一緒に削除が必要になる繰り返しブロックのリスト
     */
    private List<BlockArea> getDeleteBlockAfterRepeatCheck(int deleteBlockIndex) {
        if (deleteBlockIndex < 0 || deleteBlockIndex >= blockAreaList.size()) {
            throw new IndexOutOfBoundsException("deleteBlockIndexは0以上" + blockAreaList.size() + "未満。deleteBlockIndex: " + deleteBlockIndex);
        }
        BlockArea blockArea = blockAreaList.get(deleteBlockIndex);
        // A Space or Repeat block needs no extra deletions. For any other type, the scan moves
        // forward collecting Repeat blocks, passes over Space, and stops at the first None,
        // English, Japanese or Example. Example: with [English, Space, Repeat, Repeat, Japanese],
        // index 0 returns the two Repeat slots and index 1 returns an empty list.
        switch (blockArea.getCustomPlayType()) {
            //空白ブロック、繰り返しブロックの場合は操作しなおさなくていい
            case Space:
            case Repeat:
                return new ArrayList<BlockArea>();
            //None,音声がある場合はこのブロックが消えると繰り返しブロックだけ残ると動作出来ない状態になる
            case None:
            case English:
            case Japanese:
            case Example:
            default:{
                List<BlockArea> repeatBlockAreaList = new ArrayList<BlockArea>();
                for (int i = deleteBlockIndex + 1; i < blockAreaList.size(); ++i) {
                    BlockArea followingBlockArea = blockAreaList.get(i);
                    switch (followingBlockArea.getCustomPlayType()) {
                        // 終了
                        case None:
                        case English:
                        case Japanese:
                        case Example:
                            return repeatBlockAreaList;
                        case Repeat:
                            repeatBlockAreaList.add(followingBlockArea);
                    }
                }
                return repeatBlockAreaList;
            }
        }
    }

    /** カスタムプレイのリストを取得します。
     * @return カスタムプレイのリスト
     */
    public List<CustomPlayType> getCustomPlayTypeList() {
        // Returns a new list with one entry per slot in slot order, None included, so its size
        // always equals the slot count.
        List<CustomPlayType> plays = new ArrayList<CustomPlayType>();
        for (BlockArea blockArea : blockAreaList) {
            CustomPlayType customPlayType = blockArea.getCustomPlayType();
            plays.add(customPlayType);
        }
        return plays;
    }

    /** 座標を含む枠のインデックスを取得します。
     * @param x X座標
     * @param y Y座標
     * @return 枠のインデックス。含まない場合はマイナス
     */
    public int containBlockIndex(int x, int y) {
        // blockRectList stays null until resetLayout runs. The caught NullPointerException makes
        // the method return -1 then, the same as when no frame contains the point. Frames are
        // checked in order, so the first match wins.
        try {
            for (int i = 0; i < blockRectList.size(); i++) {
                if (blockRectList.get(i).contains(x, y)) {
                    return i;
                }
            }
        } catch (NullPointerException e) {
        }
        return -1;
    }

    /** ブロックがあるかどうかを返します。
     * @param blockIndex ブロックのインデックス
     * @return 指定のブロックがあれば true
     */
    public boolean hasBlock(int blockIndex) {
        if (blockIndex < 0 || blockIndex >= blockAreaList.size()) {
            throw new IndexOutOfBoundsException("indexは0以上" + blockAreaList.size() + "未満。index: " + blockIndex);
        }
        BlockArea blockArea = blockAreaList.get(blockIndex);
        // Reads the isBlock flag that setCustomPlayType keeps.
        return blockArea.isBlock();
    }

    /** リピートを設定できるかどうかを返します。
     * @param blockIndex ブロックのインデックス
     * @return リピートが設定できるかどうか
     */
    public boolean canRepeatSet(int blockIndex) {
        // True only when an English, Japanese or Example block lies anywhere before blockIndex;
        // Space, Repeat and None slots in between do not stop the search. A blockIndex of 0 or
        // less always gives false.
        for (int i = blockIndex - 1; i >= 0; --i) {
            BlockArea blockArea = blockAreaList.get(i);
            switch (blockArea.getCustomPlayType()) {
                case English:
                case Japanese:
                case Example:
                    return true; // 音声ブロックがあるので
            }
        }
        return false;
    }

    /** 音声ブロックが存在するかどうかを返します。
     * @return 音声ブロックが存在するかどうか
     */
    public boolean existsAudioBlock() {
        // True as soon as any slot holds English, Japanese or Example.
        for (BlockArea blockArea : blockAreaList) {
            switch (blockArea.getCustomPlayType()) {
                case English:
                case Japanese:
                case Example:
                    return true;
            }
        }
        return false;
    }

    /** カスタムプレイデータが設定されていない場合にtrue
     * @return カスタムプレイデータが設定されていない場合にtrue
     */
    public boolean isEmptyBlock() {
        // True only when every slot's type is None; the isBlock flags are not consulted.
        for (BlockArea blockArea : blockAreaList) {
            CustomPlayType customPlayType = blockArea.getCustomPlayType();
            if (customPlayType != CustomPlayType.None) { return false; }
        }
        return true;
    }
}
