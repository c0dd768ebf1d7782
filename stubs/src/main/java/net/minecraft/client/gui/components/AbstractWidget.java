// Stand-in for Minecraft's AbstractWidget: a box on a screen with a message, a tooltip, and the
// active and visible flags; takes left clicks inside it. Its drawing is recorded as a sprite.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true;
    public boolean visible = true;
    private int x;
    private int y;
    private int width;
    private final int height;
    private Component message;
    private @Nullable Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public @Nullable Tooltip getTooltip() {
        return tooltip;
    }

    /** What a click inside the widget does; nothing by default. */
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // Minecraft plays the widget's click sound before onClick; nothing is played here.
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (visible) g.sprite(Identifier.withDefaultNamespace("widget/" + kind()), x, y, width, height, active ? -1 : 0xFFA0A0A0);
    }

    /** The widget's kind as the console prints it. */
    protected String kind() {
        return "widget";
    }

    @Override
    public String toString() {
        return kind() + " \"" + message.getString() + "\" at " + x + "," + y + " " + width + "x" + height
                + (active ? "" : " inactive") + (focused ? " focused" : "");
    }
}
