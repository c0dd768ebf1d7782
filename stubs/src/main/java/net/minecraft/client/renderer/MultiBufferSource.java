// Stand-in for Minecraft's MultiBufferSource: the vertex buffers of a pass by render type; only
// its BufferSource type is named (by the shader mod's shadow pass, which blocklook hooks).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    /**
     * This is empty here; the game's BufferSource holds and ends the batched buffers.
     */
    class BufferSource implements MultiBufferSource {
    }
}
