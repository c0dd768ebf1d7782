// Stand-in for Minecraft's OptionInstance: one option of an options screen (a caption, a value from
// a value set, a tooltip and a listener told of each change), shown as a cycling button or, for an
// int range, as a slider.
package net.minecraft.client;

import java.util.List;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    public static final ValueSet<Boolean> BOOLEAN_VALUES = new Cycle<>(List.of(true, false));

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final ValueUpdateListener<T> onValueUpdate;
    private T value;

    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString, ValueSet<T> values,
            T initial, ValueUpdateListener<T> onValueUpdate) {
        this.caption = Component.translatable(caption);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    /** An ON/OFF option shown as "Caption: ON". */
    public static OptionInstance<Boolean> createBoolean(String caption, TooltipSupplier<Boolean> tooltip, boolean initial,
            ValueUpdateListener<Boolean> onValueUpdate) {
        return new OptionInstance<>(caption, tooltip,
                (c, v) -> Component.empty().append(c).append(": ").append(v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF),
                BOOLEAN_VALUES, initial, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component text) {
        Tooltip tip = Tooltip.create(text);
        return value -> tip;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Unlike the game's set, there is no check that the value is in the value set, and the
        // listener is told even when the value is unchanged.
        this.value = value;
        onValueUpdate.onValueUpdate(value);
    }

    /** The widget showing this option at the given place. */
    public AbstractWidget createButton(int x, int y, int width) {
        return values.createButton(this, x, y, width);
    }

    private Component message() {
        return toString.toString(caption, value);
    }

    private void show(AbstractWidget w) {
        w.setMessage(message());
        w.setTooltip(tooltip.apply(value));
    }

    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueUpdateListener<T> {
        void onValueUpdate(T value);
    }

    public interface ValueSet<T> {
        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);
    }

    /** Whole numbers from min to max, on a slider. */
    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public AbstractWidget createButton(OptionInstance<Integer> option, int x, int y, int width) {
            AbstractWidget slider = new AbstractWidget(x, y, width, 20, Component.empty()) {
                @Override
                public void onClick(MouseButtonEvent event, boolean doubleClick) {
                    // the handle's travel is the width less 4 pixels at each end
                    double at = Math.clamp((event.x() - (getX() + 4)) / (getWidth() - 8), 0.0, 1.0);
                    // Only a click moves this slider, whereas the game's slider also follows drags
                    // and arrow keys.
                    option.set(minInclusive + (int) Math.round(at * (maxInclusive - minInclusive)));
                    option.show(this);
                }

                @Override
                protected String kind() {
                    return "slider";
                }
            };
            option.show(slider);
            return slider;
        }
    }

    /** A fixed list of values a button steps through. */
    record Cycle<T>(List<T> values) implements ValueSet<T> {
        @Override
        public AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width) {
            AbstractButton button = new AbstractButton(x, y, width, 20, Component.empty()) {
                @Override
                public void onPress(InputWithModifiers input) {
                    // Always steps forward, whereas the game's cycle button steps back when Shift
                    // is held.
                    option.set(values.get((values.indexOf(option.get()) + 1) % values.size()));
                    option.show(this);
                }
            };
            option.show(button);
            return button;
        }
    }
}
