/*
 * Binds the Japanese block to its two drawables and to CustomPlayType.Japanese; clicks, long
 * presses and vibration come from BlockObjectImageView.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.CustomPlayType;

public class BlockJapaneseImageView extends BlockObjectImageView {

	public BlockJapaneseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getImageResourceId() {
		return R.drawable.u14_custom_btn_nihongo_on;
	}

	@Override
	public int getDragImageResourceId() {
		return R.drawable.u14_custom_btn_nihongo_off;
	}

	/**
	 * The block view classes differ only in these three return values, so the play type is what
	 * tells this block apart from the others.
	 */
	@Override
	public CustomPlayType getCustomPlayType() {
		return CustomPlayType.Japanese;
	}
}
