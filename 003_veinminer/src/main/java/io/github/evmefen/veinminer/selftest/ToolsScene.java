/*
 * Checks which held items count as vein-mining tools, moving from direct calls on Vein and Tools,
 * through real strikes on coal-ore cubes, to the veinminer tool command and its saved file.
 * Between checks, the helpers swap the live config with Config.use and clear the arena, so each
 * check starts from a known state. Every helper acts on the shared Rig.player, so an item must be
 * held before it is tested or used to strike. run needs at least one player online. It puts back
 * the player's position, Rig.base and the default config when it ends.
 */
package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Tools;
import io.github.evmefen.veinminer.server.Vein;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Self-test scene for custom tools: tools you name yourself. */
final class ToolsScene {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ToolsScene() {
    }

    /**
     * Replaces the live config with PLAIN plus exactly these entries, so each call drops whatever
     * entries an earlier call listed.
     */
    private static void use(String... entries) {
        Config.use(Rig.PLAIN.customTools(List.of(entries)));
    }

    /**
     * Gamemaster permission gets past the level-2 gate that the last check tests, and suppressed
     * output keeps the many command runs out of chat.
     */
    private static CommandSourceStack source() {
        return Rig.player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.GAMEMASTER).withSuppressedOutput();
    }

    /**
     * The stack is put in hand first because toolFits is also given the player, so the player and
     * the stack agree. It is asked about a hay block's default state with the string "coal".
     */
    private static boolean fits(ItemStack tool) {
        Rig.hold(tool);
        return Vein.toolFits(Rig.player, tool, Blocks.HAY_BLOCK.defaultBlockState(), "coal");
    }

    /**
     * digsStone is reached by reflection with access forced on, and invoked with a null receiver,
     * so it must be static. Any reflective failure is rethrown unchecked, which stops the scene
     * instead of recording a false result.
     */
    private static boolean digs(ItemStack tool) {
        try {
            Method method = Vein.class.getDeclaredMethod("digsStone", ItemStack.class);
            method.setAccessible(true);
            return (Boolean) method.invoke(null, tool);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the scene ---------------------------------------------------

    static void run(MinecraftServer server) {
        // Throws if nobody is online; this first player's position is kept to send them back at
        // the end.
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        BlockPos home = player.blockPosition();
        // Kept so the base can be restored after begin and the arena have run.
        BlockPos was = Rig.base;
        Rig.begin(server);
        SceneHelpers.arena();
        Config.use(Rig.PLAIN);
        Rig.grab();

        // tier 1: pickaxes and no others dig stone
        Rig.check("digsStone: a stone pickaxe", digs(new ItemStack(Items.STONE_PICKAXE)), "stone pickaxe");
        Rig.check("digsStone: not an axe", !digs(new ItemStack(Items.IRON_AXE)), "axe");
        Rig.check("digsStone: not a sword", !digs(new ItemStack(Items.IRON_SWORD)), "sword");
        // ItemStack.EMPTY is passed directly, so digsStone must handle an empty stack without
        // throwing.
        Rig.check("digsStone: not an empty hand", !digs(ItemStack.EMPTY), "empty");

        // tier 1: an unlisted hoe does not qualify, a pickaxe does
        Rig.check("tools: an unlisted hoe does not qualify", !fits(new ItemStack(Items.IRON_HOE)), "hoe");
        // No custom list is set here, so a pickaxe must pass on its own.
        Rig.check("tools: a pickaxe qualifies unlisted", fits(new ItemStack(Items.IRON_PICKAXE)), "pickaxe");

        // tier 2: a listed hoe qualifies
        use("minecraft:stick", "minecraft:iron_hoe");
        // Listed alone is not enough: the hoe must both be listed and fit, while the stick below
        // is listed but still fails fits.
        Rig.check("tools: the listed hoe qualifies",
                Tools.listed(new ItemStack(Items.IRON_HOE)) && fits(new ItemStack(Items.IRON_HOE)), "hoe");
        Rig.check("tools: a listed stick still does not (it digs nothing)",
                Tools.listed(new ItemStack(Items.STICK)) && !fits(new ItemStack(Items.STICK)), "stick");
        // a stick is not dirt's tool, so dirt is not even a vein to start
        Rig.hold(new ItemStack(Items.STICK));
        // Here toolFits gets the held stack from the player's main hand instead of a fresh stack.
        Rig.check("tools: the listed stick does not start a dirt vein",
                !Vein.toolFits(Rig.player, Rig.player.getMainHandItem(), Blocks.DIRT.defaultBlockState(), "dirt"),
                "dirt");
        Rig.check("tools: an unlisted golden hoe still does not", !fits(new ItemStack(Items.GOLDEN_HOE)), "hoe");
        // The empty hand must fail both Tools.listed and fits.
        Rig.check("tools: an empty hand never qualifies", !Tools.listed(ItemStack.EMPTY)
                && !fits(ItemStack.EMPTY), "empty");

        // tier 2: an item tag qualifies every member of it
        use("#minecraft:hoes");
        // One tag entry admits the iron hoe without naming it, while the stick stays out.
        Rig.check("tools: a listed item tag qualifies its members",
                fits(new ItemStack(Items.IRON_HOE)) && !fits(new ItemStack(Items.STICK)), "hoes");

        // unknown entries are skipped, never fatal - and the file keeps them
        use("minecraft:nope", "#nope:nothing", "Not An Item", "minecraft:air", "minecraft:iron_hoe");
        // Tools.unknown must hold all four bad entries, air included, and the valid iron hoe entry
        // in the same list must still take effect.
        Rig.check("tools: unknown entries are skipped, the known one still works",
                Tools.unknown().containsAll(List.of("minecraft:nope", "#nope:nothing",
                        "Not An Item", "minecraft:air")) && fits(new ItemStack(Items.IRON_HOE)),
                String.valueOf(Tools.unknown()));
        // Five entries were given and all five are expected back, so unknown entries are ignored
        // when matching but kept in the saved values.
        Rig.check("tools: the file keeps unknown entries", Config.get().customTools().size() == 5,
                Config.get().customTools().toString());

        // tier 3, the boundary: coal takes a stone pickaxe, a hoe does not
        coal();

        // tier 4: every pickaxe veins, no axe does
        pickaxes();

        // tier 5: the command, persistence, permissions
        commands(server);

        // restore the defaults
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
        SceneHelpers.arena();
        Rig.base = was;
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    }

    /** Clears the arena, applies the given config and takes the player back. */
    private static void reset(Config.Values values) {
        SceneHelpers.arena();
        Config.use(values);
        Rig.grab();
    }

    private static void coal() {
        reset(Rig.PLAIN);
        Rig.hold(new ItemStack(Items.STONE_PICKAXE));
        var blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(blob.get(0), true);
        // 27 expects the whole cube to be gone after one strike; the loop below expects 1, only
        // the struck block.
        Rig.eq("coal: a stone pickaxe veins", 27, Rig.air(blob));
        Rig.grab();

        // unlisted, and listed: both one block
        for (boolean listed : new boolean[] {false, true}) {
            // First pass (false) uses PLAIN, second lists the golden hoe; both expect 1, so
            // listing does not make a hoe the right tool for coal.
            reset(listed ? Rig.PLAIN.customTools(List.of("minecraft:golden_hoe")) : Rig.PLAIN);
            Rig.hold(new ItemStack(Items.GOLDEN_HOE));
            blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.COAL_ORE);
            Rig.strike(blob.get(0), true);
            Rig.eq("coal: a golden hoe, " + (listed ? "listed" : "unlisted")
                    + ", is not the right tool for coal: one block", 1, Rig.air(blob));
            Rig.grab();
        }
    }

    private static void pickaxes() {
        // a modded pickaxe outside #veinminer:tools still veins
        var modded = TestBlocks.moddedPickaxe();
        // Confirms the modded pickaxe really sits outside Hooks.TOOLS, so the 27 that follows
        // cannot come from that tag.
        Rig.check("modded pickaxe: not in #veinminer:tools", !modded.is(Hooks.TOOLS), modded.toString());
        veins("a modded pickaxe in no pickaxe tag", modded, 27);
        for (Item item : new Item[] {Items.WOODEN_PICKAXE, Items.STONE_PICKAXE, Items.IRON_PICKAXE,
                Items.GOLDEN_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE}) {
            // The label comes from the item's hover name, so a failure names the pickaxe.
            veins(new ItemStack(item).getHoverName().getString(), new ItemStack(item), 27);
        }
        // The axe is the negative case: one block, not the vein.
        veins("an iron axe", new ItemStack(Items.IRON_AXE), 1);
    }

    /**
     * Each tool gets a fresh arena and the PLAIN config, so one run's broken blocks or held item
     * cannot affect the next.
     */
    private static void veins(String name, ItemStack tool, int expected) {
        reset(Rig.PLAIN);
        Rig.hold(tool);
        var blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(blob.get(0), true);
        Rig.eq("coal: " + name + ", blocks gone", expected, Rig.air(blob));
        Rig.grab();
    }

    private static void commands(MinecraftServer server) {
        // The next check reads Config.get(), so save is expected to update the live values as well
        // as the file.
        Config.save(Config.Values.DEFAULTS.animation(false));
        Rig.check("command: starts with no custom tool", Config.get().customTools().isEmpty(), Config.get().toString());

        // The command must both succeed and leave exactly one entry, in its namespaced form.
        Rig.check("command: tool add minecraft:stick", SceneHelpers.run(server, source(), "veinminer tool add minecraft:stick")
                && Config.get().customTools().equals(List.of("minecraft:stick")), Config.get().toString());
        var text = readFile();
        // The saved text must contain the exact JSON line and also parse back into values equal to
        // the live ones.
        Rig.check("command: the file lists it and reads back to the live values",
                text.contains("\"custom_tools\": [\"minecraft:stick\"]")
                && Config.parse(JsonParser.parseString(text).getAsJsonObject()).equals(Config.get()), text);
        // Tools.listed must see the new entry at once, without a reload.
        Rig.check("command: the new tool is live without a restart", Tools.listed(new ItemStack(Items.STICK)), "stick");

        // re-adding the same entry is refused, never duplicated
        Rig.check("command: adding it again (no namespace) is refused",
                !SceneHelpers.run(server, source(), "veinminer tool add stick")
                && Config.get().customTools().size() == 1, Config.get().toString());

        // unknown items and tags, air, and a malformed string are refused
        for (var bad : new String[] {"minecraft:nope", "#nope:nothing", "Not An Item", "minecraft:air"}) {
            // Each of these four must be refused and leave the count at 1, the single stick entry.
            Rig.check("command: tool add " + bad + " is refused",
                    !SceneHelpers.run(server, source(), "veinminer tool add " + bad)
                    && Config.get().customTools().size() == 1, Config.get().toString());
        }

        // no argument takes whatever the player holds
        Rig.hold(new ItemStack(Items.GOLDEN_HOE));
        // With no argument, the command stores the held item's id.
        Rig.check("command: tool add with no argument takes the held item",
                SceneHelpers.run(server, source(), "veinminer tool add")
                && Config.get().customTools().contains("minecraft:golden_hoe"), Config.get().toString());
        Rig.hold(ItemStack.EMPTY);
        // The count is taken here, 2 at this point (stick and golden hoe), so the refusal is
        // checked against the current size.
        int size = Config.get().customTools().size();
        Rig.check("command: tool add with an empty hand is refused",
                !SceneHelpers.run(server, source(), "veinminer tool add")
                && Config.get().customTools().size() == size, Config.get().toString());

        // a tag tool works through the command as through the file
        Rig.check("command: tool add #minecraft:axes",
                SceneHelpers.run(server, source(), "veinminer tool add #minecraft:axes")
                && Config.get().customTools().contains("#minecraft:axes"), Config.get().toString());

        // removal, and nothing else moves
        Rig.check("command: tool remove minecraft:stick",
                SceneHelpers.run(server, source(), "veinminer tool remove minecraft:stick")
                && !Config.get().customTools().contains("minecraft:stick")
                && !Tools.listed(new ItemStack(Items.STICK)), Config.get().toString());
        // The second removal of the same entry must fail.
        Rig.check("command: removing what is not there is refused",
                !SceneHelpers.run(server, source(), "veinminer tool remove minecraft:stick"), Config.get().toString());
        // The config started from defaults, so any custom block would have to come from a tool
        // command.
        Rig.check("command: custom blocks stay untouched", Config.get().customBlocks().isEmpty(),
                Config.get().toString());

        // Only checks that status succeeds.
        Rig.check("command: status runs", SceneHelpers.run(server, source(), "veinminer status"), "status failed");

        // permissions: level 2 only
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // findNode with canUse tests the node's permission requirement without running the
        // command: ALL must be denied and GAMEMASTER allowed.
        var low = Rig.player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.ALL);
        var high = Rig.player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.GAMEMASTER);
        Rig.check("command: tool needs level 2",
                !dispatcher.findNode(List.of("veinminer", "tool")).canUse(low)
                && dispatcher.findNode(List.of("veinminer", "tool")).canUse(high), "permission");
    }

    /**
     * Reads the file that Config.save wrote; an IOException stops the scene unchecked.
     */
    private static String readFile() {
        try {
            return Files.readString(Config.file());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
