/*
 * Creates a half-transparent copy of a block image for dragging, placed inside the given
 * RelativeLayout exactly where the source block sits on screen. The constructor converts both
 * views' screen positions into margins relative to that layout. It takes its drawable and play
 * type from the source block through the given map, so the source block must already be laid out
 * when it is called.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;

import jp.co.valraro.sigmaplayer.application.CustomPlayType;

/** ドラッグ中のブロックの画像view */
public class DraggingBlockImageView extends AppCompatImageView {

    /** カスタムプレイタイプ */
    private CustomPlayType customPlayType;

    /**
     * Play type copied from the source block at construction; it never changes afterwards.
     */
    public CustomPlayType getCustomPlayType() {
        return customPlayType;
    }

    public DraggingBlockImageView(
        Context context, RelativeLayout movableBlockAreaView, BlockObjectImageView blockObjectImageView, Map<CustomPlayType, Drawable> customPlayTypeDrawableMap) {
        super(context);

        //移動先のエリア(ブロックがすっぽり入るぐらい)の画面に対する位置を求める
        int[] draggingTargetAreaLocation = new int[2];
        // Both positions are screen coordinates, so subtracting them yields margins in the area's
        // own coordinate space.
        movableBlockAreaView.getLocationOnScreen(draggingTargetAreaLocation);

        //動くエリアのサイズに応じてつかんでいるブロックの位置が決まるようにマージンなど設定する。
        int areaWidth = movableBlockAreaView.getWidth();
        int areaHeight = movableBlockAreaView.getHeight();
        int blockWidth = blockObjectImageView.getWidth();
        int blockHeight = blockObjectImageView.getHeight();
        RelativeLayout.LayoutParams draggingBlockImageViewLayoutParams =
            new RelativeLayout.LayoutParams(blockWidth, blockHeight);

        //ブロックの画面に対する位置を取得
        int[] blockLocation = new int[2];
        blockObjectImageView.getLocationOnScreen(blockLocation);
        //ドラッグエリアを基準にした位置にする
        draggingBlockImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        draggingBlockImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        draggingBlockImageViewLayoutParams.topMargin = blockLocation[1] - draggingTargetAreaLocation[1];
        draggingBlockImageViewLayoutParams.leftMargin = blockLocation[0] - draggingTargetAreaLocation[0];

        // Example: an area at screen (100,200) sized 500x300 and a block at (150,260) sized 80x40
        // give left 50, top 60, right 500-130 = 370 and bottom 300-100 = 200. The four margins
        // plus the block size then fill the area exactly.
        draggingBlockImageViewLayoutParams.rightMargin =
            areaWidth - (draggingBlockImageViewLayoutParams.leftMargin + blockWidth);
        draggingBlockImageViewLayoutParams.bottomMargin =
            areaHeight - (draggingBlockImageViewLayoutParams.topMargin + blockHeight);

        setScaleType(ImageView.ScaleType.FIT_XY);// 画像をViewぴったりに表示
        setBackgroundColor(Color.TRANSPARENT);
        setAdjustViewBounds(true);
        setAlpha(0.5f);

        CustomPlayType customPlayType = blockObjectImageView.getCustomPlayType();
        Drawable draggingDrawable = customPlayTypeDrawableMap.get(customPlayType);
        this.customPlayType = customPlayType;
        setImageDrawable(draggingDrawable);

        setLayoutParams(draggingBlockImageViewLayoutParams);
    }
}
