/*
 * Wraps the Minecraft client and NBT calls the selftest code uses in static helpers. It covers
 * creating a fixed test world, reading and replacing the open screen, screenshotting the main
 * render target, reading the game version name, and reading tag values with defaults. It holds no
 * state, and each method forwards straight to the client, tag or game class.
 */
package io.github.evmefen.veinminer.selftest;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** Thin wrappers over the Minecraft calls the selftest driver needs. */
final class TestCompat {

	private TestCompat() {}

	static void createWorld(Minecraft mc, String name) {
		// Builds a peaceful survival world with hardcore off, commands allowed, seed 42, and no
		// structures or bonus chest. The fixed seed keeps the terrain the same between runs.
		mc.createWorldOpenFlows().createFreshLevel(name, new LevelSettings(name, GameType.SURVIVAL, false, Difficulty.PEACEFUL, true, new GameRules(WorldDataConfiguration.DEFAULT.enabledFeatures()), WorldDataConfiguration.DEFAULT), new WorldOptions(42L, false, false), WorldPresets::createNormalWorldDimensions, screen(mc));
	}

	static Screen screen(Minecraft mc) {
		return mc.screen;
	}

	static void setScreen(Minecraft mc, Screen screen) {
		mc.setScreen(screen);
	}

	static RenderTarget mainRenderTarget(Minecraft mc) {
		return mc.getMainRenderTarget();
	}

	static void screenshot(RenderTarget target, Consumer<NativeImage> then) {
		// The image reaches the callback only after capture, not before this method returns.
		Screenshot.takeScreenshot(target, then);
	}

	static String versionName() {
		return SharedConstants.getCurrentVersion().name();
	}

	static int intOr(CompoundTag tag, String key, int fallback) {
		// Returns the fallback when the key has no usable int value.
		return tag.getIntOr(key, fallback);
	}

	static String stringOr(CompoundTag tag, String key, String fallback) {
		return tag.getStringOr(key, fallback);
	}
}
