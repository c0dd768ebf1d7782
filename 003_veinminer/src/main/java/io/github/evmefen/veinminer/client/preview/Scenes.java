/*
 * Defines the preview scenes as small VeinScene subclasses. Each picks a Subject and overrides
 * only what it changes: the drawing area, the Run.Opts built from Config.Values, the notice shown
 * when its setting is off, a signature value, and an overlay drawn over the animation. Overlays
 * get wall time and tau in ticks along with the Run, and read its order, delays, ghosts and pops
 * to stay in step with the blocks. Hotbar draws the strip used by the Wear, Loot and Messages
 * overlays, and itemsReady decides whether real item stacks can be rendered.
 */
package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.profetsettings.Ctx;
import io.github.evmefen.profetsettings.Gfx;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class Scenes {

    private Scenes() {
    }

    static final class Chain extends VeinScene {
        private final Subject subject = Subject.iron();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        String off(Config.Values c) {
            // null means the setting is on; otherwise the result is the translated notice with an
            // English fallback.
            return c.animation() ? null : t("off.chain", "Chain is off: all at once");
        }
    }

    static final class Sneak extends VeinScene {
        private final Subject subject = Subject.lapis();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        int signature(Config.Values c) {
            // Encodes requireSneak as 1 or 0, since none of the Run.Opts fields carry it.
            return c.requireSneak() ? 1 : 0;
        }

        @Override
        String off(Config.Values c) {
            return c.requireSneak() ? null : t("off.sneak", "Sneak is off: any block veins");
        }

        @Override
        void overlay(Gfx g, Ctx c, int x, int y, int w, int h, float time, double tau, Run run) {
            if (!Previews.config().requireSneak()) {
                return;
            }
            float from = 300.0F;
            float to   = 1700.0F;
            // The key hint appears only between 300 and 1700.
            if (time < from || time >= to) {
                return;
            }
            float a = g.alpha;
            // Fades in over 120 after from and out over 200 before to; at time 360 the alpha is
            // halved.
            g.alpha *= Math.min(1.0F, Math.min((time - from) / 120.0F, (to - time) / 200.0F));
            g.binding(Minecraft.getInstance().options.keyShift, x + w / 2.0F, y + 120, c.sz.fs, time >= 600.0F);
            // g.alpha is shared drawing state, so it is restored after the hint.
            g.alpha = a;
        }
    }

    static final class Size extends VeinScene {
        private final Subject subject = Subject.copper();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        int[] area() {
            return new int[] { 2, 128 };
        }

        @Override
        Run.Opts opts(Config.Values c) {
            // Uses maxBlocks without the floor of 12 the other scenes apply; own is on when drops
            // is 1.
            return new Run.Opts(true, c.animation(), c.maxBlocks(), c.diagonal(), c.drops() == 1, c.durability());
        }
    }

    static final class Diagonal extends VeinScene {
        private final Subject subject = Subject.gold();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        String off(Config.Values c) {
            return c.diagonal() ? null : t("off.diagonal", "Corners are off: faces only");
        }
    }

    static final class Wear extends VeinScene {
        /**
         * Durability of a vanilla golden pickaxe, used as the full scale of the bar.
         */
        private static final int MAX = 32;
        /**
         * Damage the pickaxe has before the vein is mined.
         */
        private static final int START = 14;
        /**
         * Length of the opening ease from full-vein damage back down to START.
         */
        private static final float EASE = 450.0F;

        private final Subject subject = Subject.coal();
        private ItemStack stack;

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        int[] area() {
            return new int[] { 0, 72 };
        }

        @Override
        int lootBottom() {
            return 36;
        }

        @Override
        Run.Opts opts(Config.Values c) {
            // max is floored at 12 blocks and own is always off.
            return new Run.Opts(true, c.animation(),
                    Math.max(c.maxBlocks(), 12), c.diagonal(), false, c.durability());
        }

        @Override
        String off(Config.Values c) {
            return c.durability() ? null : t("off.wear", "Wear is off: one point total");
        }

        /**
         * Counts blocks whose break tick has been reached. The origin always costs a point and the
         * others only when durability is on, so with wear off the total is 1.
         */
        private int cost(Run run, double tau) {
            int cost = 0;
            for (int i : run.order) {
                if (tau >= run.delay[i] && tau >= 0 && (i == 0 || run.opts.durability())) {
                    cost++;
                }
            }
            return cost;
        }

        @Override
        void overlay(Gfx g, Ctx c, int x, int y, int w, int h, float time, double tau, Run run) {
            // Counting at tau 1000 gives the cost once every block with a delay up to 1000 has
            // broken, which serves as the end value.
            int total = cost(run, 1000.0);
            double damage = START + cost(run, tau);
            if (time < EASE) {
                double u = time / EASE;
                // Smoothstep eases damage from START + total back to START; with total 12, time
                // 225 gives u 0.5 and damage 20.
                u = u * u * (3.0 - 2.0 * u);
                damage = START + total + (0 - total) * u;
            }
            // The 182-wide hotbar is centred horizontally and placed 111 below the top.
            int bx = x + (w - 182) / 2;
            int by = y + 111;
            Hotbar.draw(g, bx, by, null);
            int shownDamage = (int) Math.round(damage);
            int left = MAX - shownDamage;
            // A real ItemStack is built only once item components are bound; it is created once
            // and reused, with only its damage updated.
            if (itemsReady()) {
                if (stack == null) {
                    stack = new ItemStack(Items.GOLDEN_PICKAXE);
                }
                stack.setDamageValue(shownDamage);
                g.item(stack, bx + 3, by + 3);
                g.itemDecorations(stack, bx + 3, by + 3);
            } else {
                g.blit(itemTex("golden_pickaxe"), bx + 3, by + 3, 0, 0, 16, 16, 16, 16);
                // Fallback durability bar, 13 pixels wide at no damage; damage 14 gives
                // round(7.31) = 7. The hue runs from green at full durability to red at none left.
                int bar = Mth.clamp(Math.round(13.0F - shownDamage * 13.0F / MAX), 0, 13);
                g.rect(bx + 5, by + 16, 13, 2, 0xFF000000);
                g.rect(bx + 5, by + 16, bar, 1, 0xFF000000
                        | Mth.hsvToRgb(Math.max(0.0F, left / (float) MAX) / 3.0F, 1.0F, 1.0F));
            }
        }
    }

    static final class Loot extends VeinScene {
        /**
         * Hotbar slot that collects the loot, counted from 0.
         */
        private static final int SLOT = 4;

        private final Subject subject = Subject.redstone();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        int[] area() {
            return new int[] { 4, 68 };
        }

        @Override
        int lootBottom() {
            return 36;
        }

        @Override
        float[] slotTarget(int x, int y, int w) {
            // Centre of that slot: slots are 20 apart starting 3 in, and 8 is half of a 16-pixel
            // icon.
            return new float[] {
                    x + (w - 182) / 2.0F + 3.0F + SLOT * 20.0F + 8.0F,
                    y + 111 + 3 + 8
            };
        }

        @Override
        String off(Config.Values c) {
            // Silent when either the chain or drops mode 1 moves the loot.
            return c.animation() || c.drops() == 1 ? null
                    : t("off.loot", "Chain is off: loot stays put");
        }

        @Override
        void overlay(Gfx g, Ctx c, int x, int y, int w, int h, float time, double tau, Run run) {
            int bx = x + (w - 182) / 2;
            int by = y + 111;
            Hotbar.draw(g, bx, by, subject.tool().texture());
            // The counter is drawn only when drops travel to the player: pops sent to the feet, or
            // chain ghosts in own mode.
            if (!run.toFeet() && !(run.chainMode && run.opts.own())) {
                return;
            }
            double at = tau;
            float alpha = 1.0F;
            // During the first TAIL, the count is read at a time shifted by one period and its
            // alpha fades from 1 to 0.
            if (time < TAIL) {
                at = (time + period - BREAK) / MS;
                alpha = 1.0F - time / TAIL;
            }
            int count = 0;
            for (Run.Ghost gh : run.ghosts) {
                // Each ghost adds one stack 29 ticks after its break: the 24 it needs to settle
                // plus 5.
                if (at >= gh.born + 10 + 14 + 5.0) {
                    count += subject.count();
                }
            }
            // Pops arrive together, so from tick 5 the count covers every pop.
            if (run.toFeet() && at >= 5) {
                count = run.pops.size() * subject.count();
            }
            if (count == 0 && time >= TAIL) {
                return;
            }
            if (count == 0) {
                return;
            }
            float was = g.alpha;
            g.alpha *= alpha;
            // 80 is SLOT times the 20-pixel slot spacing.
            int ix = bx + 3 + 80;
            int iy = by + 3;
            g.blit(subject.item(), ix, iy, 0, 0, 16, 16, 16, 16);
            String n = Integer.toString(count);
            // The number is right-aligned to the slot's right edge and sits on its lower half.
            g.vanilla(n, ix + 17 - g.vanillaWidth(n), iy + 9, 0xFFFFFFFF, true);
            g.alpha = was;
        }
    }

    static final class Messages extends VeinScene {
        private final Subject subject = Subject.diamondSmall();

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        int[] area() {
            return new int[] { 4, 66 };
        }

        @Override
        int lootBottom() {
            return 36;
        }

        @Override
        Run.Opts opts(Config.Values c) {
            return new Run.Opts(true, c.animation(),
                    Math.max(c.maxBlocks(), 12), c.diagonal(), false, c.durability());
        }

        @Override
        int signature(Config.Values c) {
            return c.feedback() ? 1 : 0;
        }

        @Override
        String off(Config.Values c) {
            return c.feedback() ? null : t("off.messages", "Messages are off: silent");
        }

        private int sent(Run run) {
            // Tick the message appears: 26 ticks after the last chain break, or tick 1 for a
            // single break.
            return run.chainMode ? run.maxDelay + 26 : 1;
        }

        @Override
        float hold(Run run) {
            // Extra time needed after the run so the 60-tick message can finish; 0 when the run
            // already outlasts it.
            float end = BREAK + (sent(run) + 60) * MS;
            return Math.max(0.0F, end - (BREAK + run.lastTick * MS + REST));
        }

        @Override
        void overlay(Gfx g, Ctx c, int x, int y, int w, int h, float time, double tau, Run run) {
            int bar = x + (w - 182) / 2;
            int by = y + 111;
            Hotbar.draw(g, bar, by, subject.tool().texture());
            if (!Previews.config().feedback()) {
                return;
            }
            // Ticks of message left; it shows while tau is in [sent, sent + 60).
            double left = 60 - (tau - sent(run));
            if (left <= 0 || left > 60) {
                return;
            }
            // n includes the origin block.
            int n = run.order.size();
            String label = Groups.readable(run.subject.name());
            String text = Component.translatableWithFallback("veinminer.msg.veined",
                    "Veined " + n + " " + label, n, label).getString();
            float a = g.alpha;
            // Fully opaque until the last 20 ticks, then fades linearly.
            g.alpha *= (float) Math.min(1.0, left / 20.0);
            int tw = g.vanillaWidth(text);
            int tx = x + (w - tw) / 2;
            int ty = by - 32;
            g.rect(tx - 2, ty - 2, tw + 4, 12, 0x66000000);
            g.vanilla(text, tx, ty, 0xFFFFFFFF, true);
            g.alpha = a;
        }
    }

    static final class Group extends VeinScene {
        private final String group;
        private final Subject subject;

        Group(String group) {
            this.group = group;
            this.subject = Subject.group(group);
        }

        @Override
        Subject subject() {
            return subject;
        }

        @Override
        Run.Opts opts(Config.Values c) {
            // Veining follows this group's toggle, so a disabled group mines only the origin
            // block.
            return new Run.Opts(c.groupOn(group), c.animation(),
                    Math.max(c.maxBlocks(), 12), c.diagonal(), c.drops() == 1, c.durability());
        }

        @Override
        String off(Config.Values c) {
            if (c.groupOn(group)) {
                return null;
            }
            return t("off.group", "%s is off: one block", Groups.readable(group));
        }
    }

    /**
     * Uses the apple's registry holder as a check that item components are bound, which Wear needs
     * before it builds an ItemStack.
     */
    static boolean itemsReady() {
        return Items.APPLE.builtInRegistryHolder().areComponentsBound();
    }

    static final class Hotbar {
        private static final Identifier BAR =
                Identifier.tryParse("hud/hotbar");
        private static final Identifier SELECT =
                Identifier.tryParse("hud/hotbar_selection");

        private Hotbar() {
        }

        /**
         * Draws the bar, the selection frame one pixel outside slot 0, the optional tool in slot
         * 0, and bread and apple in slots 1 and 2 at a 20-pixel spacing.
         */
        static void draw(Gfx g, int x, int y, Identifier tool) {
            g.sprite(BAR, x, y, 182, 22);
            g.sprite(SELECT, x - 1, y - 1, 24, 23);
            if (tool != null) {
                g.blit(tool, x + 3, y + 3, 0, 0, 16, 16, 16, 16);
            }
            g.blit(VeinScene.itemTex("bread"), x + 23, y + 3, 0, 0, 16, 16, 16, 16);
            g.blit(VeinScene.itemTex("apple"), x + 43, y + 3, 0, 0, 16, 16, 16, 16);
        }
    }
}
