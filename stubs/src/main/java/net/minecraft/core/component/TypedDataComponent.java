// Stand-in for Minecraft's TypedDataComponent: one component of a stack, its type with its value.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
