// Stand-in for Minecraft's ContainerEventHandler: a part that hands input on to its children
// (clicks to the first child that takes them, keys to the focused one).
package net.minecraft.client.gui.components.events;

import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.jspecify.annotations.Nullable;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    default @Nullable GuiEventListener getFocused() {
        return null;
    }

    default void setFocused(@Nullable GuiEventListener focused) {
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children())) {
            // Only the focus moves on a click here; Minecraft also starts dragging when the left
            // button is used.
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseReleased(event)) return true;
        }
        return false;
    }

    @Override
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.keyPressed(event);
    }
}
