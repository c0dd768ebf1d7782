/*
 * Mixin invoker accessor that exposes Display's setters, and its static createTransformation
 * builder, as veinminer$ methods. Other code can then set a display's transformation, lighting,
 * glow and interpolation timing directly.
 */
package io.github.evmefen.veinminer.mixin;

import com.mojang.math.Transformation;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Setters of a display entity's transformation, brightness, glow and
 * interpolation.
 */
@Mixin(Display.class)
public interface DisplayAccess {
	@Invoker("setTransformation")
	void veinminer$setTransformation(Transformation transformation);

	@Invoker("setBrightnessOverride")
	void veinminer$setBrightnessOverride(Brightness brightness);

	/** Also carries the stand mark, see {@link io.github.evmefen.veinminer.core.StandKeys}. */
	@Invoker("setGlowColorOverride")
	void veinminer$setGlowColorOverride(int color);

	@Invoker("setTransformationInterpolationDuration")
	void veinminer$setInterpolationDuration(int ticks);

	@Invoker("setTransformationInterpolationDelay")
	void veinminer$setInterpolationDelay(int ticks);

	/**
	 * Invokes setPosRotInterpolationDuration; the accessor's name differs from its target.
	 */
	@Invoker("setPosRotInterpolationDuration")
	void veinminer$setTeleportDuration(int ticks);

	/**
	 * The Invoker replaces this body at load time. The AssertionError only gives the static
	 * interface method the body it needs, and never runs.
	 */
	@Invoker("createTransformation")
	static Transformation veinminer$createTransformation(SynchedEntityData data) {
		throw new AssertionError();
	}
}
