/*
 * Shows a book image whose box follows the bitmap's aspect ratio, with an optional border
 * background and padding. setUseShadow stores the flag and applies the background and padding at
 * once. onMeasure reapplies that setting, forces FIT_XY, and then works out one side from the
 * other.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.valraro.sigmaplayer.R;

public class BookImageView extends ImageView {

    /**
     * This flag is applied again on every measure pass, so the border comes back even if the
     * background or padding was changed.
     */
    private boolean useShadow;

    public void setUseShadow(boolean useShadow) {
        this.useShadow = useShadow;
        if (useShadow) {
            setBackground(getContext().getDrawable(R.drawable.book_image_border));
            // The right and bottom padding use a different dimension from the left and top border
            // width, so the insets are uneven.
            final int paddingRightBottom = getContext().getResources().getDimensionPixelSize(R.dimen.right_bottom_padding);
            final int paddingLeftTop = getContext().getResources().getDimensionPixelSize(R.dimen.book_image_border_width);
            setPadding(paddingLeftTop, paddingLeftTop, paddingRightBottom, paddingRightBottom);
        } else {
            setBackground(null);
            setPadding(0, 0, 0, 0);
        }
    }

    public BookImageView(Context context) {
        super(context);
        init();
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // FIT_XY stretches the bitmap over the content area, while the sizing below keeps the
        // view's outer box at the bitmap's ratio.
        setScaleType(ScaleType.FIT_XY);
        setUseShadow(useShadow);
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            float rate = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            // Portrait case: the height is kept and the width is set exactly. For example, a
            // 600x900 bitmap gives a rate of 0.667, so a 300 px height gives a 200 px width.
            if (rate < 1) {
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(heightMeasureSpec) * rate), View.MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                // Landscape or square case: the width is kept and the height is derived. For
                // example, a 900x600 bitmap with a 300 px width gives a 200 px height.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (View.MeasureSpec.getSize(widthMeasureSpec) / rate), View.MeasureSpec.EXACTLY));
            }
        } else {
            // Drawables that are not bitmaps, or no drawable at all, get normal measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
