/*
 * Draws a pie chart whose slices are the shares of values, each filled with the color at the same
 * index. onDraw sums the values, converts each into a sweep angle and draws consecutive wedges
 * starting at 0 degrees inside a square placed at startX and startY, whose side comes from the
 * height last passed to onSizeChanged.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class PieChartView extends View {

    private ArrayList<Integer> colors;
    private int startX;
    private int startY;
    private int radius;
    private ArrayList<Integer> values;
    private Paint paint = new Paint();
    private int height;
    private RectF bounds;

    public PieChartView(Context context) {
        super(context);
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        colors = new ArrayList<>();
        values = new ArrayList<>();

        startX = 80;
        startY = 60;
        radius = 310;

        colors.add(Color.GREEN);
        colors.add(Color.CYAN);
        colors.add(Color.MAGENTA);
        colors.add(Color.BLUE);
        colors.add(Color.RED);

        // With these defaults the sum is 6, so each unit spans 60 degrees: cyan covers 0 to 60,
        // magenta 60 to 240, red 240 to 360, and the zero entries sweep nothing.
        values.add(0);
        values.add(1);
        values.add(3);
        values.add(0);
        values.add(2);

        bounds = new RectF();
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    public int getRadius() {
        return radius;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sum = 0;
        for (int i = 0; i < values.size(); i++) {
            sum += values.get(i);
        }
        // colors needs at least as many entries as values, since colors.get(i) is read for every
        // value.
        float angleMultiplier = 360f / (float) sum;
        // The square's side is the view height minus 50 pixels, measured from startY and startX
        // rather than centred in the view.
        int size = (int) (height - 50f);
        bounds.set(getStartX(), getStartY(), getStartX() + size, getStartY() + size);
        float currentStartAngle = 0f;

        for (int i = 0; i < values.size(); i++) {
            paint.setColor(colors.get(i));
            if (i == 0) {
                canvas.drawArc(bounds, 0f, values.get(i) * angleMultiplier, true, paint);
            } else {
                canvas.drawArc(bounds, currentStartAngle, values.get(i) * angleMultiplier, true, paint);
            }
            // Adding each sweep makes the next wedge start exactly where this one ended.
            currentStartAngle += values.get(i) * angleMultiplier;
        }
        canvas.save();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.height = height;
        Log.d("DPI", "size changed");
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public void setRadius(long radius) {
        this.radius = (int) radius;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    /**
     * The setters keep the given list itself and request no redraw, so changes show on the next
     * onDraw.
     */
    public void setValues(ArrayList<Integer> values) {
        this.values = values;
    }

}
