// Stand-in for Minecraft's Screenshot: the render target read back into an image. Nothing is drawn
// here, so the image is the target's size and blank (transparent black).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> then) {
        then.accept(new NativeImage(target.width, target.height));
    }
}
