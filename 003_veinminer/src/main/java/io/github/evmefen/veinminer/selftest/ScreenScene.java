package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.client.config.BlockPickerScreen;
import io.github.evmefen.veinminer.client.config.VeinminerScreen;
import io.github.evmefen.veinminer.server.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.MinecraftServer;

/** The settings screen and its block picker, opened on screen like any player would. */
final class ScreenScene {
  /**
   * This is shared across steps and must point at the screen now showing, because widget, entries
   * and the scroll helpers all read it.
   */
  private static VeinminerScreen screen;

  private ScreenScene() {
  }

  static boolean wanted(String only) {
    return only.equals("all") || only.contains("screen");
  }

  /** Open the screen from the title screen and close it back. */
  static void title(Script s) {
    s
      .run(mc -> {
        // The title screen is passed as parent, so closing returns to it; in the world the parent
        // is null and closing returns to the game.
        screen = new VeinminerScreen(TestCompat.screen(mc));
        TestCompat.setScreen(mc, screen);
      })
      // Let the layout settle.
      .waitTicks(10)
      .check(
        "screen: opens from the title screen",
        mc -> TestCompat.screen(mc) == screen && ScreenScene.widget("Sneak to vein") != null ? null : "screen " + TestCompat.screen(mc)
      )
      // Before any world, dirt shows its default.
      .check("screen: dirt shows its default off before any world", ScreenScene::dirtOff)
      .run(mc -> screen.onClose())
      .waitTicks(5)
      .check(
        "screen: closes back to the title screen",
        mc -> TestCompat.screen(mc) instanceof TitleScreen ? null : "screen " + TestCompat.screen(mc)
      );
  }

  /** Open the screen in the loaded world, check its rows, change two and check the saved file. */
  static void world(Script s) {
    s
      // Start from the default config.
      .server(server -> Config.save(Config.Values.DEFAULTS))
      .run(mc -> {
        screen = new VeinminerScreen(null);
        TestCompat.setScreen(mc, screen);
      })
      // Wait for the server's groups to arrive.
      .waitTicks(40)
      .check("screen: opens in the world with every row", ScreenScene::rows)
      .check("screen: dirt shows its default off in the world", ScreenScene::dirtOff)
      .check("screen: one options list after the server's groups arrived", mc -> {
        // After the server's groups arrive the list must be replaced, not added to; two lists here
        // would mean the rows were built twice.
        long lists = screen.children().stream().filter(c -> c instanceof OptionsList).count();
        return lists == 1 ? null : lists + " option lists";
      })
      // Capture the top, then scroll the groups into view and capture again.
      .capture("screen-top", 1)
      .until("the top still written", 200, mc -> !SelfTest.capturing())
      .run(ScreenScene::scrollToGroups)
      .waitTicks(40)
      .capture("screen-groups", 1)
      .until("the groups still written", 200, mc -> !SelfTest.capturing())
      // Flip dirt and move the slider.
      .run(ScreenScene::flip)
      .waitTicks(5)
      .check("screen: the rows show the new values", ScreenScene::shown)
      // Closing saves; the server's file must then show the change.
      .run(mc -> screen.onClose())
      .waitTicks(10)
      .check(
        "screen: closes into the world",
        mc -> TestCompat.screen(mc) == null
          ? null
          : "screen " + TestCompat.screen(mc)
      )
      .server(ScreenScene::verify);
  }
  static boolean pickerWanted(String only) {
    return only.equals("all") || only.contains("picker");
  }

  private static BlockPickerScreen picker() {
    return TestCompat.screen(Minecraft.getInstance()) instanceof BlockPickerScreen p ? p : null;
  }

  private static void openPicker(Minecraft mc) {
    // Fall back to any button on the screen with that text.
    AbstractWidget open = widget("Add or remove blocks...");
    // The fallback searches only the screen's direct children, and the last matching button wins.
    if (open == null) for (var c : screen.children())
      if (c instanceof AbstractButton b && b.getMessage().getString().startsWith("Add or remove blocks")) open = b;
    press(open);
  }

  private static void search(String t) {
    // picker returns null when another screen shows, so this and addRow throw if the picker did
    // not open.
    picker().search().setValue(t);
  }

  /** Press the button of a named row. */
  private static void addRow(String id) {
    AbstractWidget b = picker().button(id);
    // Throwing makes the step fail here instead of pressing a null widget.
    if (b == null) throw new IllegalStateException("no row for " + id);
    press(b);
  }

  /** A screenshot of the screen as it is. */
  private static void still(Script s, String name) {
    s.capture(name, 1).until("the " + name + " still written", 200,
        mc -> !SelfTest.capturing());
  }

  static void picker(Script s) {
    s
      .server(server -> Config.save(Config.Values.DEFAULTS))
      .run(mc -> {
        screen = new VeinminerScreen(null);
        TestCompat.setScreen(mc, screen);
      })
      .waitTicks(40)
      .check("picker: no Netherrack row yet", mc -> widget("Netherrack") == null ? null : "row already there")
      .run(ScreenScene::openPicker)
      .waitTicks(10)
      .check("picker: the button opens the picker", mc -> picker() != null ? null : "screen " + TestCompat.screen(mc))
      .check("picker: empty list has no rows", mc -> picker().entries().isEmpty() ? null : "entries " + picker().entries())
      // Type into the search field.
      .run(mc -> search("nether"))
      .waitTicks(5);
    still(s, "picker-search");
    s.run(mc -> search("chest"))
      .waitTicks(5)
      .check("picker: chests show greyed", mc -> {
        AbstractWidget b = picker().button("minecraft:chest");
        return b != null && !b.active ? null : "chest row " + b + (b == null ? "" : " active " + b.active);
      });
    still(s, "picker-blocked");
    s
      // A block not in the config yet: it can be added.
      .run(mc -> search("netherrack"))
      .waitTicks(5)
      .check("picker: netherrack is offered", mc -> picker().button("minecraft:netherrack") != null ? null : "no row")
      .run(mc -> addRow("minecraft:netherrack"))
      .waitTicks(3)
      .check("picker: Add puts it in the list", mc -> picker().entries().equals(java.util.List.of("minecraft:netherrack")) ? null : "entries " + picker().entries())
      .check("picker: the row now says Added", mc -> {
        AbstractWidget b = picker().button("minecraft:netherrack");
        return b != null && b.getMessage().getString().equals("Added") ? null : "button " + b;
      })
      // The same row after the search is cleared: Remove now.
      .run(mc -> search(""))
      .waitTicks(5)
      .check("picker: empty search lists the entry with Remove", mc -> {
        AbstractWidget b = picker().button("minecraft:netherrack");
        return b != null && b.getMessage().getString().equals("Remove") ? null : "button " + b;
      });
    still(s, "picker-entries");
    // The search text lacks the namespace; the expected row is "#minecraft:logs".
    s.run(mc -> search("#logs")) // a tag, found in the world
      .waitTicks(5)
      .check("picker: a tag in a world is offered", mc -> picker().button("#minecraft:logs") != null ? null : "no #minecraft:logs row")
      .run(mc -> search(""))
      // Done returns to the main screen with the entry applied.
      .run(mc -> picker().onClose())
      .waitTicks(40)
      .check("picker: Done returns to the settings screen", mc -> TestCompat.screen(mc) instanceof VeinminerScreen ? null : "screen " + TestCompat.screen(mc))
      .run(mc -> screen = (VeinminerScreen) TestCompat.screen(mc))
      .check("picker: the main screen has a Netherrack row", mc -> widget("Netherrack") != null ? null : "no row")
      .check("picker: still one options list", mc -> {
        long lists = screen.children().stream().filter(c -> c instanceof OptionsList).count();
        return lists == 1 ? null : lists + " option lists";
      })
      // Scroll the applied entry into view before the capture.
      .run(mc -> scrollTo("Netherrack"))
      .waitTicks(5);
    still(s, "picker-main");
    s.run(mc -> screen.onClose())
      .waitTicks(20)
      .server(server -> verifyBlocks(java.util.List.of("minecraft:netherrack")))
      // Reopen: the saved entry is still there; removing it clears the row and the file.
      .run(mc -> {
        screen = new VeinminerScreen(null);
        TestCompat.setScreen(mc, screen);
      })
      .waitTicks(40)
      .check("picker: reopened with the Netherrack row", mc -> widget("Netherrack") != null ? null : "no row")
      .run(ScreenScene::openPicker)
      .waitTicks(10)
      .check("picker: reopened with the entry listed", mc -> picker().button("minecraft:netherrack") != null ? null : "entries " + picker().entries())
      .run(mc -> addRow("minecraft:netherrack"))
      .waitTicks(3)
      .run(mc -> picker().onClose())
      .waitTicks(40)
      .run(mc -> screen = (VeinminerScreen) TestCompat.screen(mc))
      .check("picker: the Netherrack row is gone", mc -> widget("Netherrack") == null ? null : "row still there")
      .run(mc -> screen.onClose())
      .waitTicks(20)
      .server(server -> verifyBlocks(java.util.List.of()));
  }

  private static void scrollTo(String prefix) {
    java.util.List<ContainerEventHandler> children = entries();
    for (int i = 0; i < children.size(); i++)
      for (var c : children.get(i).children()) {
        if (c instanceof AbstractWidget w && w.getMessage().getString().startsWith(prefix)) {
          // Leave three rows above it.
          screen.options().setScrollAmount(Math.max(0, i - 3) * 25.0);
          return;
        }
      }
    throw new IllegalStateException("no " + prefix + " row to scroll to");
  }

  private static void verifyBlocks(java.util.List<String> want) {
    String text;
    Config.Values disk;
    try {
      text = java.nio.file.Files.readString(Config.file());
      disk = Config.parse(com.google.gson.JsonParser.parseString(text).getAsJsonObject());
    } catch (java.io.IOException | RuntimeException e) {
      Rig.check("picker: config file readable", false, e.toString());
      return;
    }
    Rig.check("picker: file custom_blocks " + want, disk.customBlocks().equals(want),
        "file " + disk.customBlocks());
    // The raw text must name the key even when the list is empty, so an empty list is written
    // rather than left out.
    Rig.check("picker: file has the custom_blocks key", text.contains("custom_blocks"), text);
    Rig.check("picker: server Config agrees " + want,
        Config.get().customBlocks().equals(want), "server " + Config.get().customBlocks());
  }

  /** Every expected row is on the screen. */
  private static String rows(Minecraft mc) {
    if (TestCompat.screen(mc) != screen) return "screen " + TestCompat.screen(mc);
    for (String row : new String[]{"Sneak to vein", "Most blocks", "Corners count", "Tool wear",
        "Chain animation", "Loot lands: In front", "Messages",
        "Dirt and grass", "Sand", "Gravel", "Clay", "Coal ore", "Iron ore", "Copper ore",
        "Gold ore", "Redstone ore", "Lapis ore", "Diamond ore", "Emerald ore",
        "Nether quartz ore", "Ancient debris"})
      if (widget(row) == null) return "no row " + row;
    return null;
  }

  /** Dirt shows its default, off. */
  private static String dirtOff(Minecraft mc) {
    AbstractWidget dirt = widget("Dirt and grass");
    if (dirt == null) return "no Dirt and grass row";
    String d = dirt.getMessage().getString();
    return d.contains("OFF") ? null : "dirt '" + d + "'";
  }

  /** Bring the groups rows near the top of the list, where a capture can see them. */
  private static void scrollToGroups(Minecraft mc) {
    java.util.List<ContainerEventHandler> children = entries();
    for (int i = 0; i < children.size(); i++)
      for (var c : children.get(i).children()) {
        // Leave one row above it.
        if (c instanceof AbstractWidget w && w.getMessage().getString().startsWith("Dirt and grass")) {
          // Same 25-pixel row height as scrollTo, leaving one row above Dirt and grass.
          screen.options().setScrollAmount(Math.max(0, i - 1) * 25.0);
          return;
        }
      }
    throw new IllegalStateException("no Dirt and grass row to scroll to");
  }

  /** Toggle dirt and click the slider at step 7. */
  private static void flip(Minecraft mc) {
    AbstractWidget dirt = widget("Dirt and grass");
    AbstractWidget slider = widget("Most blocks");
    if (dirt == null || slider == null) throw new IllegalStateException("rows missing: dirt " + dirt + " slider " + slider);
    press(dirt);
    // The point is 4 pixels in from each edge, at step 7 of STEPS.length - 1 intervals: if STEPS
    // had 15 entries and the slider were 208 wide, x would be left edge + 4 + 200 * 7 / 14 = left
    // edge + 104.
    click(slider, slider.getX() + 4 + (slider.getWidth() - 8) * (double) 7 / (VeinminerScreen.STEPS.length - 1));
  }

  /** What the widgets show right after the flip: ON and the slider at 128. */
  private static String shown(Minecraft mc) {
    AbstractWidget dirt = widget("Dirt and grass");
    AbstractWidget slider = widget("Most blocks");
    if (dirt == null || slider == null) return "rows missing";
    String d = dirt.getMessage().getString();
    String b = slider.getMessage().getString();
    // Step 7 must show 128; the same value is checked in the file by verify.
    return d.contains("ON") && b.endsWith(": 128") ? null : "dirt '" + d + "' blocks '" + b + "'";
  }

  /** The server saved both changes to its config, and nothing else moved. */
  private static void verify(MinecraftServer server) {
    String text;
    Config.Values disk;
    try {
      text = java.nio.file.Files.readString(Config.file());
      disk = Config.parse(com.google.gson.JsonParser.parseString(text).getAsJsonObject());
    } catch (java.io.IOException | RuntimeException e) {
      Rig.check("screen: config file readable", false, e.toString());
      return;
    }
    // Check the raw text; the message leaves out comment lines.
    Rig.check("screen: file has dirt on", text.contains("\"dirt\": true")
            && Boolean.TRUE.equals(disk.groups().get("dirt")),
        text.replaceAll("(?m)^\\s*//.*\\n", ""));
    // The long literal matches the type of maxBlocks.
    Rig.eq("screen: file max_blocks", 128L, disk.maxBlocks());
    // The server's live config matches the file.
    Config.Values live = Config.get();
    // Equality of the whole record also proves the server reloaded what the screen saved.
    Rig.check("screen: server Config agrees", live.equals(disk),
        "server " + live + " file " + disk);
    // The other settings are still on, and loot still lands in front.
    boolean rest = disk.requireSneak()
        && disk.diagonal()
        && disk.durability()
        && disk.animation()
        && disk.feedback()
        && disk.drops() == 0;
    Rig.check("screen: the other settings stayed", rest, "" + disk);
  }

  /** A copy of the options list's rows. */
  private static java.util.List<ContainerEventHandler> entries() {
    // A copy keeps the caller's loop valid if the list rebuilds its rows meanwhile.
    return new java.util.ArrayList<>(screen.options().children());
  }

  private static AbstractWidget widget(String prefix) {
    for (ContainerEventHandler entry : entries())
      for (var child : entry.children())
        if (child instanceof AbstractWidget w && w.getMessage().getString().startsWith(prefix)) return w;
    return null;
  }

  /** Press a button as if with Enter. */
  private static void press(AbstractWidget w) {
    ((AbstractButton) w).onPress(new net.minecraft.client.input.KeyEvent(
        com.mojang.blaze3d.platform.InputConstants.KEY_RETURN, 0, 0));
  }

  /** A mouse press at one screen x, at the widget's vertical middle. */
  private static void click(AbstractWidget w, double x) {
    // Button 0 is the left mouse button; the y is the widget's vertical middle so the press lands
    // inside it.
    w.onClick(new net.minecraft.client.input.MouseButtonEvent(x, w.getY() + w.getHeight() / 2.0,
        new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
  }
}
