// Stand-in for blaze3d's NativeImage: an image in memory, read from and written to PNG with
// javax.imageio; pixels as ARGB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** A new image of that size, all pixels transparent black. */
    public NativeImage(int width, int height) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    public void writeToFile(Path file) throws IOException {
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    /**
     * Empty here, since the pixels are in a BufferedImage. The real NativeImage frees its native
     * pixel memory in close.
     */
    @Override
    public void close() {
    }
}
