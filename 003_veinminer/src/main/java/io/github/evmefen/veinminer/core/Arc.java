package io.github.evmefen.veinminer.core;

/**
 * The shared timing and geometry of the stand flight: the hop, the up-down
 * arc, and the landing squash.
 */
public final class Arc {
	/** Length of the arc in ticks. */
	public static final int FLIGHT = 12;
	public static final int GROW = 1;
	public static final int LAUNCH = 10;
	public static final int LAND = 14;
	public static final double BUMP_HI = 1.6, BUMP_LO = 0.55;
	public static final float SPIN_GROW = 0.2618f;
	public static final float SPIN_END = 3.1416f;
	public static final float GROW_SCALE = 1.2f;
	/** Landing squash scales. */
	public static final float SQUASH_XZ = 1.25f, SQUASH_Y = 0.7f;
	/** Resting offsets for flat and cube models. */
	public static final double REST_FLAT = 0.1875, REST_CUBE = 0.0;
	/** Model bottom offsets for flat and cube models. */
	public static final double BOTTOM_FLAT = -0.125, BOTTOM_CUBE = 0.0625;
	public static final double HOP = 0.12;
	public static final int PICKUP_DELAY = 10;
	public static final int MAX_VISIBLE_PER_TURN = 3;
	public static final int MAX_VISIBLE_PER_CHAIN = 12;
	public static final double LAND_DISTANCE = 1.3;
	public static final double FLOOR_STEP = 0.25, FLOOR_PROBE = 0.26, HOLLOW_PROBE = 0.2;
	public static final int FLOOR_STEPS = 16;
	public static final double OWN_DISTANCE = 0.9;
	public static final double[][] SPREAD = {
			{0.75, 0.15}, {-0.60, 0.30}, {0.30, -0.25}, {-0.85, -0.10},
			{0.55, 0.35}, {-0.30, -0.30}, {0.95, -0.05}, {-0.10, 0.20}};

	private Arc() {}

	/** Up-and-down travel at progress {@code k / } {@link #FLIGHT}, peaking at {@code amp}. */
	public static double bump(double amp, int k) {
		// u runs from 0 at launch to 1 at landing; with FLIGHT = 12, k = 3 gives u = 0.25.
		double u = k / (double) FLIGHT;
		// This parabola is 0 at k = 0 and k = FLIGHT and peaks at amp when k = 6. For example, amp
		// 1.6 at k = 3 gives 4 * 1.6 * 0.25 * 0.75 = 1.2.
		return 4 * amp * u * (1 - u);
	}

	/** The change in {@link #bump} from tick {@code k} to {@code k + 1}. */
	public static double step(double amp, int k) {
		// Summing this over k = 0 to FLIGHT - 1 gives 0, since bump is 0 at both ends.
		return bump(amp, k + 1) - bump(amp, k);
	}

	/** Eleven twelfths of the flight. */
	public static double growWeight() {
		// This is 11 / 12, about 0.917.
		return 11.0 / FLIGHT;
	}

	/** The resting offset for a cube or a flat model. */
	public static double rest(boolean cube) {
		return cube ? REST_CUBE : REST_FLAT;
	}

	/** The Y translation of the squashed model, from its bottom offset and rest. */
	public static float squashTranslationY(boolean cube) {
		double b = cube ? BOTTOM_CUBE : BOTTOM_FLAT;
		// Cube gives 0.0625 - 0.0625 * 0.7 - 0 = 0.01875. Flat gives 0.0625 + 0.125 * 0.7 - 0.1875
		// = -0.0375.
		return (float) (BOTTOM_CUBE - b * SQUASH_Y - rest(cube));
	}

}
