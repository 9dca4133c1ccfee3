/*
 * addData appends a sample, drops the oldest once there are more than 300, and asks for a redraw.
 * onDraw draws one vertical line per kept sample, aligned to the right, so new samples appear at
 * the right edge and older ones move left. invalidate must run on the UI thread, so addData must
 * too.
 */
package com.pridenor.minimalist.scanning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * The recording's waveform: the latest samples as vertical bars scrolling from right to left.
 */
public class WaveView extends View {
    private static final int MAX_POINTS = 300;
    private final LinkedList<Short> points = new LinkedList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#5184F6"));
        paint.setStrokeWidth(2f);
    }

    public void addData(short sample) {
        points.addLast(sample);
        if (points.size() > MAX_POINTS) {
            points.removeFirst();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float mid = getHeight() / 2f;
        // The width is split into 300 slots however many samples there are, so bar spacing stays
        // fixed while the list fills.
        float step = getWidth() / (float) MAX_POINTS;
        float x = getWidth() - points.size() * step;
        for (short sample : points) {
            // Half the bar's height is the sample's share of full scale times half the view: in a
            // 200 px view, 16384 gives 50 px, and silence still draws 1 px.
            float h = Math.max(1f, Math.abs(sample) / 32768f * mid);
            canvas.drawLine(x, mid - h, x, mid + h, paint);
            x += step;
        }
    }
}
