/*
 * Draws up to the last fifteen ValueSet entries as stacked vertical bars, with all sizes derived
 * from the screen dimensions in the constructor. Each bar stacks first below second and is red or
 * green depending on fifth, with the sum of the two as its label. A bar whose first and second are
 * both zero instead gets a two-word caption and an award image under the baseline. setData must be
 * called before the first draw, because onDraw iterates the list without a check.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.jalreza.de.R;

import java.util.ArrayList;

public class BarGraphView extends View {
    private float scale;
    private Context context;
    private RectF plotRect;
    private ArrayList<ValueSet> bars;
    private Paint paint;
    /**
     * The values assigned in the constructor are defaults; barWidth, graphHeight and topPadding
     * are recomputed from the screen size right after.
     */
    private int leftPadding, barsAmount, barSpacing, barWidth, graphHeight, topPadding, screenHeight;
    private Bitmap awardBitmap;
    private Matrix matrix;

    public BarGraphView(Context context) {
        super(context);
        this.context = context;
        leftPadding = 20;
        topPadding = 40;
        barsAmount = 15;
        barSpacing = 8;
        barWidth = 25;
        graphHeight = 240;

        int screenWidth = AdBase.getScreenWidth(context);
        screenHeight = AdBase.getScreenHeight(context);

        // Bars fill about two thirds of the screen width split over barsAmount slots, minus
        // spacing and 2px: at 720px wide, 720*2/3/15 = 32, minus 8 is 24, minus 2 gives 22. This
        // uses barsAmount at its default of 15, so a later setBarsAmount does not change the
        // width.
        barWidth = Math.round(screenWidth * 2.0f / 3.0f / barsAmount - barSpacing) - 2;
        // About 11/30 of the screen height plus an integer-divided extra for tall screens: at
        // 800px, 293.33 + 320/11 (29) rounds to 322.
        graphHeight = Math.round((float) screenHeight * 11 / 30 + Math.max(0, screenHeight - 480) / 11);

        paint = new Paint();
        paint.setColor(Color.RED);

        // Scales the 40px padding relative to a 480px-high screen; 800px gives 66 after integer
        // division.
        topPadding = topPadding * screenHeight / 480;

        scale = 1.0f;
        // Text grows only on screens taller than 480px; 800/600 gives about 1.33, so the 14 text
        // size becomes about 18.7.
        if (screenHeight > 480)
            scale = (float)screenHeight / 600;
        plotRect = new RectF();
        matrix = new Matrix();

        awardBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.award);
    }

    /**
     * Only changes the plot rectangle width used in onDraw; the bar width and the fifteen-entry
     * limit stay as they are.
     */
    public void setBarsAmount(Integer barsAmount) {
        this.barsAmount = barsAmount;
    }

    public void setData(ArrayList<ValueSet> bars)
    {
        this.bars = bars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float max = 0;

        // max is taken over third plus fourth of every entry, including entries that are not
        // drawn, and pxPerPoint maps that max onto the full graphHeight.
        for (ValueSet vs : bars) {
            if (vs.getFourth() + vs.getThird() > max)
                max = vs.getFourth() + vs.getThird();
        }

        // The right edge covers all barsAmount slots plus padding on both sides. The bottom edge
        // sits 4px below the baseline and bounds the axis strip drawn at the end.
        plotRect.set(leftPadding, topPadding, leftPadding * 2 + barWidth * barsAmount + barSpacing * (barsAmount - 1), topPadding + graphHeight + 4);

        // amount of pixels/point on the y axis
        float pxPerPoint = (float)graphHeight / max;

        int left = leftPadding, right = leftPadding + barWidth,
                top = topPadding + graphHeight,
                valueRedTop, valueRedBottom,
                valueLightTop, valueLightBottom;

        paint.setAntiAlias(true);

        paint.setTextSize(scale * 14);

        // only the last 15 entries are drawn
        for (int i = Math.max(0, bars.size() - 15); i < bars.size(); i++) {
            // The lower segment rises from the baseline by first in pixels; screen y grows
            // downward, so a larger value gives a smaller top.
            valueRedTop = (int) (topPadding + graphHeight - bars.get(i).getFirst() * pxPerPoint);
            valueRedBottom = top;
            if (bars.get(i).getFifth() == 0)
                paint.setColor(context.getResources().getColor(R.color.barGraphRed));
            else
                paint.setColor(context.getResources().getColor(R.color.barGraphGreen));
            canvas.drawRect(left, valueRedTop, right, valueRedBottom, paint);

            // The lighter segment is stacked on top, from the end of first upward by second.
            valueLightTop = (int) (topPadding + graphHeight - (bars.get(i).getFirst() + bars.get(i).getSecond()) * pxPerPoint);
            valueLightBottom = (int) (top - bars.get(i).getFirst() * pxPerPoint);

            if (bars.get(i).getFifth() == 0)
                paint.setColor(context.getResources().getColor(R.color.barGraphLightRed));
            else
                paint.setColor(context.getResources().getColor(R.color.barGraphLightGreen));
            canvas.drawRect(left, valueLightTop, right, valueLightBottom, paint);
            paint.setColor(Color.BLACK);
            // The two caption words sit 20 and 5 px above the bar, scaled by screenHeight/480. The
            // award bitmap is centred on the bar just below the baseline.
            if (bars.get(i).getFirst() == 0 && bars.get(i).getSecond() == 0) {
                paint.setTextSize(scale * 13);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Alles", left + barWidth / 2, valueLightTop - 20 * screenHeight / 480, paint);
                canvas.drawText("richtig", left + barWidth / 2, valueLightTop - 5 * screenHeight / 480, paint);
                paint.setTextSize(scale * 14);
                matrix.setTranslate(left + barWidth / 2 - awardBitmap.getWidth() / 2, topPadding + graphHeight);
                canvas.drawBitmap(awardBitmap, matrix, paint);
            }else {
                //mitte
                paint.setTextAlign(Paint.Align.CENTER);
                // All other bars show the sum of first and second, 5px above the stacked top.
                canvas.drawText("" + (bars.get(i).getFirst() + bars.get(i).getSecond()), left + barWidth / 2, valueLightTop - 5, paint);
            }
            // The next slot starts barWidth plus barSpacing to the right.
            left += barWidth + barSpacing;
            right += barWidth + barSpacing;
            top = topPadding + graphHeight;
        }

        paint.setColor(Color.BLACK);
        // The black strip runs from one pixel below the baseline to the bottom of plotRect and
        // forms the x axis across the full plot width, even when fewer bars are drawn.
        canvas.drawRect(leftPadding, top + 1, plotRect.right, plotRect.bottom, paint);

        canvas.save();
    }
}
