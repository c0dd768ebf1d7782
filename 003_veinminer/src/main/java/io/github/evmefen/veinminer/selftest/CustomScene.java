/*
 * Checks custom block entries in the config: plain block ids, tags, entries that do not resolve,
 * the sneak and group gates, the display names, /veinminer add, remove and status, and a hand edit
 * of the config file. Each scene installs config values, builds blobs of blocks in the arena,
 * strikes one block and then compares how many cells turned to air and what dropped. run calls the
 * in-game scenes in a fixed order, and they share the live config through Config.get and
 * Config.use. reset rebuilds the arena but keeps whatever config a scene has put in force. edit
 * and checkEdit work as a pair: edit writes the file by hand and calls SceneHelpers.park, and
 * checkEdit later checks what the file poll picked up.
 */
package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Custom block entries: plain ids, tags, unknown entries, hand edits of the
 *  config file and /veinminer add and remove. */
final class CustomScene {
    /**
     * A single-block entry; the checks expect Groups.of to return this exact text as the block's
     * group name.
     */
    private static final String NETHERRACK = "minecraft:netherrack";
    /**
     * The leading # marks a tag entry; its group name is also expected to be the entry text
     * itself.
     */
    private static final String LOGS = "#minecraft:logs";

    private CustomScene() {
    }

    /** Rebuilds the arena, keeps the live config and clears the loot. */
    private static void reset() {
        // The values are captured before the rebuild and put back after it, so a scene's use(...)
        // setting stays in force across its own reset calls.
        Config.Values keep = Config.get();
        SceneHelpers.arena();
        Config.use(keep);
        // Drops left by the previous strike are collected and discarded here, so the next Rig.grab
        // count sees only new loot.
        Rig.grab();
    }

    /**
     * Installs Rig.PLAIN with only these custom entries, in the order given; the order matters
     * because a block matched by two entries goes to the first one.
     */
    private static void use(String... entries) {
        Config.use(Rig.PLAIN.customBlocks(List.of(entries)));
    }

    /** The player's command source at operator permission (level 2). */
    private static CommandSourceStack source() {
        // output is suppressed: the checks read the file and the table instead
        return Rig.player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.GAMEMASTER).withSuppressedOutput();
    }

    /**
     * The boolean from SceneHelpers.run is what the add and remove checks use to tell an accepted
     * command from a refused one.
     */
    private static boolean cmd(MinecraftServer s, String c) {
        return SceneHelpers.run(s, source(), c);
    }

    /**
     * An IOException is rethrown unchecked, so a failed read stops the scene instead of being
     * compared as text.
     */
    private static String read() {
        try {
            return Files.readString(Config.file());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Several scenes begin without their own reset and build over cells the previous scene left,
     * so this order is part of what the scenes expect.
     */
    static void run(MinecraftServer server) {
        Rig.begin(server);
        reset();
        netherrack();
        logs();
        noTool();
        dirt();
        chests();
        unknown();
        gates();
        names();
        commands(server);
        reset();
        // Saving the defaults leaves no test entries in the file, and Rig.PLAIN is put back as the
        // live values.
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
    }

    /* ---------- a netherrack blob is one vein for a pickaxe ---------- */
    private static void netherrack() {
        use(NETHERRACK);
        Rig.hold(Rig.pick(0, 0));
        // The entry must resolve: Groups.of returns the entry text, isCustom accepts it, and
        // nothing is listed as unknown.
        Rig.check("netherrack: the entry is a group of its own",
                NETHERRACK.equals(Groups.of(Blocks.NETHERRACK)) && Groups.isCustom(NETHERRACK)
                        && Groups.unknown().isEmpty(), Groups.of(Blocks.NETHERRACK) + " "
                        + "unknown " + Groups.unknown());
        // A blob of 27 cells, the 3x3x3 that the expected counts refer to; blob.get(0) is the
        // block struck below.
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        // The second argument is the sneak state. True strikes while sneaking, which a vein needs,
        // as the false cases in dirt and gates show.
        Rig.strike(blob.get(0), true);
        // Rig.air counts blob cells that are now air: 27 means the whole vein went, and 1 means
        // only the struck block broke.
        Rig.eq("netherrack: a pickaxe veins the 3x3x3 blob", 27L, Rig.air(blob));
        Rig.eq("netherrack: 27 netherrack dropped", 27L, Rig.grab().count(Items.NETHERRACK));
        reset();
        // With an empty hand against a pickaxe block, only the struck block may break, so the
        // expected count is 1.
        Rig.hold(ItemStack.EMPTY);
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), true);
        Rig.eq("netherrack: an empty hand does not vein a pickaxe block", 1L, Rig.air(blob));
    }

    /* ---------- a tag: oak and birch are one vein ---------- */
    private static void logs() {
        use(LOGS);
        Rig.hold(new ItemStack(Items.IRON_AXE));
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.OAK_LOG);
        int birch = 0;
        for (BlockPos p : blob) {
            // An even x+y+z picks a checkerboard, so each birch log touches only oak logs face to
            // face. A vein that followed a single block id would stop at the first neighbour.
            if (((p.getX() + p.getY() + p.getZ()) & 1) == 0) {
                Rig.set(p, Blocks.BIRCH_LOG.defaultBlockState());
                birch++;
            }
        }
        Rig.check("logs: oak and birch are in the one tag group",
                LOGS.equals(Groups.of(Blocks.OAK_LOG)) && LOGS.equals(Groups.of(Blocks.BIRCH_LOG)),
                Groups.of(Blocks.OAK_LOG) + "/" + Groups.of(Blocks.BIRCH_LOG));
        Rig.strike(blob.get(0), true);
        Rig.eq("logs: an axe veins mixed oak and birch", 27L, Rig.air(blob));
        Rig.Loot loot = Rig.grab();
        Rig.eq("logs: birch logs dropped", birch, loot.count(Items.BIRCH_LOG));
        // The oak count is 27 minus the birch count; for example, 14 birch cells means 13 oak logs
        // must drop.
        Rig.eq("logs: oak logs dropped", 27 - birch, loot.count(Items.OAK_LOG));
        reset();
        Rig.hold(Rig.pick(0, 0));
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.OAK_LOG);
        Rig.strike(blob.get(0), true);
        Rig.eq("logs: a pickaxe does not vein logs", 1L, Rig.air(blob));
        // a block matched by two entries belongs to the first one
        reset();
        // oak_log is listed before the tag that also holds it, so oak goes to the plain entry,
        // while birch, matched only by the tag, stays in the tag group.
        use("minecraft:oak_log", LOGS);
        Rig.check("logs: a block in two entries goes to the first",
                "minecraft:oak_log".equals(Groups.of(Blocks.OAK_LOG))
                        && LOGS.equals(Groups.of(Blocks.BIRCH_LOG)),
                Groups.of(Blocks.OAK_LOG) + "/" + Groups.of(Blocks.BIRCH_LOG));
    }

    /* ---------- a block no tool is made for veins with any hand ---------- */
    private static void noTool() {
        // Glass has no preferred tool, so both an empty hand and an unrelated shovel are expected
        // to vein it.
        use("minecraft:glass");
        Rig.hold(ItemStack.EMPTY);
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.GLASS);
        Rig.strike(blob.get(0), true);
        Rig.eq("glass: an empty hand veins a block no tool is made for", 27L, Rig.air(blob));
        reset();
        Rig.hold(new ItemStack(Items.IRON_SHOVEL));
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.GLASS);
        Rig.strike(blob.get(0), true);
        Rig.eq("glass: so does any item", 27L, Rig.air(blob));
    }

    /* ---------- dirt as a custom entry while the shipped dirt group is off ---------- */
    private static void dirt() {
        reset();
        // The values are built straight from Rig.PLAIN, in which the shipped dirt group is off;
        // the check confirms that before the custom entry is tested.
        Config.use(Rig.PLAIN.customBlocks(List.of("minecraft:dirt")));
        Rig.check("dirt: the shipped group is off", !Config.get().groupOn("dirt"),
                Config.get().toString());
        Rig.hold(new ItemStack(Items.IRON_SHOVEL));
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        Rig.check("dirt: the block is in the custom group", "minecraft:dirt".equals(Groups.of(Blocks.DIRT)),
                String.valueOf(Groups.of(Blocks.DIRT)));
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt: a custom entry veins with a shovel while the dirt group is off", 27L, Rig.air(blob));
        Rig.eq("dirt: 27 dirt dropped", 27L, Rig.grab().count(Items.DIRT));
        reset();
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        // A strike without sneaking: even a custom entry must respect the sneak gate.
        Rig.strike(blob.get(0), false);
        Rig.eq("dirt: not sneaking, no vein", 1L, Rig.air(blob));
        reset();
        // a user may list an entry and switch it off in groups: off means off
        Config.use(Config.get().group("minecraft:dirt", false));
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt: the entry switched off in groups, no vein", 1L, Rig.air(blob));
        reset();
        Config.use(Config.get().group("minecraft:dirt", true));
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.DIRT);
        Rig.strike(blob.get(0), true);
        Rig.eq("dirt: switched on again, a vein", 27L, Rig.air(blob));
    }

    /* ---------- block entities: only the struck chest breaks ---------- */
    private static void chests() {
        reset();
        use("minecraft:chest");
        Rig.hold(new ItemStack(Items.IRON_AXE));
        // Each chest gets three diamonds in slot 0, so an untouched chest can be told apart from
        // one that was broken or emptied.
        List<BlockPos> chests = Rig.cube(3, 1, 2, 2, 2, 2, Blocks.CHEST);
        for (BlockPos p : chests) {
            ((Container) Rig.level.getBlockEntity(p)).setItem(0, new ItemStack(Items.DIAMOND, 3));
        }
        Rig.check("chests: the entry resolves", "minecraft:chest".equals(Groups.of(Blocks.CHEST)),
                String.valueOf(Groups.of(Blocks.CHEST)));
        Rig.strike(chests.get(0), true);
        // Every chest matches the entry and touches the struck one, yet only one cell may turn to
        // air: blocks with a block entity are not veined.
        Rig.eq("chests: only the struck chest broke", 1L, Rig.air(chests));
        // The struck chest's drops are discarded so they do not count in later scenes.
        Rig.grab();
        int full = 0;
        // Index 0 is the struck chest and is skipped. Each remaining cell must still be a chest
        // with exactly 3 diamonds in slot 0.
        for (BlockPos p : chests.subList(1, chests.size())) {
            if (Rig.level.getBlockState(p).is(Blocks.CHEST)
                    && Rig.level.getBlockEntity(p) instanceof Container c
                    && c.getItem(0).is(Items.DIAMOND) && c.getItem(0).getCount() == 3) {
                full++;
            }
        }
        Rig.eq("chests: the others stay with their items", chests.size() - 1, full);
    }

    /* ---------- an unknown id or tag is listed and skipped ---------- */
    private static void unknown() {
        reset();
        // Six entries: an id and a tag that do not exist, a malformed string, air, water and one
        // real block. Only the first three are expected in the unknown list, air and water are
        // expected in no group, and all six stay in the config.
        use("minecraft:nope", "#nope:nothing", NETHERRACK, "minecraft:air", "minecraft:water", "Not A Block");
        Rig.hold(Rig.pick(0, 0));
        Rig.check("unknown: the missing block and tag are listed as skipped, the file keeps them",
                Groups.unknown().containsAll(List.of("minecraft:nope", "#nope:nothing", "Not A Block"))
                        && Config.get().customBlocks().size() == 6,
                Groups.unknown() + " " + Config.get().customBlocks());
        Rig.check("unknown: air and fluids are in no group",
                Groups.of(Blocks.AIR) == null && Groups.of(Blocks.WATER) == null
                        && Groups.of(Blocks.LAVA) == null,
                "air/water/lava");
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), true);
        // The bad entries must not stop the valid netherrack entry from veining.
        Rig.eq("unknown: the other entries still work", 27L, Rig.air(blob));
    }

    /* ---------- sneak gate and the groups switch on a custom entry ---------- */
    private static void gates() {
        reset();
        use(NETHERRACK);
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), false);
        Rig.eq("gates: not sneaking, no vein", 1L, Rig.air(blob));
        reset();
        // The group switch is tested with sneaking on, so each gate is shown to block a vein on
        // its own.
        Config.use(Config.get().group(NETHERRACK, false));
        blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), true);
        Rig.eq("gates: the entry switched off in groups, no vein", 1L, Rig.air(blob));
    }

    /* ---------- the names the messages use ---------- */
    private static void names() {
        use(NETHERRACK, LOGS);
        Object label = Groups.label(NETHERRACK);
        // label may give a Component for a block entry or a String for tags and ore groups, so it
        // is read as Object and turned to text either way.
        String name = label instanceof Component c ? c.getString() : String.valueOf(label);
        Rig.check("names: a block entry is the block's own name",
                label instanceof Component && name.equalsIgnoreCase("netherrack")
                        || name.toLowerCase().contains("netherrack"), name);
        Rig.check("names: a tag entry is a readable name",
                "Logs".equals(Groups.label(LOGS)) && "Ores Iron".equals(Groups.readable("#c:ores/iron")),
                String.valueOf(Groups.label(LOGS)));
        Rig.check("names: an ore group stays its name", "coal".equals(Groups.label("coal")),
                String.valueOf(Groups.label("coal")));
    }

    /* ---------- /veinminer add and remove, through the command tree ---------- */
    private static void commands(MinecraftServer s) {
        reset();
        // The next check expects the live values to follow this save, with an empty custom list,
        // before any command runs.
        Config.save(Config.Values.DEFAULTS.animation(false));
        Rig.hold(Rig.pick(0, 0));
        Rig.check("command: starts with no custom entry",
                Config.get().customBlocks().isEmpty() && Groups.of(Blocks.NETHERRACK) == null,
                Config.get().toString());
        Rig.check("command: add minecraft:netherrack",
                cmd(s, "veinminer add minecraft:netherrack")
                        && Config.get().customBlocks().equals(List.of(NETHERRACK)),
                Config.get().toString());
        Rig.check("command: the table follows without a restart",
                NETHERRACK.equals(Groups.of(Blocks.NETHERRACK)),
                String.valueOf(Groups.of(Blocks.NETHERRACK)));
        String text = read();
        // The file is checked two ways: the raw text must hold the list in this exact layout, and
        // Config.parse of it must equal the live values.
        Rig.check("command: the file lists it and reads back to the live values",
                text.contains("\"custom_blocks\": [\"minecraft:netherrack\"]")
                        && Config.parse(JsonParser.parseString(text).getAsJsonObject()).equals(Config.get()),
                text);
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), true);
        Rig.eq("command: the added block veins at once", 27L, Rig.air(blob));
        Rig.grab();
        // "netherrack" without a namespace is the same block, so it is refused too
        Rig.check("command: a second add of the same block (no namespace) is refused",
                !cmd(s, "veinminer add netherrack") && Config.get().customBlocks().size() == 1,
                Config.get().toString());
        // The tag is appended after netherrack, so the list keeps insertion order.
        Rig.check("command: add #minecraft:logs",
                cmd(s, "veinminer add " + LOGS)
                        && Config.get().customBlocks().equals(List.of(NETHERRACK, LOGS)),
                Config.get().toString());
        Rig.check("command: the tag joins the table", LOGS.equals(Groups.of(Blocks.OAK_LOG)),
                String.valueOf(Groups.of(Blocks.OAK_LOG)));
        // Each refused add must leave the list equal to this snapshot, so a partly applied add
        // also fails the check.
        List<String> before = Config.get().customBlocks();
        // The same kinds of entry that unknown() lets sit in the file are refused when they come
        // through add.
        for (String bad : new String[]{"minecraft:nope", "#nope:nothing", "Not A Block", "minecraft:air", "minecraft:water"}) {
            Rig.check("command: add " + bad + " is refused",
                    !cmd(s, "veinminer add " + bad) && Config.get().customBlocks().equals(before),
                    Config.get().toString());
        }
        // with no argument, add takes the block in view and refuses when there is none
        reset();
        BlockPos target = Rig.at(4, 2, 5);
        Rig.set(target, Blocks.BRICKS.defaultBlockState());
        // The player is turned to the centre of a brick block, so the add with no argument has a
        // block to target.
        Rig.player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(target));
        Rig.check("command: add with no argument takes the block in view",
                cmd(s, "veinminer add") && Config.get().customBlocks().contains("minecraft:bricks"),
                Config.get().toString());
        Vec3 eye = Rig.player.getEyePosition();
        // Looking ten blocks straight up from the eyes leaves no block in view. The list size is
        // kept so the refusal can be shown to change nothing.
        Rig.player.lookAt(EntityAnchorArgument.Anchor.EYES, eye.add(0, 10, 0));
        int size = Config.get().customBlocks().size();
        Rig.check("command: add with no argument and no block in view is refused",
                !cmd(s, "veinminer add") && Config.get().customBlocks().size() == size,
                Config.get().toString());
        // The bricks from the add with no argument stay in the list; only netherrack is removed.
        Rig.check("command: remove minecraft:netherrack",
                cmd(s, "veinminer remove minecraft:netherrack")
                        && !Config.get().customBlocks().contains(NETHERRACK),
                Config.get().toString());
        Rig.check("command: the table follows the removal", Groups.of(Blocks.NETHERRACK) == null,
                String.valueOf(Groups.of(Blocks.NETHERRACK)));
        // A second remove of the same entry must fail.
        Rig.check("command: remove an entry that is not there is refused",
                !cmd(s, "veinminer remove minecraft:netherrack"), Config.get().toString());
        text = read();
        // The file is parsed twice: once to check that netherrack is absent and once to compare it
        // with the live values.
        Rig.check("command: the file reads back to the live values",
                !Config.parse(JsonParser.parseString(text).getAsJsonObject()).customBlocks().contains(NETHERRACK)
                        && Config.parse(JsonParser.parseString(text).getAsJsonObject()).equals(Config.get()),
                text);
        // an unknown entry in the list: status still runs and remove can drop it
        Config.save(Config.Values.DEFAULTS.customBlocks(List.of("minecraft:nope", NETHERRACK)));
        // The unknown id goes straight into the saved file, since add would refuse it, so status
        // has to cope with an entry that never resolved.
        Rig.check("command: status runs with an unknown entry", cmd(s, "veinminer status"), "status failed");
        // Removal matches the entry text, so an unresolved entry can still be dropped, leaving
        // only netherrack.
        Rig.check("command: an unknown entry can be removed",
                cmd(s, "veinminer remove minecraft:nope")
                        && Config.get().customBlocks().equals(List.of(NETHERRACK)),
                Config.get().toString());
        // add and remove need permission level 2
        CommandDispatcher<CommandSourceStack> dispatcher = s.getCommands().getDispatcher();
        // findNode walks the literal path veinminer then the subcommand, and canUse tests that
        // node's requirement against each source, so neither command is run.
        CommandSourceStack low = Rig.player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.ALL);
        CommandSourceStack high = Rig.player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.GAMEMASTER);
        for (String sub : new String[]{"add", "remove"}) {
            Rig.check("command: " + sub + " needs level 2",
                    !dispatcher.findNode(List.of("veinminer", sub)).canUse(low)
                            && dispatcher.findNode(List.of("veinminer", sub)).canUse(high),
                    "permission");
        }
        // The defaults go back on disk and Rig.PLAIN becomes live again.
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
    }

    /* ---------- a hand edit of the file reaches the table ---------- */
    static void edit(MinecraftServer s) {
        Rig.begin(s);
        SceneHelpers.arena();
        // Starting from the defaults gives a known empty custom list before the hand edit.
        Config.save(Config.Values.DEFAULTS);
        Rig.check("edit: no custom entry before the edit", Groups.of(Blocks.NETHERRACK) == null,
                String.valueOf(Groups.of(Blocks.NETHERRACK)));
        try {
            Path f = Config.file();
            // The hand-written file holds only custom_blocks, with one real block and one unknown
            // id, in that order.
            Files.writeString(f, """
                    {
                      "custom_blocks": ["minecraft:netherrack", "minecraft:nope"]
                    }
                    """);
            // The modification time is set 20 000 ms after now, so it is later than the time left
            // by the save above.
            Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() + 20_000));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SceneHelpers.park();
    }

    static void checkEdit(MinecraftServer s) {
        // The live list must hold both entries in file order, including the one that does not
        // resolve.
        Rig.check("edit: the poll read the entry", Config.get().customBlocks().equals(List.of(NETHERRACK, "minecraft:nope")),
                Config.get().toString());
        // Only minecraft:nope is listed as unknown; netherrack resolves to its own group.
        Rig.check("edit: the table follows the file", NETHERRACK.equals(Groups.of(Blocks.NETHERRACK))
                        && Groups.unknown().equals(List.of("minecraft:nope")),
                Groups.of(Blocks.NETHERRACK) + " unknown " + Groups.unknown());
        // As in reset, the values are kept across the arena rebuild, here with animation switched
        // off.
        Config.Values keep = Config.get().animation(false);
        SceneHelpers.arena();
        Config.use(keep);
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> blob = Rig.cube(3, 1, 2, 3, 3, 3, Blocks.NETHERRACK);
        Rig.strike(blob.get(0), true);
        Rig.eq("edit: the edited-in entry veins", 27L, Rig.air(blob));
        Rig.grab();
        // The defaults go on disk, Rig.PLAIN is live and a fresh arena is left behind.
        Config.save(Config.Values.DEFAULTS);
        Config.use(Rig.PLAIN);
        SceneHelpers.arena();
    }
}
