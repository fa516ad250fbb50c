/*
 * Base for block views: each subclass names two drawables and a CustomPlayType, and this class
 * paints the first drawable as the background, vibrates briefly on a long press and forwards long
 * presses and clicks to a single listener.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.valraro.sigmaplayer.application.CustomPlayType;

public abstract class BlockObjectImageView extends FixedAspectImageView implements View.OnLongClickListener, View.OnClickListener {

	/**
	 * The result of the listener's onLongClick is passed back to Android and decides whether the
	 * long press is consumed.
	 */
	public interface BlockObjectImageViewListener {
		boolean onLongClick(BlockObjectImageView v);

		void onClick(BlockObjectImageView v);
	}

	private BlockObjectImageViewListener blockObjectImageViewListener;

	public BlockObjectImageViewListener getBlockObjectImageViewListener() {
		return blockObjectImageViewListener;
	}

	public void setBlockObjectImageViewListener(BlockObjectImageViewListener blockObjectImageViewListener) {
		this.blockObjectImageViewListener = blockObjectImageViewListener;
	}

	/**
	 * Length of the long-press vibration, in milliseconds.
	 */
	private static final long VIBRATOR_MILLISECOND = 50L;

	public BlockObjectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
		setOnLongClickListener(this);
		setClickable(true);
		setOnClickListener(this);
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Calls a subclass override before the subclass is initialised, so overrides must return
		// constants.
		setBackgroundResource(getImageResourceId());
	}

	abstract public int getImageResourceId();

	abstract public int getDragImageResourceId();

	abstract public CustomPlayType getCustomPlayType();

	private Vibrator vibrator;

	@Override
	public boolean onLongClick(View v) {
		// Stops any vibration still running, so each long press starts a fresh 50 ms buzz.
		vibrator.cancel();
		// VibrationEffect needs API 26; older devices use the duration-only call instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			VibrationEffect effect = VibrationEffect.createOneShot(VIBRATOR_MILLISECOND, VibrationEffect.DEFAULT_AMPLITUDE);
			vibrator.vibrate(effect);
		} else {
			vibrator.vibrate(VIBRATOR_MILLISECOND);
		}
		if (blockObjectImageViewListener != null) {
			return blockObjectImageViewListener.onLongClick(this);
		}
		// With no listener the long press is left unconsumed, so lifting the finger also delivers
		// onClick.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (blockObjectImageViewListener != null) {
			blockObjectImageViewListener.onClick(this);
		}

	}

	// Claims only the press, so the rest of the touch comes here too (a tap clicks, a lift
	// cancels the long press); the rest is reported unconsumed, so it also reaches the activity,
	// which drags the block.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}
}
