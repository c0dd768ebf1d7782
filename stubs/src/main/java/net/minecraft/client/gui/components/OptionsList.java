// Stand-in for Minecraft's OptionsList: the scrolling list of an options screen, rows 25 pixels
// apart holding a header, one wide widget or two options side by side.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class OptionsList extends AbstractWidget implements ContainerEventHandler {
    private static final int ROW = 25;

    private final Minecraft minecraft;
    private final List<Entry> entries = new ArrayList<>();
    private double scroll;
    private @Nullable GuiEventListener focused;

    public OptionsList(Minecraft minecraft, int width, Screen screen) {
        super(0, 32, width, screen.height - 64, Component.empty());
        this.minecraft = minecraft;
    }

    public void addHeader(Component text) {
        entries.add(new Entry(text, List.of()));
        place();
    }

    public void addBig(AbstractWidget widget) {
        widget.setX(getWidth() / 2 - 155);
        widget.setWidth(310);
        entries.add(new Entry(null, List.of(widget)));
        place();
    }

    public void addSmall(OptionInstance<?>[] options) {
        for (int i = 0; i < options.length; i += 2) {
            List<AbstractWidget> row = new ArrayList<>();
            row.add(options[i].createButton(getWidth() / 2 - 155, 0, 150));
            if (i + 1 < options.length) row.add(options[i + 1].createButton(getWidth() / 2 + 5, 0, 150));
            entries.add(new Entry(null, row));
        }
        place();
    }

    @Override
    public List<Entry> children() {
        return entries;
    }

    public void setScrollAmount(double amount) {
        scroll = Math.clamp(amount, 0, Math.max(0, entries.size() * ROW + 8 - getHeight()));
        place();
    }

    /** Puts every row at its scrolled place; rows outside the list area are hidden. */
    private void place() {
        for (int i = 0; i < entries.size(); i++) {
            int top = getY() + 4 + i * ROW - (int) scroll;
            Entry e = entries.get(i);
            e.top = top;
            for (AbstractWidget w : e.widgets) {
                w.setY(top);
                w.visible = top >= getY() && top + 20 <= getY() + getHeight();
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return ContainerEventHandler.super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return ContainerEventHandler.super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolls a whole row per wheel step; Minecraft's list scrolls half a row height per step.
        setScrollAmount(scroll - scrollY * ROW);
        return true;
    }

    @Override
    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        this.focused = focused;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (Entry e : entries) {
            // A row only partly inside the list is skipped whole, and place() hides its widgets,
            // where Minecraft draws such a row clipped to the list.
            if (e.top < getY() || e.top + 20 > getY() + getHeight()) continue;
            if (e.header != null) {
                String text = e.header.getString();
                g.text(minecraft.font, text, getWidth() / 2 - minecraft.font.width(text) / 2, e.top + 6, 0xFFFFFFFF);
            }
            for (AbstractWidget w : e.widgets) w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    protected String kind() {
        return "list";
    }

    /** One row: a header text, or its widgets. */
    public static final class Entry implements ContainerEventHandler {
        private final @Nullable Component header;
        private final List<AbstractWidget> widgets;
        private int top;
        private @Nullable GuiEventListener focused;

        Entry(@Nullable Component header, List<AbstractWidget> widgets) {
            this.header = header;
            this.widgets = widgets;
        }

        @Override
        public List<AbstractWidget> children() {
            return widgets;
        }

        @Override
        public @Nullable GuiEventListener getFocused() {
            return focused;
        }

        @Override
        public void setFocused(@Nullable GuiEventListener focused) {
            this.focused = focused;
        }
    }
}
