// Stand-in for the Profet Settings library's ModDef: a mod's settings page as data, its name and
// version, groups of rows, presets with their preview cards, preview scenes by kind, the bug-report
// repository and diagnostics, the lock note, and the hooks run on each change and on Cancel.
package io.github.evmefen.profetsettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class ModDef {
    public final String id;
    final String name;
    final String listName;
    final String version;
    final String tagline;
    final String iconId;
    String issues;
    Supplier<String> locked = () -> null;
    Supplier<String> diagnostics;
    /** Run after any row changes. */
    public Runnable onChange = () -> { };
    /** Taken when the page opens; the Runnable it gives puts those values back (Cancel). */
    public Supplier<Runnable> snapshot = () -> () -> { };
    public final List<Preset> presets = new ArrayList<>();
    /** Preview factories by kind. */
    public final Map<String, Function<ModDef, Preview>> previews = new LinkedHashMap<>();
    /** Preset name to {preview kind, note}. */
    final Map<String, String[]> presetPreviews = new LinkedHashMap<>();
    final List<Group> groups = new ArrayList<>();

    /** A named set of values; numbers are slider or choice positions, any other value a switch. */
    public record Preset(String name, Map<String, Object> values) {
    }

    record Group(String title, List<Setting> rows) {
    }

    public ModDef(String id, String name, String listName, String version, String tagline, String iconId) {
        this.id = id;
        this.name = name;
        this.listName = listName;
        this.version = version;
        this.tagline = tagline;
        this.iconId = iconId;
    }

    /** The GitHub repository ("owner/name") bug reports go to. */
    public ModDef issues(String ownerRepo) {
        issues = ownerRepo;
        return this;
    }

    /** A non-null note locks every row and is shown on the page. */
    public ModDef locked(Supplier<String> note) {
        locked = note;
        return this;
    }

    public ModDef group(String title, Setting... rows) {
        groups.add(new Group(title, List.of(rows)));
        return this;
    }

    /** Extra lines for bug reports. */
    public ModDef diagnostics(Supplier<String> lines) {
        diagnostics = lines;
        return this;
    }

    /** A preset from key, value pairs, applied over the defaults. */
    public ModDef preset(String name, Object... keyValuePairs) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) values.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        presets.add(new Preset(name, values));
        return this;
    }

    /** Hovering the preset's card shows the preview of that kind, titled with the preset's name, with the note. */
    public ModDef presetPreview(String presetName, String kind, String note) {
        presetPreviews.put(presetName, new String[] {kind, note});
        return this;
    }

    public ModDef scene(String kind, Function<ModDef, Preview> factory) {
        previews.put(kind, factory);
        return this;
    }

    /** The value rows, in page order (action buttons left out). */
    public List<Setting> all() {
        List<Setting> out = new ArrayList<>();
        for (Group g : groups) for (Setting s : g.rows()) if (s.kind != Setting.Kind.ACTION) out.add(s);
        return out;
    }

    /** The row with that key, action buttons included, or null. */
    public Setting find(String key) {
        for (Group g : groups) for (Setting s : g.rows()) if (s.key.equals(key)) return s;
        return null;
    }
}
