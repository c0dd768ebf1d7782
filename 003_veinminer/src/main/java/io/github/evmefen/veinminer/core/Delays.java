package io.github.evmefen.veinminer.core;

/**
 * Ring delays and sound pitches of a chain, worked out from distances.
 */
public final class Delays {
	private Delays() {}

	/** Largest delay a block can get. */
	public static final int MAX = 40;

	public static final double POWER = 0.6;
	/** Ring spacing per tier. */
	public static final double[] TIER_K = {10, 5, 2.5};

	/** Ticks added after the last ring. */
	public static final int TAIL = 26;
	/**
	 * Moves every ring edge inward slightly, so a distance sitting on an edge goes to the outer
	 * ring.
	 */
	private static final double EDGE = 0.0005;

	public static final int MAX_PITCH_STEP = 70;
	public static final int BASE_PITCH = 850, MAX_PITCH = 1_500, PLOP_ADD = 500, MAX_PLOP = 2_000;

	public static double radius(int k, double kk) {
		// Outer edge of ring k. It grows as the 5/3 power, so a smaller kk spaces rings wider. For
		// example, k = 1 and kk = 10 give 1.05^(5/3), about 1.085.
		return Math.pow(1 + (k - 0.5) / kk, 5.0 / 3.0);
	}

	/** How far the outermost ring of a {@link #MAX}-ring chain reaches. */
	public static double far(double kk) {
		// Floored to two decimals, so a distance at the raw reach still counts as meeting it.
		return Math.floor(radius(MAX, kk) * 100) / 100;
	}

	public static int delay(double distance, double kk) {
		// The estimate inverts radius, since POWER 0.6 is the reciprocal of 5/3. It is clamped to
		// 1..MAX, and the loops below settle it exactly.
		int k = Math.clamp((long) Math.floor(1 + kk * (Math.pow(distance, POWER) - 1) + 0.5), 1, MAX);
		while (k > 1 && distance <= radius(k - 1, kk) - EDGE) k--;
		while (k < MAX && distance > radius(k, kk) - EDGE) k++;
		// Within 1..MAX, the result is the ring with radius(k - 1) - EDGE < distance <= radius(k)
		// - EDGE.
		return k;
	}

	/** The highest tier whose previous tier's reach some distance meets, or 0. */
	public static int tier(double[] distances) {
		// Checked from the top tier down. Tier i is chosen once a distance reaches the far edge of
		// tier i - 1, whose spacing is too wide to cover it in MAX rings.
		for (int i = TIER_K.length - 1; i > 0; i--) {
			double limit = far(TIER_K[i - 1]);
			for (double distance : distances)
				if (distance >= limit) return i;
		}
		return 0;
	}

	/** Equal pitch steps between rings, spread from the base to the top pitch. */
	public static int pitchStep(int rings) {
		// With integer division, the step is 650 / (rings - 1), capped at 70. So 20 rings give 34,
		// and 5 rings give 70.
		return rings < 2 ? MAX_PITCH_STEP : Math.min(MAX_PITCH_STEP, (MAX_PITCH - BASE_PITCH) / (rings - 1));
	}

	public static int pitch(int ring, int pitchStep) {
		return Math.min(MAX_PITCH, BASE_PITCH + ring * pitchStep);
	}

	public static int plop(int ring, int pitchStep) {
		return Math.min(MAX_PLOP, pitch(ring, pitchStep) + PLOP_ADD);
	}

	public record Plan(int[] delays, int tier, double k, int rings, int maxDelay, int pitchStep) {
		/** The tick after the last ring and its tail. */
		public int end() {
			return maxDelay + TAIL;
		}
	}

	public static Plan plan(double[] distances, double kScale) {
		// max starts at 1, so an empty chain still ends at 1 + TAIL = 27, with tier 0 and no
		// rings.
		int tier = tier(distances), rings = 0, max = 1;
		double k = TIER_K[tier] * kScale;
		int[] delays = new int[distances.length];
		// Indexed by delay, which is always in 1..MAX, so slot 0 stays unused.
		boolean[] seen = new boolean[MAX + 1];
		for (int i = 0; i < delays.length; i++) {
			int d = delay(distances[i], k);
			delays[i] = d;
			if (!seen[d]) {
				seen[d] = true;
				rings++;
			}
			max = Math.max(max, d);
		}
		return new Plan(delays, tier, k, rings, max, pitchStep(rings));
	}
}
