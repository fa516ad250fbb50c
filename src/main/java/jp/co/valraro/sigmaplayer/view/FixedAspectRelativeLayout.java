/*
 * Keeps a RelativeLayout at a fixed width-to-height ratio from XML attributes. Construction parses
 * a base side and a "W:H" ratio. onMeasure replaces one incoming spec with an EXACTLY size derived
 * from the other, so RelativeLayout lays out its children inside that proportioned box.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import jp.co.valraro.sigmaplayer.R;

/**
 * アスペクト比固定版RelativeLayout
 */
public class FixedAspectRelativeLayout extends RelativeLayout {
	private String baseSide;
	private float  aspectRatio;

	public FixedAspectRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectView);
		baseSide = typedArray.getString(R.styleable.FixedAspectView_baseSide);
		aspectRatio = 1.0f;
		// Missing attribute leaves the ratio at 1.0.
		String attrsAspectRatio = typedArray.getString(R.styleable.FixedAspectView_aspectRatio);
		if ( attrsAspectRatio != null ) {
			String[] aspects = attrsAspectRatio.split(":");
			try {
				// "2:1" gives 2.0. A value without a colon or with a non-numeric half throws, is
				// caught silently, and keeps 1.0.
				aspectRatio = Float.parseFloat(aspects[0]) / Float.parseFloat(aspects[1]);
			}
			catch (Exception e) {
			}
		}
        typedArray.recycle();		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// A declared base side overrides the modes. Its spec size is used as given; ratio 2.0 with
		// height 150 gives an exact width of 300.
		if ( "height".equals(this.baseSide)) {
			int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);
			int width = (int) (fixedHeight * this.aspectRatio);
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			
		} else if ( "width".equals(this.baseSide)) {
			int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (fixedWidth / this.aspectRatio);
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			
		} else if ( wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY ) {
			int fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (fixedWidth / this.aspectRatio);
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			
		} else if ( wMode != MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY ) {
			int fixedHeight = MeasureSpec.getSize(heightMeasureSpec);
			int width = (int) (fixedHeight * this.aspectRatio);
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		}
	}
}
