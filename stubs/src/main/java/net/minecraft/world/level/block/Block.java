// Stand-in for Minecraft's Block: a block type, its states, drops (silk touch, fortune and the
// block_drops rule as in the game) and the part it plays when a player breaks it.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;

    private final Map<Map<?, ?>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    /** The item id this block drops instead of itself, and the experience range, for ores. */
    @Nullable Identifier dropId;
    /** How many of the drop item it drops (clay: 4 balls). */
    int dropCount = 1;
    /** Fortune adds to the drop (ores). */
    boolean fortuneBonus;
    int minXp;
    int maxXp;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        Map<Property<?>, Comparable<?>> first = new HashMap<>();
        for (Property<?> p : stateProperties()) first.put(p, p.getPossibleValues().get(0));
        defaultState = state(first);
    }

    /** The properties its states carry (none unless a block kind says). */
    protected List<Property<?>> stateProperties() {
        return List.of();
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    /** Its states: one for each combination of its properties' values. */
    public StateDefinition getStateDefinition() {
        List<BlockState> all = new ArrayList<>(List.of(state(Map.of())));
        for (Property<?> p : stateProperties()) {
            List<BlockState> next = new ArrayList<>();
            for (BlockState s : all) for (Comparable<?> v : p.getPossibleValues()) next.add(s.with(p, v));
            all = next;
        }
        return new StateDefinition(all);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The one state instance for these property values. */
    public final synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, values));
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    public FluidState fluid() {
        return FluidState.EMPTY;
    }

    @Override
    public Item asItem() {
        // Looks up the item that has the block's own id, where the game takes the item registered
        // for the block, so a block whose item has another id gets air here.
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The loot of one broken state: the drop item, or with silk touch or none the block's own item.
     *  Fortune n gives an ore's drop times 1 to n + 1 (the lower part likelier), drawn from the
     *  random sequence of the block's loot table (blocks/<path>). */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (dropId != null && params.tool.getEnchantmentLevel(Enchantments.SILK_TOUCH) == 0) {
            int count = dropCount;
            int fortune = params.tool.getEnchantmentLevel(Enchantments.FORTUNE);
            if (fortuneBonus && fortune > 0) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(this);
                Random random = params.level.getServer().getRandomSequences()
                        .get(Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
                count *= Math.max(0, random.nextInt(fortune + 2) - 1) + 1;
            }
            return List.of(new ItemStack(BuiltInRegistries.ITEM.getOptional(dropId).orElse(Items.AIR), count));
        }
        // Any block without a drop id drops its own item here whatever the tool, where the game
        // reads the block's loot table, so glass, leaves and gravel drop other things there.
        Item item = asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }

    /** Called on the server when this block was put somewhere. */
    public void onPlace(ServerLevel level, BlockPos pos) {
    }

    /** Called on the server when a neighbour of this block changed. */
    public void updateShape(ServerLevel level, BlockPos pos) {
    }

    /** A tick scheduled for this block there has come. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Called by the game after a player broke the block with the right tool: drops its loot. */
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack destroyedWith) {
        // Only drops here; the game also counts the mined-block statistic and adds food
        // exhaustion.
        dropResources(state, level, pos, blockEntity, player, destroyedWith);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be,
                                     @Nullable Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel sl) || !sl.getGameRules().get(GameRules.BLOCK_DROPS)) return;
        Block block = state.getBlock();
        for (ItemStack stack : block.getDrops(state, new LootParams.Builder(sl, pos, tool, breaker))) {
            popResource(level, pos, stack);
        }
        if (block.maxXp > 0 && tool.getEnchantmentLevel(Enchantments.SILK_TOUCH) == 0) {
            int xp = block.minXp + sl.getRandom().nextInt(block.maxXp - block.minXp + 1);
            if (xp > 0) ExperienceOrb.award(sl, Vec3.atCenterOf(pos), xp);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        // Lands at the exact centre with no motion, where the game jitters the spot and gives a
        // random velocity; the game also checks block_drops here.
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack, 0, 0, 0);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
