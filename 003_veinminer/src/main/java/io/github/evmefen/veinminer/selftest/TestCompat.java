package io.github.evmefen.veinminer.selftest;

import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1267;
import net.minecraft.class_155;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2487;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_437;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;

/** Thin wrappers over the Minecraft calls the selftest driver needs. */
final class TestCompat {

	private TestCompat() {}

	static void createWorld(class_310 mc, String name) {
		mc.method_41735().method_41895(name, new class_1940(name, class_1934.field_9215, false, class_1267.field_5801, true, new class_1928(class_7712.field_40260.comp_1011()), class_7712.field_40260), new class_5285(42L, false, false), class_5317::method_64225, screen(mc));
	}

	/**
	 * May be null when no screen is open, and callers check for that.
	 */
	static class_437 screen(class_310 mc) {
		return mc.field_1755;
	}

	static void setScreen(class_310 mc, class_437 screen) {
		mc.method_1507(screen);
	}

	static class_276 mainRenderTarget(class_310 mc) {
		return mc.method_1522();
	}

	/**
	 * The image goes to then. SelfTest closes it once it has been written.
	 */
	static void screenshot(class_276 target, Consumer<class_1011> then) {
		class_318.method_1663(target, then);
	}

	/**
	 * Written to results.json as the mc field.
	 */
	static String versionName() {
		return class_155.method_16673().comp_4025();
	}

	static int intOr(class_2487 tag, String key, int fallback) {
		return tag.method_68083(key, fallback);
	}

	static String stringOr(class_2487 tag, String key, String fallback) {
		return tag.method_68564(key, fallback);
	}
}
