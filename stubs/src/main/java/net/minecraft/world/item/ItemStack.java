// Stand-in for Minecraft's ItemStack: an item, a count, wear, components and enchantments. Compared by
// identity where the game does.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final @Nullable Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int n) {
        count -= n;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.components.putAll(components);
        c.enchantments.putAll(enchantments);
        return c;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.isIn(tag, getItem());
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        if (type == DataComponents.TOOL && !isEmpty()) return (T) item.tool();
        return null;
    }

    /** Every component it has, the item's tool included. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentMap getComponents() {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        Tool tool = get(DataComponents.TOOL);
        if (tool != null && !components.containsKey(DataComponents.TOOL)) out.add(new TypedDataComponent<>(DataComponents.TOOL, tool));
        components.forEach((type, value) -> out.add(new TypedDataComponent(type, value)));
        return new DataComponentMap(out);
    }

    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        components.put(type, value);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Kept apart from the components, so getComponents leaves them out; in the game
        // enchantments are a data component.
        enchantments.put(enchantment.value(), level);
    }

    /** The enchantment's level on this stack, 0 when it has none. */
    public int getEnchantmentLevel(ResourceKey<Enchantment> key) {
        return Enchantments.REGISTRY.get(key).map(h -> enchantments.getOrDefault(h.value(), 0)).orElse(0);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool == null ? 1.0f : tool.getMiningSpeed(state);
    }

    public boolean isDamageableItem() {
        return !isEmpty() && item.getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        // Only the floor is kept; the game also caps damage at the max damage.
        this.damage = Math.max(0, damage);
    }

    /** One use of a tool: wears it, and uses it up at its last point. */
    public void hurtAndBreak(int amount) {
        // Wear always applies here; the game lets the unbreaking enchantment skip some and spares
        // players in creative mode.
        if (!isDamageableItem()) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public Component getHoverName() {
        // Always the item's translated name; the game shows a custom name component first.
        return Component.translatable(getItem().getDescriptionId());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (isDamageableItem() ? " (damage " + damage + "/" + getMaxDamage() + ")" : "");
    }
}
