package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.veinminer.core.Arc;
import io.github.evmefen.veinminer.core.StandKeys;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Tune;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;

/**
 * Shared base for the vein-mining previews: runs a simulated vein and draws its
 * blocks, the held tool, the loot and the break particles on a small isometric stage.
 */
abstract class VeinScene extends Preview {

	/** Milliseconds per game tick. */
	static final float MS = 50f;
	static final float S = 0.5f;
	static final float BREAK = 1000f;
	static final float HIT1 = 700f;
	static final float RAISE = 250f;
	static final float REST = 200f;
	static final float TAIL = 380f;   // fade-out of the previous loop's loot
	static final float PRE = 500f;    // blocks raised back before the loop restarts
	/** Rise time of each returning block. */
	private static final float POP_LEN = 240f;
	private static final float POP_STEP = 30f;
	/** Length of the landing squash of a returning block. */
	private static final float SQUASH = 120f;
	/** Offsets of the extra sprites drawn for item stacks. */
	private static final int[][] COPIES = {{-5, -3}, {5, -4}, {-3, -8}, {6, -9}};

	private Run run;
	private Run.Opts runOpts;
	private Subject runSubject;
	private int[] anchor;
	/**
	 * The last render box is kept here, because slotTarget is called from the loot code, which has
	 * no box of its own.
	 */
	float boxX, boxY, boxW;
	/**
	 * The stage origin in screen pixels, which drop() uses to convert screen targets into stage
	 * units.
	 */
	float period, stageX, stageY;
	boolean chained, blocksOnly, hideTool;

	static final double PICKUP = 5.0;

	static Identifier tex(String block) {
		return Identifier.tryParse("textures/block/" + block + ".png");
	}

	static Identifier itemTex(String item) {
		return Identifier.tryParse("textures/item/" + item + ".png");
	}

	/** Translated preview text, or the formatted fallback when the key is missing. */
	static String t(String key, String fallback, Object... args) {
		String full = "veinminer.preview." + key;
		// When the language has no entry for the key, the fallback is formatted with the same
		// arguments, so the preview always shows text.
		return Language.getInstance().has(full) ? I18n.get(full, args) : String.format(fallback, args);
	}

	// --------------------------------------------------------------------
	// The part of each preview that differs, and nothing else
	// --------------------------------------------------------------------

	/** What is being mined. */
	abstract Subject subject();

	/** Simulation options; subclasses may override. */
	Run.Opts opts(Config.Values c) {
		return new Run.Opts(true, c.animation(), Math.max(c.maxBlocks(), 12),
			c.diagonal(), c.drops() == 1, c.durability());
	}

	/** Centered tile-body note, or null for none. */
	String off(Config.Values c) { return null; }

	/** The gauge overlays, drawn only outside blocks-only. */
	void overlay(Gfx g, Ctx c, int x, int y, int w, int h, float time, double tau, Run run) {}

	/** Extra time held after the vein ends. */
	float hold(Run run) { return 0f; }

	/** Centering band {top, height}. */
	int[] area() { return new int[]{8, 104}; }

	/** Lowest stage y kept clear for the loot. */
	int lootBottom() { return 62; }

	/** Extra value mixed into the clock key. */
	int signature(Config.Values c) { return 0; }

	/**
	 * A screen point the rising loot flies to, or null to let it land and walk.
	 */
	float[] slotTarget(int x, int y, int w) { return null; }

	// --------------------------------------------------------------------
	// The timeline
	// --------------------------------------------------------------------

	float loopMs() {
		// This uses the same cached run as render, so nothing is rebuilt while the options stay
		// the same.
		return length(run(opts(Previews.config()), subject()));
	}

	private float length(Run r) {
		// With lastTick 20, a chained loop lasts 1000 + 1000 + 100 + 250 + 500 = 2850 ms, and an
		// unchained one lasts 1000 + 1000 + 200 = 2200 ms, before hold().
		return chained ? BREAK + r.lastTick * MS + 100f + RAISE + PRE + hold(r)
				: BREAK + r.lastTick * MS + REST + hold(r);
	}

	private Run run(Run.Opts o, Subject s) {
		// Options are compared with equals, but the subject is compared by identity. Rebuilding
		// also clears the anchor, so the next render measures the new patch again.
		if (run == null || !o.equals(runOpts) || s != runSubject) {
			run = new Run(s, o);
			runOpts = o;
			runSubject = s;
			anchor = null;
		}
		return run;
	}

	// --------------------------------------------------------------------
	// Draw
	// --------------------------------------------------------------------

	@Override
	public void render(Gfx g, Ctx c, int x, int y, int w, int h) {
		Config.Values cfg = Previews.config();
		Subject sub = subject();
		Run.Opts o = opts(cfg);
		Run run = run(o, sub);
		period = length(run);
		boxX = x;
		boxY = y;
		boxW = w;
		// The key folds in every input that changes the timeline, including the live Tune values,
		// so changing any of them gives a different clock key.
		float time = clock(c, Objects.hash(o, sub.name(), signature(cfg), Tune.delayK(), Tune.arc(), Tune.squash()), period);
		// Negative tau means the first block has not broken yet.
		double tau = (time - BREAK) / MS;

		if (anchor == null) {
			anchor = anchor(run, sub);
		}

		int ox = x + (w - Diorama.W) / 2;
		Diorama.backdrop(g, ox, y);
		// Snap the stage origin to whole pixels so the geometry stays stable.
		float x0 = Math.round(x + w / 2f + anchor[0]), y0 = Math.round(y + anchor[1]);
		stageX = x0; stageY = y0;

		g.push();
		g.translate(x0, y0);
		g.scale(S, S);
		stage(g, time, tau, run, sub);
		g.pop();
		if (blocksOnly) {
			return;	// blocks only: no note, no gauges
		}

		overlay(g, c, x, y, w, h, time, tau, run);
		String off = off(cfg);
		if (off != null) {
			Diorama.note(g, x, y, w, h, off);
		}
	}

	/** Measure the patch bounds and center them on the band. */
	private int[] anchor(Run run, Subject sub) {
		// The bounds start from a fixed minimum box, so a small patch still reserves room for the
		// tool and the loot.
		double minX = -40, maxX = 70, minY = -60, maxY = lootBottom();
		for (int[] c : sub.patch().at) {
			double sx = Diorama.sx(0, c[0], c[2]);
			double sy = (c[0] + c[2]) * 16.0 - c[1] * 40.0;
			minX = Math.min(minX, sx - 32);
			maxX = Math.max(maxX, sx + 32);
			minY = Math.min(minY, sy - 56);
			maxY = Math.max(maxY, sy + 16);
		}
		minY -= 20;	// room for the pickup rise

		double hh = (maxY - minY) * S;
		int[] band = area();
		double top = band[0] + (band[1] - hh) / 2.0;
		// The x offset centers the patch horizontally. The y offset puts minY at the top of the
		// band, with the scaled height centered in it. With band {8, 104} and a scaled height of
		// 80, top = 20.
		return new int[]{(int) Math.round(-(minX + maxX) / 2.0 * S), (int) Math.round(top - minY * S)};
	}

	/**
	 * Parts are drawn in ascending key order, using x + y + z plus a small bias, so cells further
	 * forward paint over those behind. The bias sets the order within one cell: block 0.5, fading
	 * fallen block 0.45, drop 0.4. Adding 50 puts a drop above everything.
	 */
	private record Part(double key, Runnable draw) {}

	/** The previous loop's loot: {tau, alpha 1 -> 0}, or null once it has faded. */
	private double[] tail(float time) {
		if (time >= TAIL) {
			return null;
		}
		// tau of the previous loop, so its loot keeps moving while it fades.
		return new double[]{(time + period - BREAK) / MS, 1f - time / TAIL};
	}

	private void stage(Gfx g, float time, double tau, Run run, Subject sub) {
		Patch p = sub.patch();
		List<Part> parts = new ArrayList<>();
		double[] tail = !chained && !blocksOnly ? tail(time) : null;

		// Shadows sit on the floor, so they are drawn first, under every block and drop.
		for (int i = 0; i < run.n; i++) {
			int[] c = p.at[i];
			// Only cells on the ground layer get a floor shadow.
			if (c[1] == 0) {
				double[] sc = cellPose(run, i, time, tau);
				if (sc[0] > 0.01 && sc[4] <= 0.05) {	// only a block still resting casts a shadow
					Diorama.shadow(g, Diorama.sx(0, c[0], c[2]), Diorama.sy(0, c[0], 0, c[2]), (float) sc[0], 0.9f);
				}
			}
		}

		for (int i = 0; i < run.n; i++) {
			int[] c = p.at[i];
			double[] sc = cellPose(run, i, time, tau);

			if (sc[0] > 0.001) {
				int cell = i;
				parts.add(new Part(c[0] + c[1] + c[2] + 0.5, () ->
					Diorama.box(g, Diorama.sx(0, c[0], c[2]), Diorama.sy(0, c[0], c[1] + sc[4], c[2]),
						sub.lookOf(cell), sc[0], sc[1], sc[2], (int) sc[3])));
			}

			// Fallen blocks fade out where they landed while the replay raises them back.
			if (!chained && !blocksOnly && time >= period - PRE && run.fallStart[i] >= 0
					&& time - (period - PRE) < 200f) {
				int cell = i;
				double y = c[1] - run.fallDrop[i];
				// Alpha falls from 1 to 0 over the first 200 ms of PRE.
				float a = 1f - (time - (period - PRE)) / 200f;
				parts.add(new Part(c[0] + y + c[2] + 0.45, () -> {
					float was = g.alpha;
					g.alpha *= a;
					Diorama.box(g, Diorama.sx(0, c[0], c[2]), Diorama.sy(0, c[0], y, c[2]),
						sub.lookOf(cell), 1, 0, 1, -1);
					g.alpha = was;
				}));
			}
		}

		if (!blocksOnly) {
			// Chained loot fades out just before the replay starts.
			loot(parts, g, run, sub, tau, chained ? Math.max(0f, Math.min(1f, (period - PRE - time) / RAISE)) : 1f);
		}

		if (tail != null) {	// plus the previous loop's loot, fading
			loot(parts, g, run, sub, tail[0], (float) tail[1]);
		}

		// The sort is stable, so parts with equal keys keep the order they were added in.
		parts.sort(Comparator.comparingDouble(Part::key));
		for (Part part : parts) {
			part.draw().run();
		}

		// The held tool and its swing.
		if (!hideTool) {
			// The tool is drawn after every part, so it is always in front.
			sub.tool().draw(g, -99, -71, swing(time));
		}

		if (blocksOnly) {
			return;	// no particles in blocks-only mode
		}

		// Particles are drawn last, over the tool.
		chips(g, run, sub, tau);
	}

	private void loot(List<Part> parts, Gfx g, Run run, Subject sub, double tau, float alpha) {
		if (run.chainMode) {
			for (Run.Ghost gh : run.ghosts) {
				if (gh.visible) {
					addGhost(parts, g, sub, gh, tau, alpha);
				}
			}
		} else {
			for (Run.Pop pop : run.pops) {
				addPop(parts, g, run, sub, pop, tau, alpha);
			}
		}
	}

	/** Per-cell pose: {width, bottom, top, crack stage, lift}. */
	private double[] cellPose(Run run, int i, float time, double tau) {
		double wide = 1, lo = 0, hi = 1;
		double lift = 0;
		int crack = -1;
		boolean returns = run.mined[i] || run.fallStart[i] >= 0;
		// Within the last PRE, broken and fallen blocks rise back into place.
		boolean pre = returns && time >= period - PRE && (!chained || blocksOnly);

		if (pre) {
			int[] c = run.patch.at[i];
			double dist = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
			// Each returning block waits 30 ms per unit of distance from the origin. A cell at (1,
			// 1, 1) starts about 52 ms late.
			double u = (time - (period - PRE) - dist * 30.0) / POP_LEN;	// nearer blocks return first
			if (u < 0) {
				return new double[]{0, 0, 0, -1, 0};
			}
			if (u < 1) {
				lift = 0.5 * (1 - u * u);
			} else if (u < 1.5) {
				// For u from 1 to 1.5 (120 ms of the 240 ms rise), k follows one half sine from 0
				// to 1 and back to 0, so the squash eases in and out.
				double k = Math.sin(Math.PI * (u - 1) * POP_LEN / SQUASH);
				hi = 1 - 0.12 * k;	// landing squash
				wide = 1 + 0.06 * k;
			}
			return new double[]{wide, lo, hi, -1, lift};
		} else if (run.mined[i]) {
			if (i == 0) {
				if (tau >= 0) {
					return new double[]{0, 0, 0, -1, 0};
				}
				if (time >= HIT1) {
					// Crack stages 0 to 9 spread across HIT1 to BREAK. At time 850 the stage is
					// (150 / 300) * 10 = 5.
					crack = (int) (((time - HIT1) / (BREAK - HIT1)) * 10);
				}
			} else if (run.chainMode) {
				// o counts ticks since this block's own delay. The stand animation lasts 12 ticks,
				// and the block is gone after that.
				double o = tau - run.delay[i];
				if (o >= StandKeys.KILL) {
					return new double[]{0, 0, 0, -1, 0};
				}
				if (o >= 0) {
					double[] k = Run.stand(o, Tune.squash());
					wide = k[0];
					// The block shrinks toward its vertical middle, not toward its base.
					lo = 0.5 - 0.5 * k[1];
					hi = 0.5 + 0.5 * k[1];
				}
			} else if (tau >= 0) {	// immediate: every mined block vanishes on the break frame
				return new double[]{0, 0, 0, -1, 0};
			}
		}

		double fall = run.fallStart[i] >= 0 && !(tau < run.fallStart[i]) ? fallY(run, i, tau) : 0;
		return new double[]{wide, lo, hi, crack, lift + fall};
	}

	/** Drop offset of a falling block at tau. */
	private double fallY(Run run, int i, double tau) {
		double[] f = fall(0, run.fallDrop[i], 0, 0, tau - run.fallStart[i]);
		// This is 0 at the fall start and reaches -fallDrop once the block lands.
		return f[1] - run.fallDrop[i];
	}

	/** The resting tool frame. */
	static int rest() {
		return 48;
	}

	/** The tool animation frame at {@code time}. */
	private static int swing(float time) {
		if (time < 450f) {
			return rest();
		}
		if (time < HIT1) {
			return Diorama.RAISE + frame(time - 450f, Diorama.RAISE_FRAMES);
		}
		// Between HIT1 and BREAK the swing cycles frames 0 to 17 at 60 fps. At time 850 that is
		// (150 * 60 / 1000) % 18 = frame 9. The small epsilon keeps exact frame boundaries from
		// truncating one frame low.
		return time >= BREAK ? Diorama.FOLLOW + frame(time - BREAK, Diorama.FOLLOW_FRAMES) : Diorama.SWING + (int) (((time - HIT1) * 60f) / BREAK + 1e-2f) % Diorama.SWING_FRAMES;
	}

	/** The 60 fps frame at {@code ms}, capped at {@code count - 1}. */
	static int frame(float ms, int count) {
		// Converts milliseconds to 60 fps frames. For example, 250 ms is frame 15.
		return Math.max(0, Math.min(count - 1, (int) (ms * 60f / BREAK)));
	}

	/** The hover bob of a landed item at tick {@code t}. */
	static double bob(double t) {
		// The bob ranges from 0 to 0.2 and repeats every 20π ticks, about 63 ticks.
		return 0.1 - 0.1 * Math.cos(t / 10.0);
	}

	/**
	 * Gravity, drag and floor clamp per tick: {x, y, ticks since landing or -1 in the air}
	 * at a possibly fractional tick.
	 */
	static double[] fall(double x, double y, double vx, double vy, double t) {
		double px = x, py = y, landed = -1;
		// Runs floor(t) + 1 steps and keeps the position before the last one, so the fractional
		// part interpolates between tick floor(t) and the next. At t = 0 this returns the start
		// point unchanged.
		for (int i = 0; i <= (int) t; i++) {
			px = x;
			py = y;
			if (landed < 0) {
				vy -= 0.04;
				x += vx;
				y += vy;
				vx *= 0.98;
				vy *= 0.98;
				if (y <= 0) {
					y = 0;
					landed = i + 1;
				}
			}
		}
		double a = t - (int) t;
		return new double[]{px + (x - px) * a, py + (y - py) * a,
			landed < 0 || t < landed ? -1 : t - landed};
	}

	/** A stable per-cell spin phase. */
	static double phase(int cell) {
		// Spreads the start angles of neighboring cells apart so their drops do not spin in step.
		return cell * 2.399963 + 0.7;
	}

	private void addGhost(List<Part> parts, Gfx g, Subject sub, Run.Ghost gh, double tau, float alpha) {
		double o = tau - gh.born - 10;	// hidden for 10 ticks after it is born
		if (o < 0) {
			return;
		}

		double wide = 1, tall = 1, spin;
		double[] at;
		boolean anchored = false;
		float[] target = null;
		if (o < 12) {
			double l = (12 - o) / 12;
			int k = (int) o;
			double bump = Arc.bump(gh.amp, k) + (Arc.bump(gh.amp, k + 1) - Arc.bump(gh.amp, k)) * (o - k);
			at = new double[]{gh.spot[0] + (gh.start[0] - gh.spot[0]) * l, gh.spot[1] + (gh.start[1] - gh.spot[1]) * l + bump,
				gh.spot[2] + (gh.start[2] - gh.spot[2]) * l};
			// Scale grows to 1.2 in the first tick, then settles back to 1 by tick 12. Spin turns
			// to π over the same span.
			double s = o < 1 ? Arc.GROW_SCALE * o : Arc.GROW_SCALE + (1f - Arc.GROW_SCALE) * (o - 1) / 11;
			tall = wide = s;
			spin = o < 1 ? Arc.SPIN_GROW * o : Arc.SPIN_GROW + (Arc.SPIN_END - Arc.SPIN_GROW) * (o - 1) / 11;
		} else if (o < 14) {
			at = new double[]{gh.spot[0], gh.spot[1], gh.spot[2]};
			wide = Arc.SQUASH_XZ;
			tall = Arc.SQUASH_Y;
			spin = Arc.SPIN_END;
			anchored = true;
		} else {
			double t = o - 14;
			float[] slot = gh.own ? slotTarget((int) boxX, (int) boxY, (int) boxW) : null;
			if (gh.own && slot != null) {
				// Flies into the slot point over 5 ticks.
				if (t >= 5) {
					return;
				}
				double u = t / 5;
				// Smoothstep easing, so the motion starts and ends at rest.
				u = u * u * (3 - 2 * u);
				at = new double[]{gh.spot[0], gh.spot[1], gh.spot[2]};
				target = new float[]{(float) u, slot[0], slot[1]};
				spin = 0;
			} else if (gh.own) {
				// The pickup lasts 3.5 ticks. The drop rises 0.9 and shrinks to 0.7 over the first
				// 3 ticks.
				if (t >= 3.5) {
					return;
				}
				double u = Math.min(1, t / 3);
				at = new double[]{Run.FEET[0], 0.1875 + 0.9 * u * u, Run.FEET[2]};
				tall = wide = 1 - 0.3 * u;
				spin = 0;
			} else {
				// Left on the ground: a small hop, then it bobs and spins.
				double[] f = fall(0, 0, 0, Arc.HOP, t);
				at = new double[]{gh.spot[0], gh.spot[1] + f[1] + (f[2] < 0 ? 0 : bob(f[2])),
					gh.spot[2]};
				spin = t / 20 + phase(gh.cell);
			}
		}
		double[] fin = at;
		double w2 = wide, t2 = tall, sp = spin;
		boolean an = anchored;
		float[] tg = target;
		parts.add(new Part(fin[0] + fin[1] + fin[2] + 0.4 + (tg != null ? 50 : 0),
			() -> drop(g, sub, fin, w2, t2, sp, alpha, an, gh.cube, tg)));
	}

	private void addPop(List<Part> parts, Gfx g, Run run, Subject sub, Run.Pop pop, double tau, float alpha) {
		if (tau < 0) {
			return;
		}
		if (run.toFeet()) {
			// The drop eases over 5 ticks to the slot point, or to the feet when there is none.
			if (tau >= 5) {
				return;
			}
			double u = tau / 5;
			u = u * u * (3 - 2 * u);
			// The 0.1875 raise keeps the sprite center above the floor. drop() subtracts it again
			// to get the shadow height.
			double[] from = {pop.start[0], pop.start[1] + 0.1875, pop.start[2]};
			float[] slot = slotTarget((int) boxX, (int) boxY, (int) boxW);
			float[] target = slot == null ? null : new float[]{(float) u, slot[0], slot[1]};
			if (slot == null) {
				for (int k = 0; k < 3; k++) {
					from[k] += (Run.FEET[k] + (k == 1 ? 0.1875 : 0) - from[k]) * u;
				}
			}
			parts.add(new Part(from[0] + from[1] + from[2] + 50.4,	// drawn over the blocks
				() -> drop(g, sub, from, 1, 1, phase(pop.cell), alpha, false, sub.item() == null, target)));
			return;
		}
		double[] at = run.pop(pop, tau);
		double[] fin = {at[0], at[1] + 0.1875, at[2]};
		double sp = tau / 20 + phase(pop.cell);
		parts.add(new Part(fin[0] + fin[1] + fin[2] + 0.4,
			() -> drop(g, sub, fin, 1, 1, sp, alpha, false, sub.item() == null, null)));
	}

	/**
	 * One drop at {@code at}: a small cube for block items, the spinning sprite
	 * otherwise. A {@code target} {progress, x, y} moves it toward a screen point.
	 */
	private void drop(Gfx g, Subject sub, double[] at, double wide, double tall, double spin,
			double alpha, boolean anchored, boolean cube, float[] target) {
		float sx = Diorama.sx(0, at[0], at[2]);
		float floorY = Diorama.sy(0, at[0], 0, at[2]);
		float cy = Diorama.sy(0, at[0], at[1], at[2]);

		float a = g.alpha;
		g.alpha *= (float) alpha;

		double height = Math.max(0, at[1] - 0.1875);
		if (target != null) {
			// Converts the screen target into stage units by undoing the stage translate and
			// scale. With stageX 100 and a target at x 140, tx = (140 - 100) / 0.5 = 80.
			float tx = (target[1] - stageX) / S, ty = (target[2] - stageY) / S;
			sx += (tx - sx) * target[0];
			cy += (ty - cy) * target[0];
			height = 1;
		}
		if (cube) {
			double edge = 0.25 * wide;
			double bottom = at[1] - 0.125 * wide;
			if (target == null) {
				Diorama.groundShadow(g, sx, floorY, 1.1f, height);
			}
			// The cube is moved by the same vertical shift the target applied to cy.
			float bx = sx, by = target == null ? floorY : floorY + (cy - Diorama.sy(0, at[0], at[1], at[2]));
			Diorama.box(g, bx, by, sub.cube(), edge, bottom, bottom + 0.25 * tall, -1);
		} else {
			// This gives foreshortening from the spin: full width at spin π/4, edge-on at 3π/4.
			// The 0.4 floor keeps the sprite from vanishing.
			double face = Math.abs(Math.cos(Math.PI / 4 - spin));
			if (target == null) {
				Diorama.groundShadow(g, sx, floorY, (float) (1.3 * (0.6 + 0.4 * Math.max(0.4, face))), height);
			}
			double wd = Math.max(0.4, face) * wide;
			// When the cosine is negative the back faces the viewer, and the sprite is mirrored.
			boolean back = Math.cos(Math.PI / 4 - spin) < 0;
			if (anchored) {
				cy += 16 * (1 - tall);	// keep the squashed sprite on the floor
			}
			// Bigger stacks draw extra copies; a drop flying to its slot is a single sprite.
			int copies = sub.count() <= 1 ? 1 : sub.count() <= 16 ? 2 : 3;
			if (target != null) {
				copies = 1;
			}

			// The extra factor of 2 cancels the stage scale S, so the 16px sprite is drawn at its
			// native size.
			g.pushTranslate(sx, cy);
			g.scale(2, 2);
			for (int i = copies - 2; i >= 0; i--) {
				g.pushTranslate(COPIES[i][0] / 2f * (float) wd, COPIES[i][1] / 2f * (float) tall);
				sprite(g, sub.item(), wd, tall, back, 0xFFB4ACB4);	// darker back copies
				g.pop();
			}
			sprite(g, sub.item(), wd, tall, back, -1);
			g.pop();
		}
		g.alpha = a;
	}

	/**
	 * Draws the 16px item sprite centered on the origin, mirrored when seen from behind.
	 */
	private static void sprite(Gfx g, Identifier item, double wd, double tall, boolean back, int tint) {
		g.push();
		g.scale((float) wd, (float) tall);
		if (back) {
			g.blit(item, 8, -8, 16, 0, -16, 16, -16, 16, 16, 16, tint);
		} else {
			g.blit(item, -8, -8, 0, 0, 16, 16, 16, 16, tint);
		}
		g.pop();
	}

	/** Break particles: a burst for the first block and immediate breaks, crumbs toward an open face for chained ones. */
	private void chips(Gfx g, Run run, Subject sub, double tau) {
		for (int i : run.order) {
			int[] c = run.patch.at[i];
			Diorama.Look look = sub.lookOf(i);
			boolean crumbs = i != 0 && run.chainMode;
			// Crumbs start 11 ticks after the block's delay. Bursts for the first block or for
			// immediate breaks start at the break itself.
			double at = crumbs ? run.delay[i] + 10 + 1 : 0;
			double age = tau - at;
			// Each burst lives for 16 ticks.
			if (age < 0 || age > 16) {
				continue;
			}
			// Each cell's random source is reseeded from its index on every frame, so its
			// particles take the same paths frame after frame instead of flickering.
			Random r = new Random(31L * i + 7L);
			int count = crumbs ? 12 : 10;
			double[] off = crumbs ? offset(run, i, (int) at) : new double[]{0, 0, 0};
			for (int k = 0; k < count; k++) {
				double x = c[0] + off[0] * 0.6 + (r.nextDouble() - 0.5) * (crumbs ? 0.4 : 0.8);
				double y = c[1] + 0.5 + off[1] * 0.6 + (r.nextDouble() - 0.5) * (crumbs ? 0.4 : 0.8);
				double z = c[2] + off[2] * 0.6 + (r.nextDouble() - 0.5) * (crumbs ? 0.4 : 0.8);
				double[] v = crumbs ? new double[]{0, 0, 0}
					: new double[]{(x - c[0]) * 0.3, (y - c[1] - 0.5) * 0.3 + 0.04, (z - c[2]) * 0.3};
				if (crumbs) {
					for (int a = 0; a < 3; a++) {
						v[a] = (r.nextDouble() - 0.5) * 0.12;
					}
				}
				// The height is clamped so chips never start below the floor.
				Diorama.chip(g, r, 0, 0, look.left(), (float) age, x, Math.max(y, 0.05), z, v, 1, 14);
			}
		}
	}

	/** A hollow face-center for rolling debris, or {0,0,0}. */
	private double[] offset(Run run, int i, int tick) {
		int[] c = run.patch.at[i];
		// The face toward the player is tried first, then the fixed order.
		String face = StandKeys.face(Run.FEET[0], 1.12, Run.FEET[2]);
		List<String> tries = new ArrayList<>();
		tries.add(face);
		for (String s : StandKeys.ORDER) {
			tries.add(s);
		}
		for (String s : tries) {
			int[] o = StandKeys.offset(s);
			if (run.hollow(c[0] + o[0], c[1] + o[1], c[2] + o[2], tick)) {
				return new double[]{o[0], o[1], o[2]};
			}
		}
		return new double[]{0, 0, 0}; // enclosed: the crumbs stay centered
	}
}
