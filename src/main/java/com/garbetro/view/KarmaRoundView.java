/*
 * Draws a ring-shaped progress gauge: a track arc in the back color, with a partial arc over it
 * filled by a sweep gradient. Every onDraw rebuilds the geometry from the current fields, so the
 * setters only store values and the next redraw picks them up; none of them invalidate the view.
 * The gap angle, start angle and direction shape both arcs the same way, and progress scales the
 * length of the front arc.
 */
package com.garbetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.garbetro.app.GarbeTroApplication;

public class KarmaRoundView extends View {

	/**
	 * Multiplied into the sweep angle, so the sign alone decides which way both arcs run.
	 */
	public static final int CLOCKWISE_DIRECTION = 1;
	public static final int COUNTER_CLOCKWISE_DIRECTION = -1;
	
	private Paint frontPaint, backPaint;
	private RectF ovalRect;
	private float width;
	private int time;
	private float progress = 1.0f;
	
	private int backColor = 0xfff7f7f7;
	private int mainColor = 0xff00ff00;
	private int gradientStartColor = 0xff00ff19;
	private int gradientEndColor = 0xfffff50a;
	private int rowWidth = 6;
	private int direction = COUNTER_CLOCKWISE_DIRECTION;
	
	private float offsetAngle = 0;
	private float startAngle = 0;
	
	public KarmaRoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public KarmaRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public KarmaRoundView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		
		// Stroke width in pixels, taken from rowWidth in dp; onDraw recomputes it, so setRowWidth
		// takes effect on the next draw.
		width = GarbeTroApplication.getInstance().convertDPtoPX(rowWidth);
		
		frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frontPaint.setColor(mainColor);
		frontPaint.setStyle(Paint.Style.STROKE);
		frontPaint.setStrokeWidth(width);
		frontPaint.setDither(true);
		frontPaint.setStrokeJoin(Paint.Join.ROUND);
		frontPaint.setStrokeCap(Paint.Cap.BUTT);
		frontPaint.setPathEffect(new PathEffect());
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(backColor);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setStrokeWidth(width);
		backPaint.setDither(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		width = GarbeTroApplication.getInstance().convertDPtoPX(rowWidth);
		ovalRect = new RectF(width/2, width/2, getWidth(), getHeight());
		
		frontPaint.setStrokeWidth(width);
		backPaint.setStrokeWidth(width);
		
		// The gap is applied on the side the arc starts from: startAngle 90 with offset 30 gives
		// 120 clockwise and 60 counter-clockwise.
		float drawStartAngle = startAngle + ((direction == CLOCKWISE_DIRECTION) ? offsetAngle : -1 * offsetAngle);
		// The stroke is centered on the oval's outline, so insetting each edge by half the stroke
		// keeps the whole stroke inside the view.
		ovalRect.right = getWidth() - width / 2;
		ovalRect.bottom = getHeight() - width / 2;
		
		// The track spans 360 minus twice the gap, so offsetAngle degrees stay empty at each end.
		float sweepAngle = (360 - offsetAngle * 2) * direction;
		canvas.drawArc(ovalRect, drawStartAngle, sweepAngle, false, backPaint);
		// Truncated to whole degrees: with offset 30, direction -1 and progress 0.5, the track
		// sweeps -300 and this is -150.
		int progressSweepAngle = (int) (progress * sweepAngle);
		
		int[] colors = { gradientStartColor, gradientEndColor, gradientEndColor };
		// Positions are fractions of the full circle from the gradient's zero angle: the start
		// color at 0 blends into the end color by half of progress, then stays flat.
		float[] positions = new float[] {
				0,
				progress / 2,
				progress
		};
		Shader shader = new SweepGradient(
				ovalRect.centerX() - width / 4,
				ovalRect.centerY() - width / 4,
				colors,
				positions
		);

		Matrix matrix = new Matrix();
		// Turns the gradient's zero angle to the arc's start, so the color ramp begins where the
		// arc does.
		matrix.setRotate(drawStartAngle, ovalRect.centerX() - width / 4, ovalRect.centerY() - width / 4);
		
		shader.setLocalMatrix(matrix);

		frontPaint.setShader(shader);
		
		canvas.drawArc(ovalRect, drawStartAngle, progressSweepAngle, false, frontPaint);

	}

	// *****************************************************
	//Setters/getter methods
	// *****************************************************
	
	public void setBackColor(int backColor) {
		this.backColor = backColor;
		backPaint.setColor(backColor);
	}

	public void setMainColor(int mainColor) {
		this.mainColor = mainColor;
		frontPaint.setColor(mainColor);
	}

	public void setRowWidth(int rowWidth) {
		this.rowWidth = rowWidth;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setOffsetAngle(float offsetAngle) {
		this.offsetAngle = offsetAngle;
	}
	
	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
	}
	
	public void setProgress(float progress) {
		this.progress = progress;
	}
	
}
