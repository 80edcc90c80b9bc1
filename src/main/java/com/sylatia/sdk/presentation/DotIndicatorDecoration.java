/*
 * Item decoration that draws one dot per item over the carousel, after its children, centred
 * horizontally and one spacing above the bottom edge. Colours are resolved once in the
 * constructor. On each draw, the position of the first visible item decides which dot gets the
 * primary colour.
 */
package com.sylatia.sdk.presentation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A dot per page under the carousel, the current one in the primary colour. */
public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int primaryColor;
    private final int secondaryColor;
    private final float spacing;

    public DotIndicatorDecoration(Context context, int primaryColorRes, int secondaryColorRes) {
        primaryColor = context.getResources().getColor(primaryColorRes);
        secondaryColor = context.getResources().getColor(secondaryColorRes);
        // 16 dp between dot centres, a radius of a quarter of that (4 dp), and 16 dp up from the
        // bottom.
        spacing = 16 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getAdapter().getItemCount();
        // Needs a LinearLayoutManager. While nothing is laid out this is NO_POSITION (-1), so no
        // dot is highlighted.
        int current = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // Centres the row: with 3 items, a width of 360 px and spacing of 48 px (density 3), x
        // starts at (360 - 96) / 2 = 132, giving dots at 132, 180 and 228.
        float x = (parent.getWidth() - spacing * (count - 1)) / 2;
        for (int i = 0; i < count; i++, x += spacing) {
            paint.setColor(i == current ? primaryColor : secondaryColor);
            canvas.drawCircle(x, parent.getHeight() - spacing, spacing / 4, paint);
        }
    }
}
