package io.github.evmefen.veinminer.core;

/**
 * The stand's animation, written down once.
 */
public final class StandKeys {
	private StandKeys() {}

	public record Key(int tick, int duration, float scaleXz, float scaleY) {}

	/**
	 * The last key scales to 0 at tick VANISH, and it ends at 10 + 2 = KILL.
	 */
	public static final Key[] KEYS = {
			new Key(1, 3, 1.06f, 0.9f),
			new Key(4, 2, 1.2f, 0.72f),
			new Key(8, 1, 0.8f, 1.4f),
			new Key(10, 2, 0f, 0f),
	};

	public static final int VANISH = 10;
	public static final int KILL = 12;

	public static final double PAD = 0.003;
	public static final int MARK_BASE = 0x4e564d00; // "NVM\0"
	public static final String[] ORDER = {"yp", "xp", "xn", "zp", "zn", "yn"};

	public static boolean isMark(int tag) {
		// The upper three bytes must equal MARK_BASE. The low byte is 1 to 6 for a named cell or 7
		// for any other offset.
		return (tag & 0xFFFFFF00) == MARK_BASE && (tag & 0xFF) >= 1 && (tag & 0xFF) <= 7;
	}

	public static int[] cell(int tag) {
		int i = tag & 0xFF;
		// A low byte of 7 or one outside 1..6 gives the zero offset.
		return i >= 1 && i <= 6 ? offset(ORDER[i - 1]) : new int[3];
	}

	/** A distinct mark per neighbouring cell. */
	public static int mark(int[] position) {
		// Marks store an index into ORDER plus one, so mark and cell only agree while ORDER keeps
		// its sequence.
		for (int i = 0; i < ORDER.length; i++) {
			int[] n = offset(ORDER[i]);
			if (n[0] == position[0] && n[1] == position[1] && n[2] == position[2])
				return MARK_BASE | (i + 1);
		}
		return MARK_BASE | 7; // any other offset
	}

	public static int[] offset(String name) {
		return switch (name) {
			case "xp" -> new int[]{1, 0, 0};
			case "xn" -> new int[]{-1, 0, 0};
			case "yp" -> new int[]{0, 1, 0};
			case "yn" -> new int[]{0, -1, 0};
			case "zp" -> new int[]{0, 0, 1};
			case "zn" -> new int[]{0, 0, -1};
			default -> new int[]{0, 0, 0};
		};
	}

	/** Keeps a scaled model centred in its cell, shifted by {@code axis}. */
	public static float translation(float scale, int axis) {
		// A model spanning 0..scale is centred in the unit cell. For example, scale 0.8 and axis 0
		// give 0.1.
		return (float) (0.5 - 0.5 * scale - axis);
	}

	/** Scales the distance of {@code scale} from 1 by {@code gain}; 0 stays 0. */
	public static float tuned(float scale, double gain) {
		// For example, scale 1.2 with gain 0.5 gives 1.1. Keeping 0 at 0 keeps the vanish key
		// fully vanished.
		return scale == 0 ? 0 : (float) (1 + (scale - 1) * gain);
	}

	/** The cell name closest to the direction (dx, dy, dz). */
	public static String face(double dx, double dy, double dz) {
		// Upward dy gives negative pitch. The int casts truncate toward zero, so a value like 45.9
		// counts as 45.
		int pitch = (int) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz)));
		int yaw = (int) Math.toDegrees(Math.atan2(-dx, dz));
		if (pitch <= -45) return "yp";
		if (pitch >= 45) return "yn";
		// A zero vector gives pitch 0 and yaw 0, so it lands here.
		if (yaw >= -45 && yaw <= 45) return "zp";
		if (yaw >= 46 && yaw <= 135) return "xn";
		if (yaw >= -135 && yaw <= -46) return "xp";
		// Yaw beyond ±135 faces negative z.
		return "zn";
	}
}
