/*
 * Draws a circular progress ring. A full circle is drawn in the base colour, then an arc in the
 * progress colour sweeps clockwise from the top by progress/max of a turn. Defaults go through the
 * clamping setters, then bare-named XML attributes override radius, stroke weight and both
 * colours. onMeasure sizes the view as a square no larger than the radius allows.
 */
package jp.co.valraro.sigmaplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressCircle extends View {
	private static final String STR_ATTR_WEIGHT = "weight";
	private static final String STR_ATTR_COLOR = "color";
	private static final String STR_ATTR_BASE_COLOR = "base_color";
	private static final String STR_ATTR_RADIUS = "radius";
	
	private Paint paint = new Paint();
	private RectF rect = new RectF();
	private int radius;
	private int max;
	private int progress;
	private int weight;
	private int color;
	private int baseColor;
	
    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    	// パラメータ初期化
        setProgress(0);
        setMax(100);
        setWeight(1);
        setColor(Color.WHITE);
        setBaseColor(Color.GRAY);
        radius = 30;
        
        // 外枠の半径
        float density = getContext().getResources().getDisplayMetrics().density;
        // attrs must be non-null, since it is dereferenced here. A dip, dp or sp suffix is
        // stripped and the number is multiplied by density, so "24dp" at density 2.0 gives 48 px.
        // A bare integer is used as pixels. Only that last branch catches a parse failure, keeping
        // 30.
        String radiusStr = attrs.getAttributeValue(null, STR_ATTR_RADIUS);
        if ( radiusStr!=null ) {
        	if ( radiusStr.contains("dip") ) {
        		radius = (int)(Float.parseFloat(radiusStr.replace("dip", "")) * density);
        	}
        	else if ( radiusStr.contains("dp") ) {
        		radius = (int)(Float.parseFloat(radiusStr.replace("dp", "")) * density);
        	}
        	else if ( radiusStr.contains("sp") ) {
        		radius = (int)(Float.parseFloat(radiusStr.replace("sp", "")) * density);
        	}
        	else {
        		try {
        			radius = Integer.parseInt(radiusStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }

        // 描画するときの線の太さ
        String weightStr = attrs.getAttributeValue(null, STR_ATTR_WEIGHT);
        if ( weightStr != null ) {
        	setWeight(Integer.parseInt(weightStr));
        }
        
        // 進捗を描画するときの色
        String colorStr = attrs.getAttributeValue(null, STR_ATTR_COLOR);
        if ( colorStr != null ) {
        	setColor(Color.parseColor(colorStr));
        }

        // 基本描画するときの色
        String baseColorStr = attrs.getAttributeValue(null, STR_ATTR_BASE_COLOR);
        if ( baseColorStr != null ) {
        	setBaseColor(Color.parseColor(baseColorStr));
        }
        
	}

    /**
     * 進捗率を設定します
     * @param progress 進捗率
     */
    public void setProgress(int progress) {
    	// Only the upper bound is clamped, against the current max. setMax does not re-clamp, so
    	// set the max first.
    	this.progress = progress > getMax() ? getMax() : progress;
    	invalidate();
    }

    /**
     * 進捗率を取得します
     * @return 進捗率
     */
    public int getProgress() {
    	return this.progress;
    }

    /**
     * 最大値を設定します。
     * @param max 最大値
     */
    public void setMax(int max) {
    	// Zero or negative becomes 1, which keeps onDraw's division away from zero.
    	this.max = max > 0 ? max : 1;
    }

    /**
     * 最大値を取得します。
     * @return 最大値
     */
    public int getMax() {
    	return this.max;
    }

    /**
     * 描画するときの線の太さを設定します
     * @param weight 線の太さ
     */
    public void setWeight(int weight) {
    	this.weight = weight < 1 ? 1 : weight;
    }

    /**
     * 描画するときの線の太さを取得します
     * @return 線の太さ
     */
    public int getWeight() {
    	return this.weight;
    }

    /**
     * 進捗を描画するときの色を設定します。
     * @param color 線の色
     */
    public void setColor(int color) {
    	this.color = color;
    }

    /**
     * 進捗を描画するときの色を取得します
     * @return 線の色
     */
    public int getColor() {
    	return this.color;
    }

    /**
     * 基本描画するときの色を設定します
     * @param color 線の色
     */
    public void setBaseColor(int color) {
    	this.baseColor = color;
    }

    /**
     * 基本描画するときの色を取得します
     * @return 線の色
     */
    public int getBaseColor() {
    	return this.baseColor;
    }

    /* (非 Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// サイズを強制的に設定します
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Modes are ignored. The side is the smallest of the diameter and both spec sizes: radius
		// 30, width 200, height 50 gives 50.
		int size = Math.min(Math.min(radius*2, w), h);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);  
		// Each side is inset by the full stroke width. A stroke is centred on its path, so this
		// leaves half a stroke of margin: 60x60 with weight 4 gives (4,4)-(56,56).
		rect.set(getWeight(), getWeight(), getWidth()-getWeight(), getHeight()-getWeight());

		// 基本部分を描画
		paint.setColor(getBaseColor());  
		paint.setStrokeWidth(getWeight());
		// Canvas angles run clockwise from three o'clock, so 270 starts at the top.
		canvas.drawArc(rect, 270, 360, false, paint);
		
		// 進捗を描画
		paint.setColor(getColor());  
		paint.setStrokeWidth(getWeight());
		// Progress 25 of max 100 sweeps 90 degrees, a quarter turn.
		canvas.drawArc(rect, 270, getProgress() * 360.0f / getMax(), false, paint);
	}
}
