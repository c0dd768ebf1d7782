/*
 * Runs in-game checks on data-defined vein groups, comparing what GroupData holds and what
 * Groups.of reports against the expected results, then breaking fixture rows to count how many
 * blocks turn to air and which items drop. run drives every check except the reload ones in a
 * fixed order on shared state: the active Config, the loaded groups and the fixture world that Rig
 * builds and clears. The reload round trip is split across three calls. startReload records
 * GroupData.applied() and issues /reload, reloaded polls until that count rises, and afterReload
 * then checks that the file groups replaced the single group directLoad applied.
 */
package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;

import io.github.evmefen.veinminer.server.Config;
import io.github.evmefen.veinminer.server.GroupData;
import io.github.evmefen.veinminer.server.GroupDef;
import io.github.evmefen.veinminer.server.Groups;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The data groups: extending a built-in group, a new group, the per-group cap, the
 * {@code veinminer:never} tag, empty and missing tags, malformed files, a group loaded directly,
 * and the {@code /reload} round trip.
 */
final class GroupsScene {

    private GroupsScene() {
    }

    /**
     * directLoad must stay last, because it replaces every loaded group with the lone "direct"
     * group, and the earlier steps read the file groups. Groups.invalidate runs first so the group
     * table is rebuilt from the groups loaded at that point.
     */
    static void run(MinecraftServer server) {
        Rig.begin(server);
        Config.use(Rig.PLAIN);
        Groups.invalidate();
        loaded();
        extendsBuiltIn();
        newGroup();
        perGroupCap();
        never();
        empty();
        malformed();
        directLoad();
        Rig.clear();
    }

    /** The first half of the reload round trip: runs {@code /reload}. */
    static void startReload(MinecraftServer server) {
        // The count is saved before the command runs, so any later apply, including the one the
        // reload causes, pushes it above this value.
        appliedBefore = GroupData.applied();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "reload");
    }

    private static int appliedBefore;

    /**
     * Polled between ticks. It turns true once GroupData has applied groups at least once more
     * since startReload.
     */
    static boolean reloaded() {
        return GroupData.applied() > appliedBefore;
    }

    /** The data groups are back, straight from the files — and the table follows them. */
    static void afterReload(MinecraftServer server) {
        Rig.begin(server);
        Config.use(Rig.PLAIN);
        // "direct" must be absent here, because it came only from directLoad's in-memory apply and
        // not from a file.
        Rig.check("reload: the files are back",
                GroupData.groups().keySet().containsAll(List.of("coal", "test_new", "test_cap",
                        "test_empty", "test_missing")) && !GroupData.groups().containsKey("direct"),
                GroupData.groups().keySet().toString());
        Rig.check("reload: the table follows", "coal".equals(Groups.of(TestBlocks.ext))
                && "test_new".equals(Groups.of(TestBlocks.ga)),
                Groups.of(TestBlocks.ext) + "/" + Groups.of(TestBlocks.ga));
        // A data group still veins after the reload.
        Rig.hold(Rig.pick(0, 0));
        // A row of 6 group blocks along x, struck at its first cell; all 6 turning to air shows
        // the rebuilt table still drives the vein.
        List<BlockPos> cells = Rig.cube(0, 1, 1, 6, 1, 1, TestBlocks.ga);
        Rig.strike(cells.get(0), true);
        Rig.eq("reload: a data group still veins", 6L, Rig.air(cells));
        Rig.grab();
        Rig.clear();
    }

    /**
     * Builds a block tag key from a namespace and a path, so the fixtures' tag membership can be
     * checked directly.
     */
    private static TagKey<Block> tag(String ns, String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(ns, path));
    }

    private static void loaded() {
        Rig.check("data groups loaded from the data files",
                GroupData.groups().keySet().containsAll(List.of(
                        "coal", "test_new", "test_cap", "test_empty", "test_missing")),
                GroupData.groups().keySet().toString());
        // The second argument is the fallback: test_cap's file sets 5, so 5 comes back, while
        // test_new sets none and gets the 64 passed in.
        Rig.eq("test_cap file: max_blocks 5", 5L, GroupData.cap("test_cap", 64));
        Rig.eq("no cap in the file: the config's", 64L, GroupData.cap("test_new", 64));
        // Only checks that the group is present, on the basis that a file with a null xp_toggle
        // would not have loaded had it been refused.
        Rig.check("xp_toggle null in the file is accepted",
                GroupData.groups().containsKey("test_cap"), "test_cap missing");
    }

    private static void extendsBuiltIn() {
        Rig.check("extend: fixture block joins coal", "coal".equals(Groups.of(TestBlocks.ext)),
                String.valueOf(Groups.of(TestBlocks.ext)));
        Rig.check("extend: coal ore is still coal", "coal".equals(Groups.of(Blocks.COAL_ORE)),
                String.valueOf(Groups.of(Blocks.COAL_ORE)));
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // A row of 3 coal ore, then 2 of the fixture block, then 3 deepslate coal ore, 8 cells in
        // all. The vein can only reach the deepslate ore by passing through the added blocks, so
        // all 8 breaking proves they joined coal.
        List<BlockPos> cells = Rig.cube(0, 1, 1, 3, 1, 1, Blocks.COAL_ORE);
        cells.addAll(Rig.cube(3, 1, 1, 2, 1, 1, TestBlocks.ext));
        cells.addAll(Rig.cube(5, 1, 1, 3, 1, 1, Blocks.DEEPSLATE_COAL_ORE));
        Rig.strike(cells.get(0), true);
        Rig.eq("extend: coal and the added block vein together", 8L, Rig.air(cells));
        Rig.Loot loot = Rig.grab();
        // The 6 coal come from the 3 plain and 3 deepslate ores.
        Rig.eq("extend: coal items", 6L, loot.count(Items.COAL));
        Rig.eq("extend: added block items", 2L, loot.count(TestBlocks.ext.asItem()));
    }

    private static void newGroup() {
        Block tinTagged = TestBlocks.win;
        Rig.check("rule 1: the fixture is also in #c:ores/tin",
                tinTagged.defaultBlockState().is(tag("c", "ores/tin")), "not in the tin tag");
        Rig.check("new group: a block of it", "test_new".equals(Groups.of(TestBlocks.ga)),
                String.valueOf(Groups.of(TestBlocks.ga)));
        // The data group beats the #c:ores/tin group.
        Rig.check("rule 1: the data group beats #c:ores/tin", "test_new".equals(Groups.of(tinTagged)),
                String.valueOf(Groups.of(tinTagged)));
        // A size of 2 means both fixture blocks, ga and the tin-tagged one, counted toward
        // test_new.
        Rig.check("new group: listed",
                Groups.sizes().getOrDefault("test_new", 0) == 2, Groups.sizes().toString());
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        List<BlockPos> cells = Rig.cube(0, 1, 1, 3, 1, 1, TestBlocks.ga);
        cells.addAll(Rig.cube(3, 1, 1, 3, 1, 1, tinTagged));
        // Two plain tin blocks touch the end of the row at x 6 and 7. They stay standing because
        // they belong to a different group, even though they sit next to the vein.
        List<BlockPos> other = Rig.cube(6, 1, 1, 2, 1, 1, TestBlocks.tin);
        Rig.strike(cells.get(0), true);
        Rig.eq("new group: both blocks vein", 6L, Rig.air(cells));
        Rig.eq("new group: the tin next to it stays", 0L, Rig.air(other));
        Rig.Loot loot = Rig.grab();
        Rig.eq("new group: items", 3L, loot.count(TestBlocks.ga.asItem()));
        Rig.eq("new group: items of the second block", 3L, loot.count(tinTagged.asItem()));
    }

    private static void perGroupCap() {
        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // Ten capped blocks in a row: the vein stops at 5, the struck block plus 4.
        List<BlockPos> cells = Rig.cube(0, 1, 1, 10, 1, 1, TestBlocks.cap);
        Rig.strike(cells.get(0), true);
        Rig.eq("cap 5 file: the struck block and 4 more", 5L, Rig.air(cells));
        Rig.grab();

        // A cap from the file wins over a lower config cap.
        Rig.clear();
        // The config cap drops to 2 for the next two strikes, and it is reset to PLAIN at the end
        // so the later steps run under the usual config.
        Config.use(Rig.PLAIN.maxBlocks(2));
        cells = Rig.cube(0, 1, 1, 10, 1, 1, TestBlocks.cap);
        Rig.strike(cells.get(0), true);
        Rig.eq("cap 5 file above the config's 2: the file wins", 5L, Rig.air(cells));
        Rig.grab();

        // A group without a cap of its own takes the config's.
        Rig.clear();
        cells = Rig.cube(0, 1, 1, 10, 1, 1, Blocks.COAL_ORE);
        Rig.strike(cells.get(0), true);
        Rig.eq("no cap in the file: the config's 2", 2L, Rig.air(cells));
        Rig.grab();
        Config.use(Rig.PLAIN);
        Rig.clear();
    }

    /**
     * {@code veinminer:never}: a block in it breaks alone, and it stops a vein of other blocks that
     * runs into it.
     */
    private static void never() {
        Block never = TestBlocks.never;
        // The fixture is in both the tin tag and the never tag; the never tag wins.
        Rig.check("never: the fixture is in #c:ores/tin",
                never.defaultBlockState().is(tag("c", "ores/tin")), "not in the tin tag");
        Rig.check("never: the fixture is in #veinminer:never",
                never.defaultBlockState().is(GroupData.NEVER), "not in the never tag");
        Rig.check("never: in no group", Groups.of(never) == null, String.valueOf(Groups.of(never)));

        Rig.clear();
        Rig.hold(Rig.pick(0, 0));
        // A row of 5 never-tagged blocks: only the struck one breaks.
        List<BlockPos> row = Rig.cube(0, 1, 1, 5, 1, 1, never);
        Rig.strike(row.get(0), true);
        Rig.eq("never: breaks alone, no vein", 1L, Rig.air(row));
        Rig.grab();

        Rig.clear();
        List<BlockPos> tin = Rig.cube(0, 1, 1, 7, 1, 1, TestBlocks.tin);
        // The never block at index 3 splits the 7-block tin row. Indices 0 to 2 break, giving 3,
        // while index 3 and the tin at 4 to 6 behind it stay, giving 0, because the vein cannot
        // pass through it.
        Rig.set(tin.get(3), never.defaultBlockState());
        Rig.strike(tin.get(0), true);
        Rig.eq("never: the tin before it veins", 3L, Rig.air(tin.subList(0, 3)));
        Rig.eq("never: it and the tin behind it stay", 0L, Rig.air(tin.subList(3, 7)));
        Rig.grab();
        Rig.clear();
    }

    /** A group file with an empty tag loads — it just holds no block. */
    private static void empty() {
        Rig.check("empty tag: the group file loaded",
                GroupData.groups().containsKey("test_empty"),
                GroupData.groups().keySet().toString());
        // A group that holds no block has no entry in Groups.sizes at all, rather than an entry of
        // 0.
        Rig.check("empty tag: no block in the group",
                !Groups.sizes().containsKey("test_empty"), Groups.sizes().toString());
        // A group naming a missing tag loads without error and holds no block.
        Rig.check("missing tag: no block, no error",
                GroupData.groups().containsKey("test_missing")
                        && !Groups.sizes().containsKey("test_missing"), Groups.sizes().toString());
    }

    /**
     * The refusals: not an object, no blocks, blocks that are not a tag id, a cap out of range or
     * not a whole number. Each one must be rejected.
     */
    private static void malformed() {
        // Nine inputs, each meant to fail a different rule: a non-object, no blocks key, a number
        // for blocks, an id without the leading #, a malformed id, a cap of 0, a cap of 5000, a
        // text cap and a fractional cap.
        String[] bad = {
                "[]",
                "{}",
                "{\"blocks\": 5}",
                "{\"blocks\": \"c:ores/tin\"}",
                "{\"blocks\": \"#Bad Id\"}",
                "{\"blocks\": \"#veinminer:test/capped\", \"max_blocks\": 0}",
                "{\"blocks\": \"#veinminer:test/capped\", \"max_blocks\": 5000}",
                "{\"blocks\": \"#veinminer:test/capped\", \"max_blocks\": \"ten\"}",
                "{\"blocks\": \"#veinminer:test/capped\", \"max_blocks\": 2.5}",
        };
        int rejected = 0;
        for (String b : bad) {
            if (GroupDef.parse(JsonParser.parseString(b)).isError()) {
                rejected++;
            }
        }
        // The test passes only if every input is refused; one input that parses makes rejected
        // fall short of bad.length.
        Rig.eq("malformed group files are rejected", bad.length, rejected);
        Rig.check("a good file parses", GroupDef.parse(JsonParser.parseString(
                "{\"blocks\":\"#veinminer:test/capped\",\"max_blocks\":7,\"xp_toggle\":null}"))
                .result().map(d -> d.maxBlocks() == 7).orElse(false), "no");
    }

    /**
     * Group files parsed and applied directly, without a reload: the malformed one is left out,
     * the loaded one replaces the groups, and the table rebuilds with it at once.
     */
    private static void directLoad() {
        // One valid group and one whose blocks value is a number, so exactly one entry should be
        // skipped.
        Map<String, String> files = Map.of(
                "veinminer:direct", "{\"blocks\":\"#veinminer:test/extend_coal\",\"max_blocks\":3}",
                "veinminer:broken", "{\"blocks\": 7}");
        Map<Identifier, GroupDef> defs = new HashMap<>();
        int ignored = 0;
        for (Map.Entry<String, String> e : files.entrySet()) {
            JsonElement json = JsonParser.parseString(e.getValue());
            DataResult<GroupDef> parsed = GroupDef.parse(json);
            if (parsed.isError()) {
                ignored++;
                continue;
            }
            // The file key becomes the map key as an Identifier; GroupData then lists the group by
            // path alone, as "direct".
            defs.put(Identifier.parse(e.getKey()), parsed.getOrThrow());
        }
        Rig.eq("direct load: the malformed file is left out", 1L, ignored);
        // Replaces every loaded group with just this one, with no reload involved.
        GroupData.apply(defs);
        Rig.check("direct load: only the loaded group exists",
                GroupData.groups().keySet().equals(Set.of("direct")), GroupData.groups().keySet().toString());
        // ext now resolves to "direct", since its tag is the one direct names, and ga resolves to
        // nothing, since test_new is gone.
        Rig.check("direct load: the table follows at once",
                "direct".equals(Groups.of(TestBlocks.ext)) && Groups.of(TestBlocks.ga) == null,
                Groups.of(TestBlocks.ext) + "/" + Groups.of(TestBlocks.ga));
        Rig.hold(Rig.pick(0, 0));
        // Eight ext blocks in a row, struck at one end, stop after 3 because of direct's
        // max_blocks of 3.
        List<BlockPos> cells = Rig.cube(0, 1, 1, 8, 1, 1, TestBlocks.ext);
        Rig.strike(cells.get(0), true);
        Rig.eq("direct load: its cap 3 applies", 3L, Rig.air(cells));
        Rig.grab();
        Rig.clear();
    }
}
