/*
 * Stand-in for the TextDrawable library (a drawable showing a letter on a coloured shape), which no
 * registry here serves. It carries the shortened names the app calls: a_2 is the drawable and
 * a_2.a() starts its builder, a_2.c.
 */
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/** Draws a short text centred on a rounded rectangle of one colour. */
public class a_2 extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    private a_2(String text, int color, float radius, int width, int height, Typeface font) {
        super(new RoundRectShape(radii(radius), null, null));
        this.text = text;
        this.width = width;
        this.height = height;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] radii(float radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    /** Starts a builder. */
    public static c a() {
        return new c();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text takes half the shorter side.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Builder: size and font, then the text, colour and corner radius. */
    public static class c {
        private int width = -1;
        private int height = -1;
        private Typeface font = Typeface.DEFAULT;

        /** Begins the size and font settings. */
        public c a() {
            return this;
        }

        /** Width in pixels. */
        public c a(int width) {
            this.width = width;
            return this;
        }

        /** Height in pixels. */
        public c b(int height) {
            this.height = height;
            return this;
        }

        /** Font of the text. */
        public c a(Typeface font) {
            this.font = font;
            return this;
        }

        /** Ends the size and font settings. */
        public c b() {
            return this;
        }

        /** The drawable: text on a rectangle of the colour with corners of the radius. */
        public a_2 a(String text, int color, int radius) {
            return new a_2(text, color, radius, width, height, font);
        }
    }
}
