package io.github.evmefen.veinminer.core;

/**
 * A near-zero speed value used as a marker.
 */
public final class GustMark {
	private GustMark() {}

	/**
	 * Positive but far too small to move anything visibly, so it can act as a tag rather than a
	 * speed.
	 */
	public static final float SPEED = 1e-20f;
}
