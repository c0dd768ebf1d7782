// Stand-in for Minecraft's ItemStack: an item, a count, wear and components. Compared by identity
// where the game does.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final @Nullable Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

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

    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        components.put(type, value);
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
        this.damage = Math.max(0, damage);
    }

    /** One use of a tool: wears it, and uses it up at its last point. */
    public void hurtAndBreak(int amount) {
        if (!isDamageableItem()) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public Component getHoverName() {
        return Component.translatable(getItem().getDescriptionId());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (isDamageableItem() ? " (damage " + damage + "/" + getMaxDamage() + ")" : "");
    }
}
