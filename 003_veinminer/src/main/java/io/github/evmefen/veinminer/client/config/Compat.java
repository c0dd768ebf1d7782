package io.github.evmefen.veinminer.client.config;

import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Version-sensitive client calls, gathered in one place.
 */
final class Compat {

    private Compat() {
    }

    static Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    static void setScreen(Minecraft mc, Screen screen) {
        mc.gui.setScreen(screen);
    }

    /**
     * A header in the options list.
     */
    static void header(OptionsList list, String text) {
        list.addHeader(Component.literal(text));
    }

    /**
     * A big button in the options list.
     */
    static void button(OptionsList list, AbstractWidget button) {
        list.addBig(button);
    }

    static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x, y, color);
    }

    static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }

    /**
     * Draws no background of its own.
     */
    static void background(Screen screen, GuiGraphicsExtractor g) {
    }

    /**
     * Stashes a hover tooltip for the next frame at the given position.
     */
    static void tooltip(GuiGraphicsExtractor g, Font font, Component tip, int mouseX, int mouseY) {
        // Lasts only one frame, so it has to be set again every frame while hovered.
        g.setTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    /**
     * The toast id for notices the player should see.
     */
    static final SystemToast.SystemToastId NOTICE = new SystemToast.SystemToastId(8000L);

    static void notice(Minecraft mc, Component title, Component message) {
        // Every notice uses the same toast id, NOTICE.
        SystemToast.add(mc.gui.toastManager(), NOTICE, title, message);
    }

    /**
     * Block tags from the live registry.
     */
    static Stream<HolderSet.Named<Block>> blockTags() {
        // Read live on every call; nothing is cached here.
        return BuiltInRegistries.BLOCK.getTags();
    }

    /**
     * Adds no members; it only gives the listener type a shorter name.
     */
    interface Listener<T> extends OptionInstance.ValueUpdateListener<T> {
    }

    /**
     * Item tags from the live registry.
     */
    static Stream<HolderSet.Named<Item>> itemTags() {
        return BuiltInRegistries.ITEM.getTags();
    }

}
