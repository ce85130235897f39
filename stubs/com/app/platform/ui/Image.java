// Stand-in for the phone runtime's image (MIDP javax.microedition.lcdui.Image semantics): immutable images loaded
// from PNG resources, mutable off-screen images (t = createImage(w, h), df = getGraphics).
package com.app.platform.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {
    final BufferedImage pixels;
    private final boolean mutable;

    private Image(BufferedImage pixels, boolean mutable) {
        this.pixels = pixels;
        this.mutable = mutable;
    }

    /** An immutable image from a PNG resource (name as for Class.getResourceAsStream, e.g. "/u/n3.png"). */
    public static Image createImage(String name) throws IOException {
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try (in) {
            BufferedImage read = ImageIO.read(in);
            if (read == null) {
                throw new IOException("not an image: " + name);
            }
            return new Image(read, false);
        }
    }

    /** createImage(width, height): a mutable image, every pixel opaque white. */
    public static Image t(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pixels.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new Image(pixels, true);
    }

    /** getGraphics: a Painter drawing into this image; only mutable images have one. */
    public Painter df() {
        if (!mutable) {
            throw new IllegalStateException("immutable image");
        }
        return new Painter(pixels);
    }

    public int getWidth() {
        return pixels.getWidth();
    }

    public int getHeight() {
        return pixels.getHeight();
    }
}
