package io.github.evmefen.veinminer.server;

import io.github.evmefen.veinminer.Veinminer;
import io.github.evmefen.veinminer.platform.Platform;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Recognises other vein miners on the server and warns about each on the console, since two vein
 * miners side by side may break blocks twice.
 *
 * <p>Single lookup table of known mod ids, matched against the loader on the server start.
 */
public final class Conflicts {

  /** Known ids for companions which also mine veins. */
  static final Map<String, String> KNOWN =
      new TreeMap<>(
          Map.of(
              "ftbultimine", "FTB Ultimine",
              "liteminer", "Liteminer",
              "orevein", "OreVein",
              "oreexcavation", "Ore Excavation",
              "veinmining", "Vein Mining"));

  private static List<String> present = List.of();
  private static volatile int warnings;

  private Conflicts() {}

  /** Checks the loaded mods once on the server start and warns about each known companion. */
  static void started() {
    // Only ids in KNOWN are asked about, and each one found is warned about once per start.
    use(KNOWN.keySet().stream().filter(Platform.get()::isModLoaded).toList());
  }

  static void stopped() {
    // Cleared so a later start checks again. The warnings count is not reset and keeps adding up
    // across starts.
    present = List.of();
  }

  /** How many conflict warnings have been logged so far. */
  public static int warnings() {
    return warnings;
  }

  /** The installed companions from {@link #KNOWN}, sorted and without double count. */
  public static List<String> present() {
    return present;
  }

  /**
   * Sets the installed companions from {@code ids}, keeping only known ones, and logs a warning for
   * each.
   */
  public static List<String> use(List<String> ids) {
    // Unknown ids are dropped, and duplicates are logged once in sorted order. For example
    // [veinmining, ftbultimine, veinmining, x] gives [ftbultimine, veinmining].
    present = ids.stream().filter(KNOWN::containsKey).distinct().sorted().toList();
    for (String id : present) {
      warnings++;
      Veinminer.LOG.warn(
          "Veinminer: {} is also installed and mines veins too. Expect double breaks; remove one of them.",
          KNOWN.get(id));
    }
    return present;
  }
}
