/*
 * Draws two black lines crossing as an X between the corners of a 200 by 200 pixel square at the
 * view's top left, each time the view is drawn.
 */
package com.sysavo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class Draw extends View{
    Paint paint = new Paint();

    public Draw(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public void onDraw(Canvas canvas) {
        canvas.drawLine(0, 0, 200, 200, paint);
        canvas.drawLine(200, 0, 0, 200, paint);
    }
}
