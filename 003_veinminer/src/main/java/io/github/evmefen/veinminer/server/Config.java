package io.github.evmefen.veinminer.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The mod's options. The server reads them from config/veinminer.json.
 *
 * <p>Groups are switched on or off individually via {@code groups.<name>}; a group missing there
 * takes the default that {@link GroupData} gives it.
 */
public final class Config {

  /**
   * The values for all options. The numbers are clamped when read from the file; the command
   * refuses values outside the given bounds.
   */
  public record Values(
      /** Most blocks one vein mines, the struck block included. */
      int maxBlocks,
      /** true: only veins while sneaking. */
      boolean requireSneak,
      /** 0: loot lands in front of the player's feet; 1: at the player's feet. */
      int drops,
      /** true: every extra block costs tool durability (Unbreaking applies). */
      boolean durability,
      /** true: veins also run through the 20 diagonal neighbours of a block. */
      boolean diagonal,
      /** true: the blocks pop one after another in a chain; false: the whole vein breaks at once. */
      boolean animation,
      /** true: action bar message when a vein ends. */
      boolean feedback,
      /** Most cells one scan looks at. */
      int visitCap,
      /** Group switches: {@code "tag": true} on, {@code "tag": false} off. */
      Map<String, Boolean> groups,
      /**
       * Own blocks: ids ({@code "minecraft:netherrack"}) and tags ({@code "#minecraft:logs"}), each
       * entry a group of its own.
       */
      List<String> customBlocks,
      /**
       * Own tools: ids ({@code "minecraft:copper_pickaxe"}) and item tags ({@code
       * "#c:tools/pickaxe"}) that start a vein like a pickaxe.
       */
      List<String> customTools) {

    /**
     * These values must stay equal to the literals in TEMPLATE, since render finds each option by
     * its default text, and a first start writes TEMPLATE and reads it back as the active values.
     */
    public static final Values DEFAULTS =
        new Values(64, true, 0, true, true, true, true, 4096, Map.of(), List.of(), List.of());

    /** Whether {@code tag} mines veins: the config entry, otherwise its default. */
    public boolean groupOn(String tag) {
      return groups.getOrDefault(tag, GroupData.defaultOn(tag));
    }

    /** A copy of this record with one value replaced. */
    public Values maxBlocks(int v) {
      return new Values(
          v,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values requireSneak(boolean v) {
      return new Values(
          maxBlocks,
          v,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values durability(boolean v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          v,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values diagonal(boolean v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          v,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values feedback(boolean v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          v,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values visitCap(int v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          v,
          groups,
          customBlocks,
          customTools);
    }

    public Values drops(int v) {
      return new Values(
          maxBlocks,
          requireSneak,
          v,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    public Values animation(boolean v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          v,
          feedback,
          visitCap,
          groups,
          customBlocks,
          customTools);
    }

    /**
     * List.copyOf keeps the record's lists immutable and rejects null entries.
     */
    public Values customBlocks(List<String> v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          List.copyOf(v),
          customTools);
    }

    public Values customTools(List<String> v) {
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          groups,
          customBlocks,
          List.copyOf(v));
    }

    /** A copy with one group switched. */
    public Values group(String tag, boolean on) {
      // Groups is an immutable map, so it is copied before the put. Map.copyOf then makes the
      // result immutable again.
      Map<String, Boolean> copy = new HashMap<>(groups);
      copy.put(tag, on);
      return new Values(
          maxBlocks,
          requireSneak,
          drops,
          durability,
          diagonal,
          animation,
          feedback,
          visitCap,
          Map.copyOf(copy),
          customBlocks,
          customTools);
    }
  }

  /** The plain keys the command accepts, besides {@code groups.<name>}. */
  public static final List<String> KEYS =
      List.of(
          "max_blocks",
          "require_sneak",
          "drops",
          "durability",
          "diagonal",
          "animation",
          "feedback",
          "visit_cap");

  /** The template written at first start. One option per line, each documented with its range. */
  private static final String TEMPLATE =
      """
      {
        // Most blocks one vein mines, the struck block included (1..1024)
        "max_blocks": 64,
        // true: only veins while sneaking
        "require_sneak": true,
        // 0: loot lands in front of the player's feet; 1: at the player's feet
        "drops": 0,
        // true: every extra block costs tool durability (Unbreaking applies); a vein never breaks the tool
        "durability": true,
        // true: veins also run through the 20 diagonal neighbours of a block
        "diagonal": true,
        // true: the blocks pop one after another in a chain; false: the whole vein breaks at once
        "animation": true,
        // true: action bar message when a vein ends
        "feedback": true,
        // Most cells one scan looks at (64..65536)
        "visit_cap": 4096,
        // Your own blocks: block ids ("minecraft:netherrack") or block tags ("#minecraft:logs"); each entry is a group of its own
        "custom_blocks": [],
        // Your own tools: item ids ("minecraft:copper_pickaxe") or item tags ("#c:tools/pickaxe") that start a vein like a pickaxe
        "custom_tools": [],
        // Switch a group on or off: "tin": false, "dirt": true. Groups missing here use their default: ores on; dirt, sand, gravel, clay off
        "groups": {}
      }
      """;

  /**
   * Applies one command-line setting to {@code v} and hands back the new record (nothing is
   * written yet).
   *
   * @throws IllegalArgumentException with a fit message when the key is unknown or the value does
   *     not fit
   */
  public static Values with(Values v, String key, String value) {
    String text = value.trim();
    // Checked before the switch so that "groups.tin" reaches the group "tin" rather than the
    // unknown-key branch.
    if (key.startsWith("groups.")) {
      String tag = key.substring("groups.".length());
      if (tag.isEmpty()) throw new IllegalArgumentException("groups.<name> needs a group name");
      return v.group(tag, bool(key, text));
    }
    return switch (key) {
      // These bounds match the clamps in parse. The command rejects out-of-range values, while the
      // file clamps them.
      case "max_blocks" -> v.maxBlocks(range(key, text, 1, 1024));
      case "require_sneak" -> v.requireSneak(bool(key, text));
      case "drops" -> v.drops(range(key, text, 0, 1));
      case "durability" -> v.durability(bool(key, text));
      case "diagonal" -> v.diagonal(bool(key, text));
      case "animation" -> v.animation(bool(key, text));
      case "feedback" -> v.feedback(bool(key, text));
      case "visit_cap" -> v.visitCap(range(key, text, 64, 65536));
      default ->
          throw new IllegalArgumentException(
              "Unknown key " + key + " (" + String.join(", ", KEYS) + ", groups.<name>)");
    };
  }

  /** The number behind {@code key}, only inside the given bounds; otherwise a fit message. */
  private static int range(String key, String text, int min, int max) {
    try {
      // An overflow such as "99999999999" and decimals such as "64.0" throw here and get the same
      // range message as 2000 would.
      int v = Integer.parseInt(text);
      if (v >= min && v <= max) return v;
    } catch (NumberFormatException ignored) {
      // answered below all the same
    }
    throw new IllegalArgumentException(key + " must be a whole number from " + min + " to " + max);
  }

  /** The truth value behind {@code key}: strictly {@code true} or {@code false}. */
  private static boolean bool(String key, String text) {
    // Case is ignored, so "TRUE" passes, but "yes" and "1" are refused.
    if (text.equalsIgnoreCase("true")) return true;
    if (text.equalsIgnoreCase("false")) return false;
    throw new IllegalArgumentException(key + " must be true or false");
  }

  /**
   * The file contents with {@code v} folded into {@link #TEMPLATE}: every option on the line the
   * template gives it, its comments intact.
   */
  static String render(Values v) {
    StringBuilder groups = new StringBuilder();
    // The TreeMap sorts keys so the file output is stable, and JsonPrimitive quotes and escapes
    // each name. For example {tin=false, dirt=true} renders as "dirt": true, then "tin": false,
    // one per line.
    for (Map.Entry<String, Boolean> e : new TreeMap<>(v.groups()).entrySet()) {
      groups.append(groups.isEmpty() ? "\n" : ",\n").append("    ").append(new JsonPrimitive(e.getKey())).append(": ").append(e.getValue());
    }
    // The closing newline and indent are added only for a non-empty map, so no groups still
    // renders as "groups": {}.
    if (!groups.isEmpty()) groups.append("\n  ");
    String text = TEMPLATE;
    // Each search text here must match the template's default line exactly, and those defaults
    // must stay equal to DEFAULTS. If a template default is edited without this text, the replace
    // finds nothing and that option is silently written with its template value.
    text = text.replace("\"max_blocks\": 64", "\"max_blocks\": " + v.maxBlocks());
    text = text.replace("\"require_sneak\": true", "\"require_sneak\": " + v.requireSneak());
    text = text.replace("\"drops\": 0", "\"drops\": " + v.drops());
    text = text.replace("\"durability\": true", "\"durability\": " + v.durability());
    text = text.replace("\"diagonal\": true", "\"diagonal\": " + v.diagonal());
    text = text.replace("\"animation\": true", "\"animation\": " + v.animation());
    text = text.replace("\"feedback\": true", "\"feedback\": " + v.feedback());
    text = text.replace("\"visit_cap\": 4096", "\"visit_cap\": " + v.visitCap());
    StringBuilder custom = new StringBuilder();
    for (String c : v.customBlocks()) {
      // JsonPrimitive quotes and escapes the entry. For example ["a", "#b"] renders as "a", "#b".
      custom.append(custom.isEmpty() ? "" : ", ").append(new JsonPrimitive(c));
    }
    text = text.replace("\"custom_blocks\": []", "\"custom_blocks\": [" + custom + "]");
    StringBuilder tools = new StringBuilder();
    for (String t : v.customTools()) {
      tools.append(tools.isEmpty() ? "" : ", ").append(new JsonPrimitive(t));
    }
    text = text.replace("\"custom_tools\": []", "\"custom_tools\": [" + tools + "]");
    text = text.replace("\"groups\": {}", "\"groups\": {" + groups + "}");
    return text;
  }

  private static volatile Values values = Values.DEFAULTS;
  private static long stamp = -1;
  private static boolean broken;
  private static int poll;
  private static volatile int failures;

  private Config() {}

  public static Path file() {
    return Platform.get().configDir().resolve("veinminer.json");
  }

  /** The active values. */
  public static Values get() {
    return values;
  }

  /** Makes {@code v} active without writing the file. */
  public static void use(Values v) {
    // Routed through swap so that changed custom lists also drop the caches.
    swap(v);
  }

  /** Swaps the active record, invalidating the group and tool caches if their custom lists changed. */
  private static void swap(Values next) {
    // Both comparisons must read the old record, so they run before the assignment. A change only
    // to groups or numbers leaves the caches alone.
    if (!next.customBlocks().equals(values.customBlocks())) Groups.invalidate();
    if (!next.customTools().equals(values.customTools())) Tools.invalidate();
    values = next;
  }

  /** Whether the file is currently unreadable (the mod has kept the last values). */
  public static boolean broken() {
    return broken;
  }

  /** How often the file was unreadable and ignored since the mod started. */
  public static int failures() {
    return failures;
  }

  /**
   * The command line: sets {@code key} to {@code value} in the file and makes it active now. Hands
   * back the fit message instead on a bad key or value (nothing has been written then).
   */
  public static String set(String key, String value) {
    Values next;
    try {
      // Starting from the active record keeps every other option as it is.
      next = with(values, key, value);
    } catch (IllegalArgumentException e) {
      return e.getMessage();
    }
    // Null means success, so a caller must treat only a non-null result as a message.
    return save(next);
  }

  /**
   * Writes {@code next} into the config file, then makes it active. Hands back {@code null} on
   * success or the fit message instead.
   */
  public static String save(Values next) {
    Path file = file();
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, render(next));
      stamp = Files.getLastModifiedTime(file).toMillis(); // our own write must not read as an edit
    } catch (IOException e) {
      Veinminer.LOG.warn("Veinminer: could not write the config ({})", e.toString());
      return "Could not write config/veinminer.json: " + e.getMessage();
    }
    // Swapping only after a successful write means a failed write leaves the active values
    // untouched, so the file and memory never disagree because of it.
    swap(next);
    // A successful write replaces whatever broken content the file held.
    broken = false;
    return null;
  }

  /**
   * Reads the values from the file; on the first start also writes the template. A file that is
   * unreadable (broken JSON, not an object, unreadable file) warns with one line, keeps the current
   * values and lets a later edit try again. Never throws and does not overwrite an existing file:
   * {@code Files.exists} guards the writing.
   */
  public static void load() {
    Path file = file();
    try {
      // A template is only written when no file exists, and its values equal DEFAULTS.
      if (!Files.exists(file)) {
        Files.createDirectories(file.getParent());
        Files.writeString(file, TEMPLATE);
      }
      // The template carries // comments, so the first start reads back successfully only because
      // this parse is lenient about them.
      JsonElement e = JsonParser.parseString(Files.readString(file));
      // A file holding a bare array or number counts as broken rather than silently turning into
      // defaults.
      if (!e.isJsonObject()) throw new IllegalStateException("not a JSON object");
      swap(parse(e.getAsJsonObject()));
      stamp = Files.getLastModifiedTime(file).toMillis();
      broken = false;
    } catch (IOException | RuntimeException e) { // JsonSyntaxException extends RuntimeException
      // Since the stamp below marks a broken file as seen, each failure counts one new start or
      // edit, not one poll.
      failures++;
      Veinminer.LOG.warn("Veinminer: config unreadable, keeping the current values ({})", e.toString());
      try {
        // Without this, the broken file's new stamp would differ on every poll and be re-read, and
        // a warning would be logged, every 40 calls until it is fixed.
        stamp = Files.getLastModifiedTime(file).toMillis(); // the broken state counts as seen
      } catch (IOException ignored) {
        // the stamp stays as it was
      }
      broken = true;
    }
  }

  /** The record behind a parsed file: every missing or broken entry takes its default. */
  public static Values parse(JsonObject json) {
    Values defaults = Values.DEFAULTS;
    Map<String, Boolean> groups = new TreeMap<>();
    if (json.has("groups") && json.get("groups").isJsonObject()) {
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("groups").entrySet()) {
        try {
          // An entry that cannot be read as a boolean is logged and left out, so that group keeps
          // its default.
          groups.put(e.getKey(), truth(e.getValue()));
        } catch (RuntimeException ex) {
          Veinminer.LOG.warn("Veinminer: config groups.{} is not true or false, ignored", e.getKey());
        }
      }
    }
    // The arguments follow the record's component order. Swapping two booleans here would still
    // compile.
    return new Values(
        number(json, "max_blocks", defaults.maxBlocks(), 1, 1024),
        bool(json, "require_sneak", defaults.requireSneak()),
        number(json, "drops", defaults.drops(), 0, 1),
        bool(json, "durability", defaults.durability()),
        bool(json, "diagonal", defaults.diagonal()),
        bool(json, "animation", defaults.animation()),
        bool(json, "feedback", defaults.feedback()),
        number(json, "visit_cap", defaults.visitCap(), 64, 65536),
        Map.copyOf(groups),
        entries(json, "custom_blocks", "block id"),
        entries(json, "custom_tools", "item id"));
  }

  /**
   * The string list behind {@code key}: entries are trimmed and kept once; entries that are not
   * non-blank strings are ignored with a warning.
   */
  private static List<String> entries(JsonObject json, String key, String what) {
    if (!json.has(key) || !json.get(key).isJsonArray()) return List.of();
    List<String> out = new ArrayList<>();
    for (JsonElement e : json.getAsJsonArray(key)) {
      // The blank check comes before the trim, and the trim before the duplicate check, so "
      // #c:ores " and "#c:ores" collapse into one entry.
      if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && !e.getAsString().isBlank()) {
        String c = e.getAsString().trim();
        if (!out.contains(c)) out.add(c);
      } else {
        Veinminer.LOG.warn("Veinminer: config {} entry {} is not a {} or #tag, ignored", key, e, what);
      }
    }
    // The result is immutable and keeps the order of first appearance.
    return List.copyOf(out);
  }

  /** The number behind {@code key}, clamped to {@code min..max}; otherwise {@code def}. */
  private static int number(JsonObject json, String key, int def, int min, int max) {
    JsonElement e = json.get(key);
    if (e == null) return def;
    try {
      // The value is clamped, not refused: max_blocks 5000 becomes 1024 and visit_cap 10 becomes
      // 64. An explicit null or non-number falls to the catch.
      return Math.clamp(e.getAsInt(), min, max);
    } catch (RuntimeException ex) {
      Veinminer.LOG.warn("Veinminer: config {} is not a number, using {}", key, def);
      return def;
    }
  }

  /** The truth value behind {@code key}; otherwise {@code def}. */
  private static boolean bool(JsonObject json, String key, boolean def) {
    JsonElement e = json.get(key);
    if (e == null) return def;
    try {
      return truth(e);
    } catch (RuntimeException ex) {
      Veinminer.LOG.warn("Veinminer: config {} is not true or false, using {}", key, def);
      return def;
    }
  }

  /** true or false, as a boolean or as text; any other value throws instead of reading as false. */
  private static boolean truth(JsonElement e) {
    String s = e.getAsString();
    if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) throw new IllegalArgumentException(s);
    return Boolean.parseBoolean(s);
  }

  /** Checks every 40th call whether the file has been saved again; then it reloads. */
  static void pollReload() {
    // The first check happens on the 40th call, then every 40 calls.
    if (++poll < 40) return;
    poll = 0;
    try {
      Path file = file();
      // Any differing time triggers a reload, an older one included. A deleted file is not
      // recreated by polling, and the current values stay until the next load.
      if (Files.exists(file) && Files.getLastModifiedTime(file).toMillis() != stamp) {
        load();
      }
    } catch (IOException ignored) {
      // the next poll reads it again
    }
  }
}
