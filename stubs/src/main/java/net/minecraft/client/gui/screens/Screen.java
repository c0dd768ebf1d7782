// Stand-in for Minecraft's Screen: a full-window GUI with its widgets, sized to the GUI-scaled
// window; it records its drawing each frame, hands clicks to the widget under the mouse and keys to
// the focused one, and closes on Escape.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class Screen implements ContainerEventHandler {
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private @Nullable GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Shown in the client at this GUI size: forgets its widgets and builds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public Component getTitle() {
        return title;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return ContainerEventHandler.super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and the arrow keys do not move the focus here, unlike Minecraft's screens; other
        // keys go only to the focused widget.
        return ContainerEventHandler.super.keyPressed(event);
    }

    /** Records one frame: the widgets, then the tooltip of the widget under the mouse. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // No background is recorded before the widgets, unlike Minecraft's screens.
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : renderables) {
            if (w.getTooltip() != null && w.isMouseOver(mouseX, mouseY)) {
                g.setTooltipForNextFrame(font, w.getTooltip().message(), mouseX, mouseY);
            }
        }
    }
}
