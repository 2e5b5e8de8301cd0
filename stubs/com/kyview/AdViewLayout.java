// Stand-in for the ad SDK's banner view: a small dark grey box with the word "AD", fetching nothing.
package com.kyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdViewLayout extends View {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdViewLayout(Context context, String sdkKey) {
        super(context);
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(WIDTH, HEIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawText("AD", WIDTH / 2f, HEIGHT / 2f + 11, paint);
    }
}
