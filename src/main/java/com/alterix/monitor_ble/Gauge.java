/*
 * Custom view that draws a vertical fill gauge: a bar whose height follows a 0–100 level, percent
 * labels, and a gauge image whose mask trims everything to the gauge outline. onMeasure fits the
 * image's aspect ratio into the offered space. It stores the scale and the centering offsets, in
 * image pixels, that onDraw uses, so a measure pass must come before drawing. Each draw is
 * composed in a fresh off-screen bitmap, then copied to the view's canvas.
 */
package com.alterix.monitor_ble;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public final class Gauge extends View {

	private float mScale, mLeft, mTop;
	private final float mTextSize;
	
	private final Bitmap mGauge, mGaugeMask;
	private final int mImgHeight, mImgWidth;
	private final float mImgRatio;
	
	private final Paint mPaintClip = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int mLevel;
	
	private Bitmap tempCanvasBitmap;
	private Canvas tempCanvas;
	private int mWidth;
	private int mHeight;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Gauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Gauge, 0, 0);
		try {
			int level = a.getInteger(R.styleable.Gauge_level, 0);
			// Clamps the XML level into 0..100; setLevel stores its argument as given.
			mLevel = Math.max(Math.min(level, 100), 0);
		} finally {
			a.recycle();
		}
		
		setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// DST_IN keeps what is already drawn only where the mask bitmap is opaque, trimming the
		// bars and labels to the gauge shape.
		mPaintClip.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mPaintRect.setStyle(Paint.Style.FILL);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		// Base text size, five times the paint default, multiplied by mScale on each draw.
		mTextSize = mPaintText.getTextSize() * 5;
		
		final Resources res = context.getResources();
		mGauge = BitmapFactory.decodeResource(res, R.drawable.gauge);
		mGaugeMask = BitmapFactory.decodeResource(res, R.drawable.gauge_mask);
		
		mImgWidth = mGauge.getWidth();
    	mImgHeight = mGauge.getHeight();
    	mImgRatio = (float)mImgWidth / mImgHeight;
	}
	
	public int getLevel() {
		return mLevel;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing into a separate bitmap keeps the mask from clearing whatever lies beneath the
		// view.
		tempCanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		tempCanvas = new Canvas();
		tempCanvas.setBitmap(tempCanvasBitmap);
		
		mPaintText.setTextSize(mTextSize * mScale);

		mPaintRect.setColor(this.getResources().getColor(R.color.gauge_bg));
		tempCanvas.drawRect(mLeft * mScale + 1, 
				mTop * mScale, 
				(mLeft + mImgWidth) * mScale - 1, 
				(mTop + mImgHeight) * mScale, mPaintRect);
		
		mPaintRect.setColor(this.getResources().getColor(R.color.gauge_fill));
		// The fill's top sits (100 - level)% down the image: at level 75 with a 400 px image and
		// scale 1 it starts 100 px below mTop and runs to the bottom.
		tempCanvas.drawRect(mLeft * mScale + 1, 
				mTop * mScale + mImgHeight * mScale * (100 - mLevel) / 100f, 
				(mLeft + mImgWidth) * mScale - 1, 
				(mTop + mImgHeight) * mScale, mPaintRect);
		
		// Labels are placed by height fraction, so 25% sits three quarters of the way down, where
		// the fill top is at level 25.
		tempCanvas.drawText("25%", 
				(mLeft + mImgWidth / 2) * mScale, 
				mTop * mScale + mImgHeight * mScale * 75f / 100, 
				mPaintText);
		tempCanvas.drawText("50%", 
				(mLeft + mImgWidth / 2) * mScale, 
				mTop * mScale + mImgHeight * mScale * 50f / 100, 
				mPaintText);
		tempCanvas.drawText("75%", 
				(mLeft + mImgWidth / 2) * mScale, 
				mTop * mScale + mImgHeight * mScale * 25f / 100, 
				mPaintText);
		
		tempCanvas.scale(mScale, mScale);
		tempCanvas.drawBitmap(mGauge, mLeft, mTop, null);
		// The mask is drawn last so DST_IN clips everything drawn before it.
		tempCanvas.drawBitmap(mGaugeMask, mLeft, mTop, mPaintClip);
				
		canvas.drawBitmap(tempCanvasBitmap, 0, 0, null);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int specModeWidth = MeasureSpec.getMode(widthSpec);
    	int specWidth;
		if(specModeWidth == MeasureSpec.UNSPECIFIED) {
			specWidth = Integer.MAX_VALUE;
		} else {
			specWidth = MeasureSpec.getSize(widthSpec);
		}
    	
    	final int specModeHeight = MeasureSpec.getMode(heightSpec);
    	int specHeight;
		if(specModeHeight == MeasureSpec.UNSPECIFIED) {
			specHeight = Integer.MAX_VALUE;
		} else {
			specHeight = MeasureSpec.getSize(heightSpec);
		}
		
    	// Both sides exact uses the given size, one exact side derives the other from the image
    	// ratio capped by the spec, otherwise the largest ratio-preserving box inside the spec is
    	// used; UNSPECIFIED counts as unlimited.
    	if(specModeHeight == MeasureSpec.EXACTLY && specModeWidth == MeasureSpec.EXACTLY) {
    		mWidth = specWidth;
    		mHeight = specHeight;
    	} else if(specModeHeight == MeasureSpec.EXACTLY) {
    		mWidth = (int) Math.min(specWidth, specHeight * mImgRatio);
    		mHeight = specHeight;
    	} else if(specModeWidth == MeasureSpec.EXACTLY) {
        	mHeight = (int) Math.min(specHeight, specWidth / mImgRatio);
        	mWidth = specWidth;
    	} else if(specWidth > specHeight * mImgRatio) {
        	mHeight = specHeight;
        	mWidth = (int) (mHeight * mImgRatio);
    	} else {
    		mWidth = specWidth;
        	mHeight = (int) (mWidth / mImgRatio);
    	}
    	// The smaller axis ratio keeps the whole image inside; an exact 300×400 box with the
    	// 200×400 image gives scale 1, mLeft 50 and mTop 0.
    	mScale = Math.min((float)mHeight / mImgHeight, (float)mWidth / mImgWidth);
    	
    	mTop = (mHeight / mScale - mImgHeight) / 2f;
    	mLeft = (mWidth / mScale - mImgWidth) / 2f;
    	setMeasuredDimension(mWidth, mHeight);
	}
	
	public void setLevel(int level) {
		mLevel = level;
		// requestLayout also reruns onMeasure along with the redraw.
		invalidate();
		requestLayout();
	}
}
