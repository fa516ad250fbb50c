/*
 * Image button whose measured size keeps the width:height ratio from the aspectRatio attribute,
 * read once in the constructor together with baseSide. In onMeasure, the side named by baseSide,
 * or else the side whose spec is EXACTLY, supplies the size. The other side is then derived from
 * the ratio and passed down as an EXACTLY spec. When both or neither specs are EXACTLY and
 * baseSide names no side, AppCompatImageButton measures normally.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import jp.co.valraro.sigmaplayer.R;

/**
 * ImageButtonの幅と高さの比率を指定出来るようにするView
 */
public class FixedAspectImageButton extends AppCompatImageButton {
    /** 基準となる辺を示す文字列。「height」「width」
     * height基準の場合、heightを決定し横幅をaspectRatio="x:y"のxとyによって表示される比率で設定します。
     */
    private String baseSide;
    /** アスペクト比（幅：高さ） */
    private float aspectRatio;

    public FixedAspectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectView);
        baseSide = typedArray.getString(R.styleable.FixedAspectView_baseSide); // 基準とする辺

        // Without the attribute the ratio stays 1. "x:y" is parsed as x/y, and any value that
        // lacks ":" or does not parse as numbers falls back to 1 through the catch.
        aspectRatio = 1;
        String attrsAspectRatio = typedArray.getString(R.styleable.FixedAspectView_aspectRatio);
        if (attrsAspectRatio != null) {
            String[] aspects = attrsAspectRatio.split(":");
            try {
                aspectRatio = Float.parseFloat(aspects[0]) / Float.parseFloat(aspects[1]);
            } catch (Exception e) {
                // fall back to default aspect ratio
            }
        }
        // Recycling returns the TypedArray once both attributes have been read.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The modes matter only when baseSide is neither "height" nor "width".
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A null baseSide is safe because equals is called on the literal. Example: baseSide
        // "height", aspectRatio "3:2" and a height spec of 100 give an EXACTLY width of 150.
        if ("height".equals(baseSide)) {
            int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int finalWidth = (int)(fixedHeight  * aspectRatio);
            int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            super.onMeasure(finalWidthMeasureSpec, heightMeasureSpec);
        } else if ("width".equals(baseSide)) {
            int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int finalHeight = (int)(fixedWidth  / aspectRatio);
            int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // horizontal mode
            int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int finalHeight = (int)(fixedWidth  / aspectRatio);
            int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // vertical mode
            int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int finalWidth = (int)(fixedHeight  * aspectRatio);
            int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            super.onMeasure(finalWidthMeasureSpec, heightMeasureSpec);
        } else {
            // fall back to default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
