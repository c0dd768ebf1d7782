/*
 * Draws a tool's item sprite as a thin extruded slab moved by swing frames in a preview box. The
 * first draw() reads the sprite into a square mask of solid pixels and, shared by all tools, the
 * frames from a JSON resource. draw() raises a wall on every solid pixel edge facing an empty
 * pixel, culls walls turned away, sorts the rest by depth and blits them. It then lays the whole
 * sprite on the facing side, shading each face from its rotated normal.
 */
package io.github.evmefen.veinminer.client.preview;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.veinminer.Veinminer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3x2f;

final class Tool {

	/**
	 * A texel at scaled position (u, v) sits at model (PIVOT_X + GRIP_X - u, PIVOT_Y + GRIP_Y - v,
	 * PIVOT_Z ± HALF) before the frame matrix applies.
	 */
	private static final float PIVOT_X = 24.4F;
	private static final float PIVOT_Y = 10.4F;
	private static final float PIVOT_Z = -4.6F;
	private static final float GRIP_X = 2.5F;
	private static final float GRIP_Y = 13.5F;
	private static final float HALF = 0.6F;
	private static final float[] LIGHT = {0.239F, 0.813F, 0.526F};

	private final Identifier texture;
	/**
	 * Swaps and mirrors the texture axes in screen() and side(); only axe() sets it.
	 */
	private final boolean turned;

	private boolean read;
	private int size;
	private boolean[] solid;

	private record Face(float depth, Matrix3x2f pose, int u, int v, int w, int h, int tint) {
	}

	/**
	 * Shared by every Tool; a failed read leaves it null, so the next load() retries it.
	 */
	private static float[][] motion;

	private Tool(String item, boolean turned) {
		this.texture = VeinScene.itemTex(item);
		this.turned = turned;
	}

	Identifier texture() {
		return texture;
	}

	static Tool pickaxe() {
		return new Tool("copper_pickaxe", false);
	}

	static Tool iron() {
		return new Tool("iron_pickaxe", false);
	}

	static Tool diamond() {
		return new Tool("diamond_pickaxe", false);
	}

	static Tool golden() {
		return new Tool("golden_pickaxe", false);
	}

	static Tool shovel() {
		return new Tool("copper_shovel", false);
	}

	static Tool wooden() {
		return new Tool("wooden_pickaxe", false);
	}

	static Tool axe() {
		return new Tool("copper_axe", true);
	}

	private void load() {
		read = true;

		ResourceManager resources = Minecraft.getInstance().getResourceManager();

		try (InputStream in = resources.getResourceOrThrow(texture).open();
		     NativeImage image = NativeImage.read(in)) {

			size = Math.min(image.getWidth(), image.getHeight());
			solid = new boolean[size * size];

			// A pixel counts as solid when its alpha is above half.
			for (int v = 0; v < size; v++) {
				for (int u = 0; u < size; u++) {
					// The top byte of the packed pixel is alpha.
					solid[v * size + u] = pixel(image, u, v) >>> 24 > 127;
				}
			}
		} catch (IOException e) {
			Veinminer.LOG.warn("Preview tool {} not read: {}", texture, e.toString());
			// read stays true, so loading is not retried and every draw() returns early.
			solid = null;
		}

		if (motion == null) {
			motion = motion();
		}
	}

	private static int pixel(NativeImage image, int u, int v) {
		return image.getPixel(u, v);
	}

	private static float[][] motion() {
		Identifier id = Identifier.tryParse("veinminer:preview/swing.json");

		try (Reader in = new InputStreamReader(Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open(), StandardCharsets.UTF_8)) {
			JsonArray frames = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("frames");
			// Each frame needs 12 numbers, a row-major 3×4 matrix whose last column translates; a
			// shorter row throws.
			float[][] out = new float[frames.size()][12];

			for (int i = 0; i < out.length; i++) {
				for (int j = 0; j < 12; j++) {
					out[i][j] = frames.get(i).getAsJsonArray().get(j).getAsFloat();
				}
			}

			return out;
		} catch (IOException e) {
			Veinminer.LOG.warn("Preview swing not read: {}", e.toString());
			return null;
		}
	}

	void draw(Gfx g, int boxX, int boxY, int frame) {
		if (!read) {
			load();
		}

		if (solid == null || motion == null) {
			return;
		}

		// Frames past the end hold the last pose: frame 40 of 30 draws frame 29.
		float[] m = motion[Math.min(frame, motion.length - 1)];
		List<Face> sides = new ArrayList<>();

		// Edges between two solid pixels would be hidden, so only edges facing an empty or
		// off-sprite neighbour get a wall.
		for (int t = 0; t < size; t++) {
			for (int s = 0; s < size; s++) {
				if (!solid(s, t)) {
					continue;
				}

				if (!solid(s, t - 1)) {
					side(sides, m, boxX, boxY, s, t, s, t, s + 1, t, 0, -1);
				}

				if (!solid(s, t + 1)) {
					side(sides, m, boxX, boxY, s, t, s, t + 1, s + 1, t + 1, 0, 1);
				}

				if (!solid(s - 1, t)) {
					side(sides, m, boxX, boxY, s, t, s, t, s, t + 1, -1, 0);
				}

				if (!solid(s + 1, t)) {
					side(sides, m, boxX, boxY, s, t, s + 1, t, s + 1, t + 1, 1, 0);
				}
			}
		}

		// Larger depth is nearer, so ascending order lets nearer walls cover farther ones.
		sides.sort(Comparator.comparingDouble(Face::depth));

		for (Face f : sides) {
			blit(g, f);
		}

		float front = seen(m, 0, 0, 1) > 0 ? HALF : -HALF;
		int tint = tint(m, 0, 0, front > 0 ? 1 : -1);

		float[] o = screen(m, boxX, boxY, 0, 0, front);
		float[] a = screen(m, boxX, boxY, size, 0, front);
		float[] b = screen(m, boxX, boxY, 0, size, front);

		blit(g, new Face(0, pose(o, a, b, size, size), 0, 0, size, size, tint));
	}

	private boolean solid(int s, int t) {
		return s >= 0 && t >= 0 && s < size && t < size && solid[t * size + s];
	}

	private void side(List<Face> out, float[] m, int boxX, int boxY, int s, int t, int s0, int t0, int s1, int t1, int ds, int dt) {
		// Unturned, model x falls as s rises, so ds = 1 gives nx = -1; turned, x rises with t, so
		// dt = 1 gives nx = 1.
		float nx = turned ? dt : -ds;
		float ny = turned ? ds : -dt;

		if (seen(m, nx, ny, 0) <= 0) {
			return;
		}

		float[] o = screen(m, boxX, boxY, s0, t0, -HALF);
		float[] a = screen(m, boxX, boxY, s1, t1, -HALF);
		float[] b = screen(m, boxX, boxY, s0, t0, HALF);

		// a + b - o is the fourth corner, so this is the mean depth of all four.
		float depth = (o[2] + a[2] + b[2] + (a[2] + b[2] - o[2])) / 4;

		out.add(new Face(depth, pose(o, a, b, 1, 1), s, t, 1, 1, tint(m, nx, ny, 0)));
	}

	private float[] screen(float[] m, int boxX, int boxY, float s, float t, float z) {
		// Scales the sprite to 16 model units: 16 pixels give k = 1, 32 give 0.5.
		float k = 16F / size;

		float u = turned ? 16F - t * k : s * k;
		float v = turned ? 16F - s * k : t * k;

		float x = PIVOT_X + GRIP_X - u;
		float y = PIVOT_Y + GRIP_Y - v;
		float zz = PIVOT_Z + z;

		float wx = m[0] * x + m[1] * y + m[2] * zz + m[3];
		float wy = m[4] * x + m[5] * y + m[6] * zz + m[7];
		float wz = m[8] * x + m[9] * y + m[10] * zz + m[11];

		return new float[] {boxX + 99 + 2 * (wx - wz), boxY + 71 + wx + wz - 2.5F * wy, wx + 0.8F * wy + wz};
	}

	private static float seen(float[] m, float nx, float ny, float nz) {
		// Dots the rotated normal with (1, 0.8, 1), the weights of screen()'s depth, so a positive
		// value means the face points toward the nearer side.
		return m[0] * nx + m[1] * ny + m[2] * nz + 0.8F * (m[4] * nx + m[5] * ny + m[6] * nz) + m[8] * nx + m[9] * ny + m[10] * nz;
	}

	private static int tint(float[] m, float nx, float ny, float nz) {
		float x = m[0] * nx + m[1] * ny + m[2] * nz;
		float y = m[4] * nx + m[5] * ny + m[6] * nz;
		float z = m[8] * nx + m[9] * ny + m[10] * nz;

		float lit = Math.max(0, Math.min(1, (x * LIGHT[0] + y * LIGHT[1] + z * LIGHT[2]) * 1.15F));

		// At lit 0 the tint is (179, 163, 189); at lit 1 every channel caps at 255.
		int r = channel(0.70F, 1.12F, lit);
		int gr = channel(0.64F, 1.07F, lit);
		int b = channel(0.74F, 1.00F, lit);

		return 0xFF000000 | r << 16 | gr << 8 | b;
	}

	private static int channel(float shade, float light, float lit) {
		return Math.round(255 * Math.min(1, shade + (light - shade) * lit));
	}

	private static Matrix3x2f pose(float[] o, float[] a, float[] b, int w, int h) {
		return new Matrix3x2f(
				(a[0] - o[0]) / w, (a[1] - o[1]) / w,
				(b[0] - o[0]) / h, (b[1] - o[1]) / h,
				o[0], o[1]
		);
	}

	private void blit(Gfx g, Face f) {
		g.push();
		g.mul(f.pose());

		// A negative determinant means the pose mirrors the quad; translating by w and scaling x
		// by -1 undoes that, while starting at u + w with width -w reverses sampling, so each
		// texel still lands where the pose puts it.
		boolean mirrored = f.pose().determinant() < 0;

		if (mirrored) {
			g.translate(f.w(), 0);
			g.scale(-1, 1);
		}

		g.blit(
				texture,
				0, 0,
				mirrored ? (float) (f.u() + f.w()) : f.u(), f.v(),
				f.w(), f.h(),
				mirrored ? -f.w() : f.w(), f.h(),
				size, size,
				f.tint()
		);

		g.pop();
	}

	private static final String METAL = "copper";
}
