/*
 * Draws a grey ring and an orange progress arc, both stroked at one tenth of the view's smaller
 * side; setProgress clamps its value and asks for a redraw.
 */
package kr.welletia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey ring with an arc that grows clockwise from the top as the
 * progress goes from 0 to 100.
 */
public class CircleProgressBar extends View {
	private int progress = 0;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xFF555555);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(0xFFFF8C00);
	}

	public void setProgress(int value) {
		// For example, 150 becomes 100 and -5 becomes 0, so the sweep below never passes a full
		// circle or runs backwards.
		progress = Math.max(0, Math.min(value, 100));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// For a 200 by 100 view the stroke is 10 and the oval spans 10,10 to 190,90. Progress 25
		// sweeps 90 degrees from the top (-90) round to the right.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		ringPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawOval(bounds, ringPaint);
		canvas.drawArc(bounds, -90, 360f * progress / 100, false, arcPaint);
	}
}
