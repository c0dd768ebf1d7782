/*
 * Bundles the collector a copy is submitted into with how it is drawn there. The main-pass form
 * carries the caller's outline colour. The shadow form wraps the shader mod's shadow storage, with
 * outline 0 and the shadow flag set. Only the two factories create one.
 */
package io.github.evmefen.blocklook;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

// one render pass copies are submitted into: the main pass with the entity's outline colour, or
// the shader mod's shadow pass.
public final class LookPass {
    final SubmitNodeCollector collector;
    final int outline;
    final boolean shadow;

    private LookPass(SubmitNodeCollector collector, int outline, boolean shadow) {
        this.collector = collector;
        this.outline = outline;
        this.shadow = shadow;
    }

    public static LookPass of(SubmitNodeCollector collector, int outline) {
        return new LookPass(collector, outline, false);
    }

    public static LookPass shadow(SubmitNodeStorage storage) {
        // Outline is always 0 in the shadow pass.
        return new LookPass(storage, 0, true);
    }
}
