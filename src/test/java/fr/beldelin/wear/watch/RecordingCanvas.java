/*
 * A test canvas that draws for real into its own ARGB bitmap while noting what passes through two
 * overridden calls: each drawText string is appended to texts and each RectF drawRect adds one to
 * rects. draw lays a view out as a 320-pixel square, so tests can check both the recorded texts
 * and the pixels.
 */
package fr.beldelin.wear.watch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A canvas drawing into a bitmap that also keeps the texts and rectangles drawn on it. */
public class RecordingCanvas extends Canvas {
    /**
     * Kept so that tests can compare pixels, for example with Bitmap.sameAs.
     */
    public final Bitmap bitmap;
    public final List<String> texts = new ArrayList<>();
    /**
     * Counts only the RectF overload of drawRect.
     */
    public int rects;

    public RecordingCanvas(int width, int height) {
        this(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * The same bitmap is given to the canvas and stored in the field, so the field shows exactly
     * what was drawn.
     */
    private RecordingCanvas(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    /** Lays view out at 320 x 320 and draws it. */
    public static RecordingCanvas draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 320);
        RecordingCanvas canvas = new RecordingCanvas(320, 320);
        view.draw(canvas);
        return canvas;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // Recorded in call order, duplicates included, before the real drawing.
        texts.add(text);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        rects++;
        super.drawRect(rect, paint);
    }
}
