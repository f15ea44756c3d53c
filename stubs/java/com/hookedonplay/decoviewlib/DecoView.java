// Stand-in for DecoView: a ring chart drawing each visible series as an arc of its position over
// its range; events show series or move them, at once or after their delay.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int totalAngle = 360;
    private int rotateAngle;

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The ring spans totalAngle degrees, its gap centred at the bottom, turned by rotateAngle. */
    public void configureAngles(int totalAngle, int rotateAngle) {
        this.totalAngle = totalAngle;
        this.rotateAngle = rotateAngle;
        invalidate();
    }

    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(DecoEvent event) {
        Runnable apply = () -> {
            for (int i = 0; i < series.size(); i++) {
                if (event.index < 0 || event.index == i) {
                    if (event.type == DecoEvent.EventType.EVENT_SHOW) {
                        series.get(i).visible = event.show;
                    } else {
                        series.get(i).position = event.position;
                    }
                }
            }
            invalidate();
        };
        if (event.delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(apply, event.delay);
        } else {
            apply.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        float start = 90 + (360 - totalAngle) / 2f + rotateAngle;
        for (SeriesItem item : series) {
            if (item.visible && item.max > item.min) {
                float half = item.lineWidth / 2;
                bounds.set(left + half, top + half, left + size - half, top + size - half);
                paint.setColor(item.color);
                paint.setStrokeWidth(item.lineWidth);
                float fraction = Math.max(0, Math.min(1, (item.position - item.min) / (item.max - item.min)));
                // The arc jumps straight to the position; the real view animates it from the last
                // position over the event's duration.
                canvas.drawArc(bounds, start, totalAngle * fraction, false, paint);
            }
        }
    }
}
