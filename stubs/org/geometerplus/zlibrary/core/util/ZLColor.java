// Stand-in for the FBReader core's ZLColor: an opaque RGB colour.
package org.geometerplus.zlibrary.core.util;

public final class ZLColor {
    public final short Red;
    public final short Green;
    public final short Blue;

    public ZLColor(int r, int g, int b) {
        Red = (short) (r & 0xFF);
        Green = (short) (g & 0xFF);
        Blue = (short) (b & 0xFF);
    }

    /** From 0xRRGGBB; any alpha byte is ignored. */
    public ZLColor(int rgb) {
        this(rgb >> 16, rgb >> 8, rgb);
    }

    /** 0xRRGGBB. */
    public int intValue() {
        return Red << 16 | Green << 8 | Blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLColor && ((ZLColor) o).intValue() == intValue();
    }

    @Override
    public int hashCode() {
        return intValue();
    }

    @Override
    public String toString() {
        return String.format("ZLColor(%d, %d, %d)", Red, Green, Blue);
    }
}
