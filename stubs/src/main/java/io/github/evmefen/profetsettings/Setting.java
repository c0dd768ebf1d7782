// Stand-in for the Profet Settings library's Setting: one row of a settings page, a switch, a slider
// over whole numbers, a choice among labelled options, or an action button; it reads and writes the
// mod's value through the getter and setter the mod gives, and knows its default.
package io.github.evmefen.profetsettings;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

public final class Setting {
    enum Kind { BOOL, RANGE, CHOICE, ACTION }

    public final String key;
    public final String label;
    public final String desc;
    /** How a slider shows a value; null shows the number. */
    public Function<Integer, String> format;
    final Kind kind;
    String previewKind;
    private Supplier<Boolean> getBool;
    private Consumer<Boolean> setBool;
    private boolean defBool;
    private IntSupplier getInt;
    private IntConsumer setInt;
    int min;
    int max;
    private int defInt;
    String[] options;
    String button;
    Consumer<Screen> onPress;

    private Setting(Kind kind, String key, String label, String desc) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.desc = desc;
    }

    public static Setting bool(String key, String label, String desc, Supplier<Boolean> get, Consumer<Boolean> set, boolean def) {
        Setting s = new Setting(Kind.BOOL, key, label, desc);
        s.getBool = get;
        s.setBool = set;
        s.defBool = def;
        return s;
    }

    public static Setting range(String key, String label, String desc, int min, int max, IntSupplier get, IntConsumer set, int def) {
        Setting s = new Setting(Kind.RANGE, key, label, desc);
        s.min = min;
        s.max = max;
        s.getInt = get;
        s.setInt = set;
        s.defInt = def;
        return s;
    }

    public static Setting choice(String key, String label, String desc, String[] options, IntSupplier get, IntConsumer set, int def) {
        Setting s = new Setting(Kind.CHOICE, key, label, desc);
        s.options = options;
        s.min = 0;
        s.max = options.length - 1;
        s.getInt = get;
        s.setInt = set;
        s.defInt = def;
        return s;
    }

    /** A button; pressing it runs onPress with the settings screen as the parent to come back to. */
    public static Setting action(String key, String label, String desc, String buttonLabel, Consumer<Screen> onPress) {
        Setting s = new Setting(Kind.ACTION, key, label, desc);
        s.button = buttonLabel;
        s.onPress = onPress;
        return s;
    }

    /** Hovering the row shows the page's preview of that kind. */
    public Setting preview(String kind) {
        previewKind = kind;
        return this;
    }

    public Setting format(Function<Integer, String> format) {
        this.format = format;
        return this;
    }

    public boolean getBool() {
        return kind == Kind.BOOL && getBool.get();
    }

    public int getInt() {
        return kind == Kind.RANGE || kind == Kind.CHOICE ? getInt.getAsInt() : 0;
    }

    /** The value differs from the default. */
    public boolean changed() {
        return switch (kind) {
            case BOOL -> getBool() != defBool;
            case RANGE, CHOICE -> getInt() != defInt;
            case ACTION -> false;
        };
    }

    void setBool(boolean v) {
        setBool.accept(v);
    }

    /** Sets a slider or choice, kept within its range. */
    void setInt(int v) {
        setInt.accept(Math.clamp(v, min, max));
    }

    void reset() {
        if (kind == Kind.BOOL) setBool(defBool);
        else if (kind != Kind.ACTION) setInt(defInt);
    }

    /** A preset's value for this row: a Boolean for a switch, a number for a slider or choice. */
    void apply(Object value) {
        if (kind == Kind.BOOL) setBool((Boolean) value);
        else if (kind != Kind.ACTION) setInt(((Number) value).intValue());
    }

    /** The value as the row shows it. */
    String valueText() {
        return switch (kind) {
            case BOOL -> I18n.get(getBool() ? "profet_settings.ui.on" : "profet_settings.ui.off");
            case RANGE -> format != null ? format.apply(getInt()) : Integer.toString(getInt());
            case CHOICE -> options[getInt()];
            case ACTION -> button;
        };
    }
}
