/*
 * Runs timed vein-mining chains on the server, one per start call and at most three per player,
 * all kept in a shared static list that tickAll advances once per tick. Each chain spreads its
 * scanned blocks into delay buckets by distance from the origin, spawns displays one tick before a
 * block is due, breaks it through Vein.breakOne, and turns the drops and orbs into flying ghosts
 * that land after 24 ticks. A halt stops further breaking but lets running animations finish. end
 * lands everything still in flight, pays the pooled experience, removes displays and notifies
 * AFTER_VEIN listeners, and runs at most once per chain.
 */
package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.api.VeinminerEvents;
import io.github.evmefen.veinminer.core.Arc;
import io.github.evmefen.veinminer.core.Delays;
import io.github.evmefen.veinminer.core.StandKeys;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class Chain {

/**
 * Block tag of cells a display may sit in or a ghost may land in; hollow() also needs the cell
 * loaded and inside build height.
 */
private static final TagKey<Block> HOLLOW =
TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("veinminer", "hollow"));

/**
 * start refuses a fourth concurrent chain for the same player by returning null.
 */
public static final int MAX_PER_PLAYER = 3;
private static final List<Chain> ACTIVE = new ArrayList<>();
/**
 * Mirrors ACTIVE.size() after each change; being volatile, other threads read the latest size
 * without touching the list.
 */
private static volatile int count;

// Set while a chain breaks a block itself, so its own break events can be told apart.
private static boolean quiet;

public static boolean quiet() { return quiet; }

public static int count() { return count; }

/**
 * Counts by identity, so a player object that was replaced does not count against the new one.
 */
public static int countFor(ServerPlayer p) {
int n = 0;
for (Chain c : ACTIVE) if (c.player == p) n++;
return n;
}

/**
 * Returns a copy, so callers can iterate while chains are added or removed.
 */
public static List<Chain> active() { return List.copyOf(ACTIVE); }

/**
 * With a mark of Integer.MAX_VALUE no entity id can exceed it, so no drops around the origin are
 * gathered.
 */
public static Chain start(ServerLevel level, ServerPlayer player, BlockPos origin,
String group, ItemStack tool) {
return start(level, player, origin, group, tool, Integer.MAX_VALUE);
}

/**
 * The mark is an entity id taken before the origin broke; loot only picks up entities with a
 * larger id.
 */
public static Chain start(ServerLevel level, ServerPlayer player, BlockPos origin,
String group, ItemStack tool, int mark) {
Config.Values cfg = Config.get();
if (countFor(player) >= MAX_PER_PLAYER) return null;
// The block limit passed to the scan is one below the Lag-adjusted group cap, e.g. a cap of 64
// scans at most 63 cells.
List<BlockPos> cells = Vein.scan(level, player.position(), origin, group,
Lag.maxBlocks(GroupData.cap(group, cfg.maxBlocks())) - 1,
cfg.visitCap(), cfg.diagonal());
if (cells.isEmpty()) return null;
// Drops go to the player's feet only when the config's drops value is exactly 1.
Chain c = new Chain(level, player, tool, group, origin, cells, cfg.drops() == 1);
ACTIVE.add(c);
count = ACTIVE.size();
// Origin loot is gathered at age 0 and prepDue spawns displays for the delay-1 bucket, before the
// first tick runs.
c.loot(origin, mark);
c.prepDue();
return c;
}

/**
 * Ring buffer of tickAll durations in nanoseconds; seq & 255 wraps the index, so the last 256
 * ticks are kept.
 */
public static final long[] NANOS = new long[256];
public static int seq;

private static final int SOUND_LAG = 1;

public static void tickAll() {
if (ACTIVE.isEmpty()) return;
long t0 = System.nanoTime();
tickChains();
NANOS[(seq++) & 255] = System.nanoTime() - t0;
}

/**
 * Indexing by position instead of an iterator lets chains added during a tick (by an AFTER_VEIN
 * listener) be ticked in the same pass.
 */
private static void tickChains() {
int i = 0;
while (i < ACTIVE.size()) {
Chain c = ACTIVE.get(i);
// A failing chain is still ended, so its ghosts land and its experience is paid instead of being
// lost.
try { c.tick(); } catch (RuntimeException e) {
Veinminer.LOG.error("Veinminer: chain failed, landing its loot", e);
c.end(false);
}
// Only advance the index when nothing was removed, or the next chain would be skipped.
if (c.finished) { ACTIVE.remove(i); count = ACTIVE.size(); }
else i++;
}
}

public static void flushFor(ServerPlayer player) {
// Iterates a copy because end calls listeners that may start new chains and modify ACTIVE.
for (Chain c : List.copyOf(ACTIVE))
if (c.player == player) c.end(false);
ACTIVE.removeIf(c -> c.finished);
count = ACTIVE.size();
}

public static void flushAll() {
// As in flushFor, a chain an AFTER_VEIN listener starts during end stays.
for (Chain c : List.copyOf(ACTIVE)) c.end(false);
ACTIVE.removeIf(c -> c.finished);
count = ACTIVE.size();
}

/**
 * Marks chains finished without calling end, so no loot lands, no experience is paid and no
 * listeners run.
 */
public static void reset() {
for (Chain c : ACTIVE) c.finished = true;
ACTIVE.clear();
count = 0;
quiet = false;
Fx.clear();
}

public static final class Node {

public final BlockPos pos;
public final int delay;

/**
 * Set in prep or, if no display was made, in turn; ring uses it for particles and the break sound.
 */
private BlockState state;
private Display stand;
/**
 * Offset of the neighbouring cell the display sits in; "0" is the block's own cell.
 */
private int[] offset = StandKeys.offset("0");
/**
 * Age at which the block was broken; -1 means not broken yet.
 */
private int turned = -1;

/**
 * Last packed brightness sent to the display; -1 forces the first update.
 */
private int light = -1;

private Node(BlockPos pos, int delay) {
this.pos = pos;
this.delay = delay;
}

public Display stand() { return stand; }
public int[] standOffset() { return offset; }
public int turned() { return turned; }
}

/**
 * One drop in flight: its stack (empty for an experience-only ghost), the experience it carries,
 * where it started and where it lands, and the tick it was created.
 */
private static final class Ghost {
ItemStack stack;

int xp;

boolean cube;

boolean own;

boolean visible;
Vec3 spot, start;
Display.ItemDisplay display;
int born;
double amp;
}

private final ServerLevel level;
private final ServerPlayer player;
private final ItemStack tool;
private final String group;
private final BlockPos origin;
private final List<Node> nodes = new ArrayList<>();
private final List<List<Node>> byDelay = new ArrayList<>();
private final List<Node> standing = new ArrayList<>();
private final List<Ghost> ghosts = new ArrayList<>();
/**
 * Packed positions still pending; claimed() reports them as owned so other code leaves them alone.
 */
private final LongOpenHashSet remaining = new LongOpenHashSet();
private final Delays.Plan plan;
private final String face;
private final boolean own;
private Vec3 landing;
/**
 * visTurn counts visible ghosts made this tick; shown counts them over the whole chain; ring
 * numbers the ticks that played a break sound.
 */
private int xpPool, age, ring, spread, shown, visTurn, maxVisTurn, mined;
private Vein.Result stop;
private boolean stopped, finished;

private final Brightness originLight;

private Chain(ServerLevel level, ServerPlayer player, ItemStack tool,
String group, BlockPos origin, List<BlockPos> cells, boolean own) {
this.level = level;
this.player = player;
this.tool = tool;
this.group = group;
this.origin = origin;
this.own = own;

// Straight-line distance from the origin, e.g. a cell at (3,4,0) from it gets 5.0, which
// Delays.plan turns into a tick delay.
double[] dist = new double[cells.size()];
for (int i = 0; i < dist.length; i++) {
BlockPos p = cells.get(i);
dist[i] = Math.sqrt(p.distSqr(origin));
}
plan = Delays.plan(dist, Tune.delayK());
// Buckets 0 to 41; a plan delay outside that range makes byDelay.get throw.
for (int i = 0; i <= 41; i++) byDelay.add(new ArrayList<>());
for (int i = 0; i < dist.length; i++) {
Node n = new Node(cells.get(i), plan.delays()[i]);
nodes.add(n);
byDelay.get(n.delay).add(n);
remaining.add(n.pos.asLong());
}
Vec3 center = Vec3.atCenterOf(origin);
Vec3 eyes = player.getEyePosition();
// Face from the block centre toward the player's eyes; prep prefers putting displays on this side.
face = StandKeys.face(eyes.x - center.x, eyes.y - center.y, eyes.z - center.z);
landing = landingSpot(center, eyes);

// Captured once so later lighting never drops far below what the origin had when the chain
// started.
originLight = Fx.lightAround(level, origin);
}

/**
 * Only chains in the same level count; a position stops being claimed once turn handles it or
 * release clears the set.
 */
public static boolean claimed(ServerLevel level, BlockPos pos) {
if (ACTIVE.isEmpty()) return false;
long key = pos.asLong();
for (Chain c : ACTIVE)
if (c.level == level && c.remaining.contains(key)) return true;
return false;
}

public List<Node> nodes() { return nodes; }

public Delays.Plan plan() { return plan; }

public Vec3 landing() { return landing; }

public String face() { return face; }

public int age() { return age; }

public int mined() { return mined; }

public int shown() { return shown; }

public int maxVisiblePerTurn() { return maxVisTurn; }
public boolean finished() { return finished; }
public boolean stopped() { return stopped; }

/**
 * Order per tick: validity checks, display keyframes, ghost flight, breaking the due bucket,
 * preparing the next bucket, ring effects, landing ghosts, then the end check.
 */
private void tick() {
age++;
visTurn = 0;

// A player who left, died or changed level ends the chain without a feedback message.
if (player.isRemoved() || !player.isAlive() || player.hasDisconnected()
|| player.level() != level) {
end(false);
return;
}

// The tool is compared by reference, so any swap of the main-hand stack halts the chain.
if (!stopped && (player.getMainHandItem() != tool || Vein.gone(tool)))
halt(Vein.Result.TOOL_CHANGED);

// Displays die StandKeys.KILL ticks after their block broke; each keyframe fires once, on the tick
// equal to its offset.
for (int i = 0; i < standing.size(); ) {
Node n = standing.get(i);
int elapsed = age - n.turned;
if (elapsed >= StandKeys.KILL) {
Fx.kill(n.stand);
n.stand = null;
standing.remove(i);
continue;
}
// The light is resent only when the packed value changes.
Brightness light = lightFor(n);
if (light.pack() != n.light) { n.light = light.pack(); Fx.setLight(n.stand, light); }
for (StandKeys.Key k : StandKeys.KEYS)
if (k.tick() == elapsed) Fx.key(n.stand, n.offset, k, Tune.squash());
i++;
}

for (Ghost g : ghosts) if (g.display != null) fly(g, age - g.born);

// After a halt no further buckets are broken, but animations already running continue.
if (!stopped && age <= Delays.MAX)
for (Node n : byDelay.get(age)) {
turn(n);
if (stopped) break;
}

if (!stopped) prepDue();

ring();

// Ghosts land 24 ticks after creation, whether or not they were visible.
for (int i = 0; i < ghosts.size(); ) {
Ghost g = ghosts.get(i);
if (age - g.born >= 24) { land(g); ghosts.remove(i); }
else i++;
}
maxVisTurn = Math.max(maxVisTurn, visTurn);

// Ends with a message either at the plan's end tick or when a halted chain has nothing left to
// animate.
if (age >= plan.end() || (stopped && standing.isEmpty() && ghosts.isEmpty())) end(true);
}

// Spawns the stand-ins for the blocks due on the next tick.
private void prepDue() {
// Nothing is due past Delays.MAX, and byDelay has no bucket for it.
if (age + 1 > Delays.MAX) return;
for (Node n : byDelay.get(age + 1))
if (n.stand == null && n.turned < 0 && remaining.contains(n.pos.asLong())) prep(n);
}

/**
 * Each channel takes the larger of the light at the spot and the origin light, so ghosts do not
 * darken in shadow.
 */
private Brightness ghostLight(Vec3 spot) {
BlockPos cell = BlockPos.containing(spot);
Brightness at = new Brightness(level.getBrightness(LightLayer.BLOCK, cell),
level.getBrightness(LightLayer.SKY, cell));
return new Brightness(Math.max(at.block(), originLight.block()),
Math.max(at.sky(), originLight.sky()));
}

/**
 * Each channel keeps at least one below the origin light, e.g. origin block light 12 and local 3
 * give 11.
 */
private Brightness lightFor(Node n) {
Brightness around = Fx.lightAround(level, n.pos);
return new Brightness(Math.max(around.block(), originLight.block() - 1),
Math.max(around.sky(), originLight.sky() - 1));
}

/**
 * Skips unloaded cells and blocks no longer in the group, leaving no display and no state.
 */
private void prep(Node n) {
if (!Vein.loaded(level, n.pos)) return;
BlockState st = level.getBlockState(n.pos);
if (!group.equals(Groups.of(st.getBlock()))) return;
n.state = st;

// Picks the facing cell if hollow, else the first hollow cell in StandKeys.ORDER, else the block's
// own cell.
String cell = "0";
int[] f = StandKeys.offset(face);
if (!hollow(n.pos.getX() + f[0], n.pos.getY() + f[1], n.pos.getZ() + f[2])) {
for (String c : StandKeys.ORDER) {
int[] o = StandKeys.offset(c);
if (hollow(n.pos.getX() + o[0], n.pos.getY() + o[1], n.pos.getZ() + o[2])) {
cell = c;
break;
}
}
} else cell = face;
n.offset = StandKeys.offset(cell);
Brightness light = lightFor(n);
n.stand = Fx.stand(this, level, st, n.pos, n.offset, light);
n.light = light.pack();
}

/**
 * Entities created after this call get larger ids, which is what loot filters on.
 */
public static int mark(ServerLevel level) { return level.getNextEntityId(); }

/**
 * Unloaded chunks and positions outside build height count as not hollow, and the chunk check
 * keeps getBlockState from being reached for them.
 */
private boolean hollow(int x, int y, int z) {
BlockPos p = new BlockPos(x, y, z);
return !level.isOutsideBuildHeight(p) && level.hasChunkAt(p) && level.getBlockState(p).is(HOLLOW);
}

private void dropStand(Node n) {
if (n.stand != null) {
Fx.kill(n.stand);
n.stand = null;
}
}

/**
 * The position leaves remaining first, so claimed() no longer reports it while the block breaks.
 */
private void turn(Node n) {
remaining.remove(n.pos.asLong());
// A block that unloaded or changed group is skipped silently, without halting.
if (!Vein.loaded(level, n.pos)
|| !group.equals(Groups.of(level.getBlockState(n.pos).getBlock()))) {
dropStand(n);
return;
}
if (n.stand == null) prep(n);
if (n.state == null) n.state = level.getBlockState(n.pos);

int mark = mark(level);
quiet = true;
Vein.Result r;
// quiet is cleared in finally, so an exception from breakOne cannot leave it set.
try { r = Vein.breakOne(player, tool, n.pos, group); } finally { quiet = false; }
if (r == Vein.Result.BROKEN) {
mined++;
n.turned = age;
if (n.stand != null) standing.add(n);
loot(n.pos, mark);
} else {
dropStand(n);
// SKIPPED only drops this block; any other failure halts the chain, and fall lets a gravity block
// above settle.
if (r != Vein.Result.SKIPPED) halt(r);
fall(n.pos);
}
}

/**
 * Displays of blocks already broken are kept so their animation finishes.
 */
private void halt(Vein.Result why) {
stopped = true;
stop = why;
release();
for (Node n : nodes)
if (n.turned < 0) dropStand(n);

}

/**
 * Clears every claim and schedules gravity checks for the unbroken positions, so sand or gravel
 * held in place can fall.
 */
private void release() {
if (remaining.isEmpty()) return;
List<BlockPos> left = new ArrayList<>();
for (Node n : nodes)
if (n.turned < 0 && remaining.contains(n.pos.asLong())) left.add(n.pos);
remaining.clear();
for (BlockPos p : left) fall(p);
}

/**
 * A two-tick scheduled tick makes a FallingBlock re-check its support.
 */
private void fall(BlockPos pos) {
if (!Vein.loaded(level, pos)) return;
BlockState st = level.getBlockState(pos);
if (st.getBlock() instanceof FallingBlock)
level.scheduleTick(pos, st.getBlock(), 2);
}

// Collects the drops and orbs spawned after the given entity id around the broken block.
private void loot(BlockPos pos, int mark) {
// Searches a 3x3x3 box around the broken block.
AABB box = new AABB(pos).inflate(1.0);
List<ItemEntity> items = new ArrayList<>(
level.getEntitiesOfClass(ItemEntity.class, box,
e -> e.getId() > mark && !e.isRemoved()));
// Sorted by id so ghosts follow spawn order.
items.sort(Comparator.comparingInt(e -> e.getId()));
List<ExperienceOrb> orbs = level.getEntitiesOfClass(ExperienceOrb.class, box,
e -> e.getId() > mark && !e.isRemoved());
// All orb experience is discarded and attached to the first item's ghost; with no items it gets a
// ghost of its own.
int xp = 0;
for (ExperienceOrb o : orbs) {
xp += o.getValue();
o.discard();
}
for (ItemEntity e : items) {
ghost(e.getItem().copy(), e.position(), xp);
xp = 0;
e.discard();
}
if (xp > 0) ghost(ItemStack.EMPTY, Vec3.atCenterOf(pos), xp);
}

private void ghost(ItemStack stack, Vec3 start, int xp) {
// Hidden ghosts still carry their stack and experience to land; they only skip the display and the
// visibility counters.
boolean hide = stack.isEmpty() || visTurn >= Arc.MAX_VISIBLE_PER_TURN || shown >= Arc.MAX_VISIBLE_PER_CHAIN;
if (!hide) { visTurn++; shown++; }
Ghost g = new Ghost();
g.stack = stack;
g.xp = xp;
g.cube = !stack.isEmpty() && isCube(stack);
g.own = own;
g.visible = !hide;
g.start = start;
g.born = age;
g.amp = (own ? Arc.BUMP_LO : Arc.BUMP_HI) * Tune.arc();
g.spot = spotFor(start, hide, g.cube);
if (!hide)
g.display = Fx.ghost(this, level, stack.copy(), g.spot, start.subtract(g.spot),
ghostLight(g.spot));
ghosts.add(g);
}

private static boolean isCube(ItemStack stack) {
return stack.getItem() instanceof BlockItem b
&& b.getBlock().defaultBlockState().isSolidRender();
}

private static double yaw(double dx, double dz) { return Math.atan2(dz, dx) - Math.PI / 2; }

/**
 * Returns the resting spot: near the player's feet when drops are the player's own, otherwise
 * around the landing spot, raised by Arc.rest.
 */
private Vec3 spotFor(Vec3 start, boolean hide, boolean cube) {
Vec3 feet = player.position();
Vec3 base;
// The yaw shift makes the spot OWN_DISTANCE from the feet toward the drop: a drop due +x of the
// feet gives yaw -π/2, so x grows by OWN_DISTANCE and z is unchanged.
if (own) {
double y = yaw(start.x - feet.x, start.z - feet.z);
base = new Vec3(feet.x - Math.sin(y) * Arc.OWN_DISTANCE, feet.y, feet.z + Math.cos(y) * Arc.OWN_DISTANCE);
} else {
// Pre-increment means the first visible ghost uses SPREAD[1] when SPREAD has several entries;
// hidden ghosts reuse the current entry.
if (!hide && ++spread >= Arc.SPREAD.length) spread = 0;
double y = yaw(feet.x - landing.x, feet.z - landing.z);
double left = Arc.SPREAD[spread][0], fwd = Arc.SPREAD[spread][1];
Vec3 c = new Vec3(landing.x + Math.cos(y) * left - Math.sin(y) * fwd, landing.y,
landing.z + Math.sin(y) * left + Math.cos(y) * fwd);
// The offset spot is used only if the cell HOLLOW_PROBE above it is hollow; otherwise the ghost
// falls back to the landing spot.
base = hollowAt(c.x, c.y + Arc.HOLLOW_PROBE, c.z) ? c : landing;
}
return base.add(0, Arc.rest(cube), 0);
}

private boolean hollowAt(double x, double y, double z) {
return hollow(Mth.floor(x), Mth.floor(y), Mth.floor(z));
}

/**
 * Steps LAND_DISTANCE from the block centre toward the eyes, then walks down by FLOOR_STEP while
 * air lies FLOOR_PROBE below, at most FLOOR_STEPS times.
 */
private Vec3 landingSpot(Vec3 center, Vec3 eyes) {
Vec3 d = eyes.subtract(center);
if (d.lengthSqr() < 1.0E-8) return center;
Vec3 p = center.add(d.normalize().scale(Arc.LAND_DISTANCE));
if (!hollowAt(p.x, p.y, p.z)) return center;
double y = p.y;
for (int i = 0; i < Arc.FLOOR_STEPS && airAt(p.x, y - Arc.FLOOR_PROBE, p.z); i++) y -= Arc.FLOOR_STEP;
// When the cell below is not hollow, y snaps down to the block boundary so the spot rests on the
// floor.
if (!hollowAt(p.x, y - Arc.FLOOR_PROBE, p.z)) y = Math.floor(y);
return new Vec3(p.x, y, p.z);
}

private boolean airAt(double x, double y, double z) {
BlockPos p = BlockPos.containing(x, y, z);
return !level.isOutsideBuildHeight(p) && level.hasChunkAt(p) && level.getBlockState(p).isAir();
}

/**
 * Flight runs for phases 0 to FLIGHT after a LAUNCH-tick wait; outside that the display is left
 * untouched.
 */
private void fly(Ghost g, int elapsed) {
int phase = elapsed - Arc.LAUNCH;
if (phase < 0 || phase > Arc.FLIGHT) return;
Display.ItemDisplay d = g.display;

// Phase 0 shows the item offset back toward where it dropped, scaled by growWeight, while the
// entity itself snaps to the spot.
if (phase == 0) {
double w = Arc.growWeight();
Vec3 from = g.start.subtract(g.spot);
Fx.pose(d, from.x * w, from.y * w, from.z * w, new Quaternionf().rotationY(Arc.SPIN_GROW),
Arc.GROW_SCALE, Arc.GROW_SCALE, Arc.GROW_SCALE, 1);
d.snapTo(g.spot.x, g.spot.y + Arc.bump(g.amp, 1), g.spot.z);
} else if (phase < Arc.FLIGHT) {
if (phase == 1)
Fx.pose(d, 0, 0, 0, new Quaternionf().rotationY(Arc.SPIN_END), 1, 1, 1, 11);
d.snapTo(g.spot.x, g.spot.y + Arc.bump(g.amp, phase + 1), g.spot.z);
} else {
Fx.pose(d, 0, Arc.squashTranslationY(g.cube), 0,
new Quaternionf().rotationY(Arc.SPIN_END),
Arc.SQUASH_XZ, Arc.SQUASH_Y, Arc.SQUASH_XZ, 1);
}
}

/**
 * Landing spawns the real item entity; the display is removed first.
 */
private void land(Ghost g) {
if (g.display != null) {
Fx.kill(g.display);
g.display = null;
}
// Rest height is taken off to reach ground level, and an unloaded target chunk sends the item to
// the player instead.
Vec3 at = g.own ? player.position() : g.spot.subtract(0, Arc.rest(g.cube), 0);
if (!level.hasChunkAt(BlockPos.containing(at))) at = player.position();
if (!g.stack.isEmpty()) {
ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, g.stack, 0, g.own ? 0 : Arc.HOP, 0);
item.setPickUpDelay(g.own ? 0 : Arc.PICKUP_DELAY);
level.addFreshEntity(item);
}
// Experience is pooled and paid once, in end, rather than per ghost.
xpPool += g.xp;
}

private void payXp() {
if (xpPool <= 0) return;
Vec3 at = own ? player.position() : landing;
if (!level.hasChunkAt(BlockPos.containing(at))) at = player.position();
ExperienceOrb.award(level, at, xpPool);
xpPool = 0;
}

/**
 * Effects fire 11 ticks after a block broke, and one sound pair plays per tick for the first such
 * block only.
 */
private void ring() {
Node first = null;
for (Node n : standing) {
if (age - n.turned != 11) continue;
Vec3 c = Vec3.atCenterOf(n.pos).add(n.offset[0] * 0.6, n.offset[1] * 0.6, n.offset[2] * 0.6);
level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, n.state), c.x, c.y, c.z,
12, 0.2, 0.2, 0.2, 0.0);
level.sendParticles(ParticleTypes.SMALL_GUST, c.x, c.y, c.z, 1, 0.15, 0.15, 0.15, 0.0);
if (first == null) first = n;
}
if (first == null) return;
Vec3 c = Vec3.atCenterOf(first.pos);
// The helpers return pitch in thousandths, so dividing by 1000 gives the playSound pitch; ring
// advances only on ticks that made a sound.
int step = plan.pitchStep();
level.playSound(null, c.x, c.y, c.z, SoundEvents.CHICKEN_EGG, SoundSource.BLOCKS,
0.45f, Delays.plop(ring, step) / 1000f);
level.playSound(null, c.x, c.y, c.z, first.state.getSoundType().getBreakSound(), SoundSource.BLOCKS,
0.8f, Delays.pitch(ring, step) / 1000f);

				ring++;
			}

			/**
			 * Repeated calls return at once; finished is set before anything else.
			 */
			private void end(boolean message) {
				if (finished) return;
finished = true;
release();

for (Ghost g : ghosts) land(g);
ghosts.clear();
payXp();
for (Node n : nodes) dropStand(n);
standing.clear();
Config.Values cfg = Config.get();
if (message && cfg.feedback()) Vein.feedback(player, mined, group, stop);
// Listeners run after all loot has landed and may start new chains, which is why the flush methods
// iterate copies.
for (VeinminerEvents.AfterVein a : VeinminerEvents.AFTER_VEIN.listeners())
a.after(level, player, origin, group, mined);
}
}
