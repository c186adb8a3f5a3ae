/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only fillTriangle is called. It fills the triangle with an ARGB colour, alpha included, by
 * drawing an ARGB image of the triangle's bounding box through plain MIDP.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int left = Math.min(x1, Math.min(x2, x3));
        int top = Math.min(y1, Math.min(y2, y3));
        int width = Math.max(x1, Math.max(x2, x3)) - left + 1;
        int height = Math.max(y1, Math.max(y2, y3)) - top + 1;
        if ((argb >>> 24) == 0xff) {
            g.setColor(argb);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inside(left + x, top + y, x1, y1, x2, y2, x3, y3)) {
                    pixels[y * width + x] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    private static boolean inside(int px, int py, int x1, int y1, int x2, int y2, int x3, int y3) {
        long d1 = side(px, py, x1, y1, x2, y2);
        long d2 = side(px, py, x2, y2, x3, y3);
        long d3 = side(px, py, x3, y3, x1, y1);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private static long side(int px, int py, int ax, int ay, int bx, int by) {
        return (long) (px - bx) * (ay - by) - (long) (ax - bx) * (py - by);
    }
}
