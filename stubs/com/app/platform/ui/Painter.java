// Stand-in for the phone runtime's graphics context (MIDP javax.microedition.lcdui.Graphics semantics), drawing
// with java.awt into an image: anchors, clip, translate, drawRegion transforms, drawRGB with alpha, fonts.
// h and i are the runtime's own names for fillRect and setClip.
package com.app.platform.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Painter {
    private static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    private static final Font DEFAULT_FONT = Font.getFont(0, 0, 0);

    private final Graphics2D g;
    private Font font = DEFAULT_FONT;

    /** Draws into target: no translation, clip = the whole image, colour black, the default font. */
    protected Painter(BufferedImage target) {
        g = target.createGraphics();
        g.setColor(Color.BLACK);
    }

    public void setColor(int rgb) {
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    /** null selects the default font. */
    public void setFont(Font font) {
        this.font = font == null ? DEFAULT_FONT : font;
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    /** Sets the clip, in translated coordinates. */
    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /** setClip. */
    public void i(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /** fillRect. */
    public void h(int x, int y, int width, int height) {
        fillRect(x, y, width, height);
    }

    /** Outline covering width + 1 by height + 1 pixels. */
    public void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    protected void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    /** anchor: one of LEFT/HCENTER/RIGHT with one of TOP/BASELINE/BOTTOM, or 0 for TOP|LEFT. */
    public void drawString(String str, int x, int y, int anchor) {
        int width = font.stringWidth(str);
        int top = top(y, font.getHeight(), anchor, BASELINE, font.ascent());
        g.setFont(font.awt);
        g.drawString(str, left(x, width, anchor, BASELINE), top + font.ascent());
    }

    /** anchor: one of LEFT/HCENTER/RIGHT with one of TOP/VCENTER/BOTTOM, or 0 for TOP|LEFT. */
    public void drawImage(Image img, int x, int y, int anchor) {
        BufferedImage src = img.pixels;
        g.drawImage(src, left(x, src.getWidth(), anchor, VCENTER), top(y, src.getHeight(), anchor, VCENTER, 0), null);
    }

    /**
     * Copies the source region, transformed (0 NONE, 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270, 5 ROT90,
     * 6 ROT270, 7 MIRROR_ROT90; rotations clockwise), placing the transformed region by the anchor as drawImage does.
     */
    public void drawRegion(Image img, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        BufferedImage src = img.pixels;
        if (xSrc < 0 || ySrc < 0 || width < 0 || height < 0 || xSrc + width > src.getWidth() || ySrc + height > src.getHeight()) {
            throw new IllegalArgumentException("region exceeds the image");
        }
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException("transform " + transform);
        }
        boolean turned = transform >= 4;
        int w = turned ? height : width, h = turned ? width : height;
        int x = left(xDest, w, anchor, VCENTER), y = top(yDest, h, anchor, VCENTER, 0);
        if (width == 0 || height == 0) {
            return;
        }
        int[] in = src.getRGB(xSrc, ySrc, width, height, null, 0, width);
        int[] out = new int[in.length];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int mx = width - 1 - sx, my = height - 1 - sy, dx, dy;
                switch (transform) {
                    case 0: dx = sx; dy = sy; break;
                    case 1: dx = sx; dy = my; break;
                    case 2: dx = mx; dy = sy; break;
                    case 3: dx = mx; dy = my; break;
                    case 4: dx = sy; dy = sx; break;
                    case 5: dx = my; dy = sx; break;
                    case 6: dx = sy; dy = mx; break;
                    default: dx = my; dy = mx; break;
                }
                out[dy * w + dx] = in[sy * width + sx];
            }
        }
        BufferedImage region = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        region.setRGB(0, 0, w, h, out, 0, w);
        g.drawImage(region, x, y, null);
    }

    /** Pixel (x + i, y + j) takes rgb[offset + i + j * scanlength] (0xAARRGGBB; alpha ignored unless processAlpha). */
    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] out = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int argb = rgb[offset + i + j * scanlength];
                out[j * width + i] = processAlpha ? argb : argb | 0xFF000000;
            }
        }
        BufferedImage block = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        block.setRGB(0, 0, width, height, out, 0, width);
        g.drawImage(block, x, y, null);
    }

    private static int left(int x, int width, int anchor, int vertical) {
        switch (check(anchor, vertical) & (LEFT | HCENTER | RIGHT)) {
            case LEFT: return x;
            case HCENTER: return x - width / 2;
            case RIGHT: return x - width;
            default: throw new IllegalArgumentException("anchor " + anchor);
        }
    }

    /** vertical is the fourth allowed vertical anchor: BASELINE (at ascent from the top) for text, VCENTER for images. */
    private static int top(int y, int height, int anchor, int vertical, int ascent) {
        int v = check(anchor, vertical) & (TOP | BOTTOM | vertical);
        if (v == TOP) {
            return y;
        }
        if (v == BOTTOM) {
            return y - height;
        }
        if (v == vertical) {
            return vertical == BASELINE ? y - ascent : y - height / 2;
        }
        throw new IllegalArgumentException("anchor " + anchor);
    }

    private static int check(int anchor, int vertical) {
        if (anchor == 0) {
            return TOP | LEFT;
        }
        if ((anchor & ~(LEFT | HCENTER | RIGHT | TOP | BOTTOM | vertical)) != 0) {
            throw new IllegalArgumentException("anchor " + anchor);
        }
        return anchor;
    }
}
