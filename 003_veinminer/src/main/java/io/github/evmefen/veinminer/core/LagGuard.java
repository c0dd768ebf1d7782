package io.github.evmefen.veinminer.core;

/**
 * Sees when ticks run long - and takes the pressure off when they get short.
 */
public final class LagGuard {
	private final double overMs;
	private final int trip;
	private final int recover;
	private int slow;
	private int fast;
	private boolean active;

	/**
	 * @param overMs slow once a tick takes longer than this
	 * @param trip length of a slow run that flips the guard on
	 * @param recover length of the fast run that clears it
	 */
	public LagGuard(double overMs, int trip, int recover) {
		this.overMs = overMs;
		this.trip = trip;
		this.recover = recover;
	}

	/** One sample. Returns whether the guard is active afterwards. */
	public boolean sample(double tickMs) {
		// A slow tick breaks any fast run. The guard turns on after trip slow ticks in a row.
		if (tickMs > overMs) {
			fast = 0;
			if (++slow >= trip) active = true;
		} else {
			slow = 0;
			// Fast ticks only count while the guard is active. A tick of exactly overMs counts as
			// fast.
			if (active && ++fast >= recover) {
				active = false;
				fast = 0;
			}
		}
		return active;
	}

	public boolean active() {
		return active;
	}

	/** {@code maxBlocks} halved (at least 1) while the guard holds; otherwise unchanged. */
	public int apply(int maxBlocks) {
		// For example, 64 becomes 32, while 1 stays 1 instead of dropping to 0.
		return active ? Math.max(1, maxBlocks / 2) : maxBlocks;
	}

	public void reset() {
		slow = fast = 0;
		active = false;
	}
}
