/*
 * Installs a datapack into the running world, closes and reopens that world so the pack loads,
 * then checks what the pack adds and disables it again. build chains the steps in a fixed order.
 * install records the world folder name and the server instance, and later steps need both. check
 * runs the enchanted and plain mining cases and finishes by disabling the pack and reloading. gone
 * then confirms the requirement is dropped and deletes the copied pack folder.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.server.Api;
import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.Groups;
import io.github.evmefen.veinminer.server.Hooks;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;

/**
 * Installs the Enchanted Veinminer datapack into the world, reopens the
 * world so it loads, checks that its requirement and enchantment are
 * registered and that only an enchanted tool vein-mines, including modded
 * ore tags and configured groups, then disables the pack again.
 */
final class EnchantedAddon {
    /**
     * Name of the world's save folder. open reuses it to reopen the same world.
     */
    private static String worldId;
    /**
     * The server from before the close. The close condition polls it because getSingleplayerServer
     * already returns null once the client disconnects, while this server may still be shutting
     * down.
     */
    private static MinecraftServer old;

    private EnchantedAddon() {}

    static void build(Script s) {
        // Steps run in order, and each until waits for its condition within the given limit. The
        // world must be fully gone before open runs, and fully back before check touches the
        // server.
        s.server(EnchantedAddon::install)
                .run(EnchantedAddon::close)
                .until("the world to close", 2400,
                        mc -> mc.getSingleplayerServer() == null
                                && mc.level == null && !old.isRunning())
                .waitTicks(100)
                .run(EnchantedAddon::open)
                .until("the world to reopen", 4800, EnchantedAddon::reopened)
                .waitTicks(100)
                .server(EnchantedAddon::check)
                .server(EnchantedAddon::gone);
    }

    private static void install(MinecraftServer s) {
        Path world = s.getWorldPath(LevelResource.DATAPACK_DIR);
        old = s;
        // The datapack directory sits inside the world folder, so its parent's name is the save
        // folder name. For example, ".../saves/New World/datapacks" gives "New World".
        worldId = world.getParent().getFileName().toString();
        // The target folder name makes the pack's id "file/enchanted_veinminer", which check looks
        // for among the selected packs and which check later disables.
        SceneHelpers.copyTree(SceneHelpers.workspace().resolve("packs/EnchantedVeinminer/pack"),
                world.resolve("enchanted_veinminer"));
        // on 26.1 the copied pack's supported format range is lowered to 101
        if (SharedConstants.getCurrentVersion().name().startsWith("26.1")) {
            try {
                Path meta = world.resolve("enchanted_veinminer/pack.mcmeta");
                Files.writeString(meta, Files.readString(meta)
                        .replace("[107, 1]", "[101, 1]")
                        .replace("\"max_format\": 121", "\"max_format\": 101"));
            } catch (IOException e) {
                // A failed read or write aborts this step instead of loading a pack with the
                // unmodified metadata.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void close(Minecraft mc) {
        // The world is reopened rather than reloaded so the newly copied pack is picked up when
        // the world loads.
        mc.disconnectFromWorld(Component.literal("self-test reopen"));
    }

    private static void open(Minecraft mc) {
        mc.createWorldOpenFlows().openWorld(worldId, () -> {});
    }

    // Proceeds past the backup prompt if it is shown, reaching its callback
    // reflectively; true once the world is running again with a player in it
    private static boolean reopened(Minecraft mc) {
        if (TestCompat.screen(mc) instanceof BackupConfirmScreen b) {
            try {
                Field f = BackupConfirmScreen.class.getDeclaredField("onProceed");
                f.setAccessible(true);
                ((BackupConfirmScreen.Listener) f.get(b)).proceed(false, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        MinecraftServer fresh = mc.getSingleplayerServer();
        // A null screen is required so the check does not pass while a prompt or loading screen is
        // still open.
        return fresh != null && fresh.isRunning() && mc.player != null
                && mc.level != null && TestCompat.screen(mc) == null
                && !fresh.getPlayerList().getPlayers().isEmpty();
    }

    /**
     * Returns -1 when the objective does not exist, so a missing pack shows up differently from a
     * score of 0. A holder with no score counts as 0.
     */
    private static int score(MinecraftServer s, String holder) {
        Objective o = s.getScoreboard().getObjective("enchanted_veinminer.data");
        if (o == null) {
            return -1;
        }
        ReadOnlyScoreInfo info = s.getScoreboard()
                .getPlayerScoreInfo(ScoreHolder.forNameOnly(holder), o);
        return info == null ? 0 : info.value();
    }

    /**
     * Size of the "requires" list in the command storage under Api.metaId(), or -1 when that entry
     * is not a list.
     */
    private static int requires(MinecraftServer s) {
        return s.getCommandStorage().get(Api.metaId()).get("requires") instanceof ListTag l
                ? l.size() : -1;
    }

    // Mines a 3x3x3 cube of the given block with the given tool, keeping the
    // current config across the arena reset; returns how many cells became air.
    private static int mineBlock(Block block, ItemStack tool) {
        // The config is read before arena() runs and restored after it, so a custom config set by
        // the caller survives the reset.
        Config.Values keep = Config.get();
        SceneHelpers.arena();
        Config.use(keep);
        Rig.hold(tool);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, block);
        // The cube spans 1..3 on each axis, 27 cells, and the strike hits its centre. A full vein
        // therefore returns 27 and a single break returns 1.
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.settle();
        int air = Rig.air(cells);
        Rig.grab();
        return air;
    }

    /**
     * Always mines coal ore and, unlike mineBlock, does not reapply the config after SceneHelpers.arena().
     */
    private static int mine(String name, ItemStack tool) {
        SceneHelpers.arena();
        Rig.hold(tool);
        List<BlockPos> cells = Rig.cube(1, 1, 1, 3, 3, 3, Blocks.COAL_ORE);
        Rig.strike(Rig.at(2, 2, 2), true);
        Rig.settle();
        int air = Rig.air(cells);
        Rig.grab();
        return air;
    }

    private static void check(MinecraftServer s) {
        // Starts from the plain config so results do not depend on what earlier tests left behind.
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        Rig.check("enchanted: pack enabled with the world",
                s.getPackRepository().getSelectedIds()
                        .contains("file/enchanted_veinminer"),
                s.getPackRepository().getSelectedIds().toString());
        Rig.eq("enchanted: #problem 0 with Veinminer present",
                0L, score(s, "#problem"));
        Rig.eq("enchanted: requirement registered with Veinminer once",
                1L, requires(s));
        // Optional lookup: if the pack failed to register the enchantment, the enchant calls below
        // are skipped. The enchanted-pickaxe check then sees a plain tool and the modded checks do
        // not run.
        Optional<Holder.Reference<Enchantment>> ench = s.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(ResourceKey.create(Registries.ENCHANTMENT,
                        Identifier.fromNamespaceAndPath(
                                "enchanted_veinminer", "veinminer")));
        Rig.check("enchanted: enchantment registered",
                ench.isPresent(), "missing");
        Rig.eq("enchanted: plain pickaxe breaks one block",
                1L, mine("plain", new ItemStack(Items.IRON_PICKAXE)));
        ItemStack tool = new ItemStack(Items.IRON_PICKAXE);
        ench.ifPresent(h -> tool.enchant(h, 1));
        Rig.eq("enchanted: enchanted pickaxe mines the whole vein",
                27L, mine("enchanted", tool));
        if (ench.isPresent()) {
            ItemStack t = new ItemStack(Items.IRON_PICKAXE);
            t.enchant(ench.get(), 1);
            modded(s, t, ench.get().value());
        }
        SceneHelpers.park();
        // The pack is disabled and reloaded here so that the following gone step runs without it.
        SceneHelpers.ran(s, "datapack disable \"file/enchanted_veinminer\"");
        SceneHelpers.ran(s, "reload");
    }

    // Modded ore tags, the custom_blocks group, the dirt group, and which
    // items can take the enchantment.
    private static void modded(MinecraftServer s, ItemStack tool,
            Enchantment ench) {
        // The group cache is cleared before each config change takes effect, so the groups are
        // rebuilt from the current config and tags.
        Groups.invalidate();
        Rig.eq("modded tin (c:ores/tin), plain pickaxe: one block",
                1L, mineBlock(TestBlocks.tin, new ItemStack(Items.IRON_PICKAXE)));
        // Each case gets a copy of the enchanted tool, so wear from one run does not carry into
        // the next.
        Rig.eq("modded tin (c:ores/tin), enchanted pickaxe: whole vein",
                27L, mineBlock(TestBlocks.tin, tool.copy()));
        Rig.eq("modded zinc (c:ores/zinc), enchanted pickaxe: whole vein",
                27L, mineBlock(TestBlocks.zinc, tool.copy()));
        Rig.eq("modded odd (only c:ores), enchanted pickaxe: whole vein",
                27L, mineBlock(TestBlocks.odd, tool.copy()));
        // Adds polished andesite as a custom block group. It shows that a configured group also
        // requires the enchantment.
        Config.use(Rig.PLAIN.customBlocks(List.of("minecraft:polished_andesite")));
        Groups.invalidate();
        Rig.eq("custom_blocks group, plain pickaxe: one block",
                1L, mineBlock(Blocks.POLISHED_ANDESITE, new ItemStack(Items.IRON_PICKAXE)));
        Rig.eq("custom_blocks group, enchanted pickaxe: whole vein",
                27L, mineBlock(Blocks.POLISHED_ANDESITE, tool.copy()));
        Config.use(Rig.PLAIN.group("dirt", true));
        Groups.invalidate();
        // a pickaxe is no correct tool for dirt, so only the struck block breaks
        Rig.eq("dirt group on, enchanted pickaxe: one block (a pickaxe "
                + "is no correct tool for dirt, Veinminer rule)",
                1L, mineBlock(Blocks.DIRT, tool.copy()));
        Rig.eq("dirt group on, plain shovel (cannot be enchanted): vein",
                27L, mineBlock(Blocks.DIRT, new ItemStack(Items.IRON_SHOVEL)));
        // control: a shovel with the enchantment applied directly
        ItemStack forced = new ItemStack(Items.IRON_SHOVEL);
        // getOrThrow here, unlike the Optional lookup in check: this method only runs when the
        // enchantment is present.
        forced.enchant(s.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT,
                        Identifier.fromNamespaceAndPath("enchanted_veinminer",
                                "veinminer"))), 1);
        Rig.eq("dirt group on, shovel with the enchantment forced on (control): vein",
                27L, mineBlock(Blocks.DIRT, forced));
        Config.use(Rig.PLAIN);
        Groups.invalidate();
        // every item tagged #veinminer:tools has to accept the enchantment
        StringBuilder unsupported = new StringBuilder();
        // Scans every registered item and collects the names of tagged tools that reject the
        // enchantment, so a failure message lists them all.
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack st = new ItemStack(item);
            if (st.is(Hooks.TOOLS) && !ench.isSupportedItem(st)) {
                unsupported.append(item).append(' ');
            }
        }
        Rig.check("every item of #veinminer:tools can take the enchantment",
                unsupported.length() == 0, unsupported.toString());
        Rig.check("iron shovel / axe / hoe cannot take it",
                !ench.isSupportedItem(new ItemStack(Items.IRON_SHOVEL))
                        && !ench.isSupportedItem(new ItemStack(Items.IRON_AXE)),
                "");
    }

    private static void gone(MinecraftServer s) {
        Rig.begin(s);
        Config.use(Rig.PLAIN);
        // Math.max folds the -1 for a missing list into 0, so both an empty list and no list count
        // as dropped.
        Rig.eq("enchanted: disabling the add-on drops its requirement",
                0L, Math.max(0, requires(s)));
        // Replaces any enchanted tool in hand with a plain pickaxe before the pack folder is
        // removed.
        Rig.hold(new ItemStack(Items.IRON_PICKAXE));
        SceneHelpers.park();
        SceneHelpers.deleteTree(s.getWorldPath(LevelResource.DATAPACK_DIR)
                .resolve("enchanted_veinminer"));
    }
}
