// Stand-in for Minecraft's ParticleOptions: a particle to send.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
