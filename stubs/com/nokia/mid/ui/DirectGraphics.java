// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws on the MIDP
// Graphics it wraps: pixels in the 12-bit formats 444 (RGB, opaque) and 4444 (ARGB), and filled
// triangles. Only manipulation 0 (drawn as stored) is known; other manipulations draw the same.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format)
    {
        // Only the part inside the clip is drawn: the emulator's drawRGB refuses pixels off the screen.
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if(x0 >= x1 || y0 >= y1)
            return;
        int w = x1 - x0;
        int[] argb = new int[w * (y1 - y0)];
        for(int row = y0; row < y1; row++)
            for(int col = x0; col < x1; col++)
            {
                int p = pixels[offset + (row - y) * scanlength + (col - x)];
                int a = format == 4444 ? p >> 12 & 0xf : 0xf;
                argb[(row - y0) * w + (col - x0)] = (a << 28 | a << 24)
                        | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        g.drawRGB(argb, 0, w, x0, y0, w, y1 - y0, transparency);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
    {
        int old = g.getColor();
        // The alpha byte is dropped, so the triangle is drawn opaque, whereas Nokia's fillTriangle
        // blends it by the colour's alpha.
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
