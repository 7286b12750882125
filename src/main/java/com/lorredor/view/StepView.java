/*
 * Draws a three-step progress indicator: three filled circles joined by two gray lines, with the
 * numbers 1 to 3 in white on top and the circle at the current step index in the highlight color.
 * onMeasure settles the size, falling back to 300 by 80 when not given an exact size, and derives
 * the circle radius and vertical center from the height. onDraw then paints circles, lines and
 * numbers in that order with one shared Paint whose color each pass sets again. setCurrentID
 * changes the highlighted index and requests a redraw.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StepView extends View{
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 80;
    private static final float DOT_SIZE_PERCENTAGE = 0.45f;//小圆半径相对于高度的比例
    private static final float TEXT_SIZE_PERCENTAGE = 1.0f;//数字大小相对于小圆半径的比例
    private static final int LINE_WIDTH = 20;//连接线的长度
    private static final int MARGIN_LEFT = 5;//第一个小圆距离控件左边的位置

    private Paint mPaint;
    /**
     * These starting values match the 80-pixel default height; onMeasure recomputes both from the
     * real height.
     */
    private int dotSize = 36;//小圆的半径
    private int yCenter = 40;//小圆圆心的y坐标
    private int mCurrentId = 0;//当前是第几步
    private int mWidth;
    private int mHeight;
    private int CHECKED_COLOR = Color.parseColor("#fe6027");
    private int UNCHECKED_COLOR = Color.GRAY;

    public StepView(Context context) {
        super(context);
        init();
    }

    public StepView(Context context, AttributeSet attr){
        super(context, attr);
        init();
    }

    //设置当前选中第几步
    public void setCurrentID(int id){
        // Only indices 0 to 2 highlight a circle; any other value leaves all three gray.
        mCurrentId = id;
        postInvalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStrokeWidth(5);
        mPaint.setAntiAlias(true);
        mPaint.setColor(UNCHECKED_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCircle(canvas);
        drawLine(canvas);
        drawNumber(canvas);
    }

    private void drawCircle(Canvas canvas){
        // The first center sits one radius right of the margin, and each next center moves by a
        // diameter plus the line length, so radius 36 gives centers at 41, 133 and 225.
        int xCoor = dotSize + MARGIN_LEFT;
        for (int i = 0; i < 3; i += 1){
            if (i == mCurrentId)
                mPaint.setColor(CHECKED_COLOR);
            else
                mPaint.setColor(UNCHECKED_COLOR);
            canvas.drawCircle(xCoor, yCenter, dotSize, mPaint);
            xCoor += (dotSize * 2 + LINE_WIDTH);
        }
    }

    private void drawLine(Canvas canvas){
        // Each line starts 2 pixels inside the left circle and ends exactly at the next circle's
        // left edge, so no gap shows; with radius 36 the first runs from 75 to 97.
        int startXCoor = dotSize * 2 + MARGIN_LEFT - 2;
        int endXCoor = startXCoor + LINE_WIDTH + 2;
        mPaint.setColor(UNCHECKED_COLOR);
        for (int i = 0; i < 2; i += 1){
            canvas.drawLine(startXCoor, yCenter, endXCoor, yCenter, mPaint);
            startXCoor += (dotSize * 2 + LINE_WIDTH);
            endXCoor += (dotSize * 2 + LINE_WIDTH);
        }
    }

    private void drawNumber(Canvas canvas){
        // The baseline at 1.3 times the center and an x of 0.8 radius past the margin roughly
        // center a digit whose size equals the radius; height 80 gives text at (33, 52) in size
        // 36.
        int yCoor = (int)(yCenter * 1.3f);
        int xCoor = (int)(MARGIN_LEFT + dotSize * 0.8f);
        int textSize = (int)(TEXT_SIZE_PERCENTAGE * dotSize);
        mPaint.setTextSize(textSize);
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < 3; i += 1){
            canvas.drawText(Integer.toString(i + 1), xCoor, yCoor, mPaint);
            xCoor += (dotSize * 2 + LINE_WIDTH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.AT_MOST || widthSpecMode == MeasureSpec.UNSPECIFIED) {
            // The spec is rewritten as EXACTLY so that super.onMeasure records 300 as the measured
            // width.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_WIDTH, MeasureSpec.EXACTLY);
            mWidth = DEFAULT_WIDTH;
        } else {
            mWidth = widthSpecSize;
        }

        if (heightSpecMode == MeasureSpec.AT_MOST || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_HEIGHT, MeasureSpec.EXACTLY);
            mHeight = DEFAULT_HEIGHT;
        } else {
            // must be exact, so just use the calculated measurements
            mHeight = heightSpecSize;
        }
        // A radius of 45% of the height keeps the diameter at 90% of it, so circles fit
        // vertically; height 80 gives radius 36 and center 40.
        dotSize = (int)(mHeight * DOT_SIZE_PERCENTAGE);
        yCenter = mHeight / 2;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
