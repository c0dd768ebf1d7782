package io.github.evmefen.veinminer.client.preview;

import io.github.evmefen.profetsettings.ModDef;
import io.github.evmefen.veinminer.client.config.VeinminerScreen;
import io.github.evmefen.veinminer.server.Config;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

/** Registration of the preview scenes. */
public final class Previews {
    private Previews() {}

    /** Values a preset scene renders with, set only during its render. */
    static Config.Values override;

    /** What the scenes simulate at this instant — the override during a preset card. */
    static Config.Values config() { return override != null ? override : Config.get(); }

    public static String group(String key) { return "group:" + key; }

    /** Wire the named preview scenes and one scene per group. */
    public static void register(ModDef m, List<String> groups) {
        m.scene("chain", d -> new Scenes.Chain())
         .scene("sneak", d -> new Scenes.Sneak())
         .scene("size", d -> new Scenes.Size())
         .scene("diagonal", d -> new Scenes.Diagonal())
         .scene("wear", d -> new Scenes.Wear())
         .scene("loot", d -> new Scenes.Loot())
         .scene("messages", d -> new Scenes.Messages());
        // The loop variable is a fresh capture per iteration, so each factory keeps its own group.
        for (String g : groups) m.scene(group(g), d -> new Scenes.Group(g));
    }

    /** Default values with the preset's entries applied; unknown keys are group toggles. */
    public static Config.Values values(Map<String, Object> v) {
        Config.Values s = Config.Values.DEFAULTS;
        for (Map.Entry<String, Object> e : v.entrySet()) {
            Object x = e.getValue();
            // Each setter's result replaces s. Values must be Boolean or Number as cast, or a
            // ClassCastException is thrown.
            s = switch (e.getKey()) {
                case "require_sneak" -> s.requireSneak((Boolean) x);
                case "diagonal" -> s.diagonal((Boolean) x);
                case "durability" -> s.durability((Boolean) x);
                case "animation" -> s.animation((Boolean) x);
                case "feedback" -> s.feedback((Boolean) x);
                // max_blocks is an index into VeinminerScreen.STEPS, not a block count.
                case "max_blocks" -> s.maxBlocks(VeinminerScreen.STEPS[((Number) x).intValue()]);
                case "drops" -> s.drops(((Number) x).intValue());
                // Any other key is taken as a group name with a Boolean toggle.
                default -> s.group(e.getKey(), (Boolean) x);
            };
        }
        return s;
    }

    /**
     * Preview cards for the first four presets, each scene rendering with its
     * preset's values. "everything" plays a dirt group mine followed by a
     * chain mine ({@link PresetScene}).
     */
    public static void registerPresets(ModDef m) {
        String[] ids = {"default", "small", "everything", "instant"};
        // ids are matched to m.presets by position; the loop stops at whichever list is shorter.
        for (int i = 0; i < ids.length && i < m.presets.size(); ++i) {
            ModDef.Preset p = m.presets.get(i);
            // Computed once per preset and shared by every scene the factory creates.
            Config.Values values = values(p.values());
            String kind = "preset." + ids[i];
            m.presetPreview(p.name(), kind, I18n.get("veinminer.preset." + ids[i] + ".note"));
            // "preset.default" and "preset.instant" both fall to the default chain scene.
            m.scene(kind, d -> switch (kind) {
                case "preset.small" -> new PresetScene(values, new Scenes.Size(), null);
                case "preset.everything" -> new PresetScene(values, new Scenes.Group("dirt"), new Scenes.Chain());
                default -> new PresetScene(values, new Scenes.Chain(), null);
            });
        }
    }
}
