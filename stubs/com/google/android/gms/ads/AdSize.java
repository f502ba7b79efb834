// A stand-in for Google Mobile Ads' AdSize, which is not served here: a size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The height in dp. */
    public int a() {
        return height;
    }

    /** The width in dp. */
    public int b() {
        return width;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
