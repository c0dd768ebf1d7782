package io.github.evmefen.veinminer.selftest;

import com.google.gson.JsonParser;

import io.github.evmefen.profetsettings.ModDef;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.profetsettings.ProfetSettingsScreen;
import io.github.evmefen.profetsettings.Setting;
import io.github.evmefen.veinminer.client.config.BlockPickerScreen;
import io.github.evmefen.veinminer.client.config.ConfigScreens;
import io.github.evmefen.veinminer.client.config.VeinminerSettings;
import io.github.evmefen.veinminer.server.Config;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

/// The GUI scenario (`ui` tag): the hub as a user sees it -- the button opens the Veinminer rows,
/// every switch, slider and choice round-trips to the config file, plus the previews, presets,
/// block picker, lock and bug report. Everything is edited the way a user would: scroll the list,
/// then press the row's control.
final class UiScenes {
	/**
	 * Space-separated keys; each one must have a case in flag, or the switch test throws
	 * IllegalArgumentException.
	 */
	private static final String SWITCHES = "require_sneak diagonal durability animation feedback";
	/**
	 * Each entry is key:kind, split at the first colon.
	 */
	private static final List<String> KINDS = List.of(
			"require_sneak:sneak", "max_blocks:size", "diagonal:diagonal", "durability:wear",
			"animation:chain", "drops:loot", "feedback:messages");

	private static Config.Values opening;
	private static String lastClick = "";

	private UiScenes() {
	}

	static boolean wanted(String only) {
		// Exact token match on the comma-separated list, so a value like "ui " with a space does
		// not select this scenario.
		return List.of(only.split(",")).contains("ui");
	}

	static void title(Script s) {
		// From the title screen, before any world is open.
		s.run(mc -> {
					// Starting from defaults makes the key order and the remote check below
					// independent of earlier runs.
					Config.save(Config.Values.DEFAULTS);
					// A fixed GUI scale keeps the measured click points and the captures the same
					// from run to run.
					gui(mc, 2);
					// Here the title screen is passed as the parent; in a world no parent is
					// given.
					TestCompat.setScreen(mc, ConfigScreens.create(TestCompat.screen(mc)));
				}).waitTicks(30)
				.check("ui: fonts, sprites, icon and language load", mc -> {
					for (String path : new String[]{
							"profet_settings:font/five.ttf",
							"profet_settings:textures/gui/sprites/golem.png",
							"veinminer:icon.png"
					}) {
						if (mc.getResourceManager().getResource(Identifier.tryParse(path)).isEmpty()) {
							return "missing " + path;
						}
					}
					// The language reached this client (an untranslated key renders as itself).
					for (String key : new String[]{"profet_settings.ui.done", "veinminer.setting.max_blocks", "veinminer.preset.everything"}) {
						if (I18n.get(key).equals(key)) {
							return "untranslated " + key;
						}
					}
					return null;
				})
				// The button opens the hub on the mod's own rows.
				.check("ui: the config button opens the hub on Veinminer", mc -> hubOpen(mc)
						&& hub(mc).debugSelected().id.equals("veinminer") ? null : "screen " + TestCompat.screen(mc))
				.check("ui: the title screen shows the options, no remote note", mc -> {
					// The options come first, in their registered order.
					List<String> keys = keys(mc);
					// Only the prefix is compared, so any rows after coal may vary.
					String want = "require_sneak max_blocks diagonal durability animation drops feedback dirt sand gravel clay coal";
					if (!String.join(" ", keys).startsWith(want)) {
						return "keys " + keys;
					}
					return VeinminerSettings.remote() ? "remote on the title screen" : null;
				});
		capture(s, "ui-title");

		// Closes the hub so the world scenario can open its own screen.
		s.run(mc -> UiInput.escape(hub(mc))).waitTicks(10);
	}

	static void world(Script s) {
		List<URI> opened = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Consumer<URI>[] prevOpener = new Consumer[1];

		s.server(srv -> Config.save(Config.Values.DEFAULTS))
				.run(mc -> {
					gui(mc, 2);
					TestCompat.setScreen(mc, ConfigScreens.create(null));
				}).waitTicks(30)
				// Translatable labels end to end: a key that leaked through untranslated renders as
				// its own dotted path.
				.check("ui: in a world the hub lists Veinminer, every row has a label and a description", mc -> {
					if (!hub(mc).debugSelected().id.equals("veinminer")) {
						return "selected " + hub(mc).debugSelected().id;
					}
					for (Setting o : hub(mc).debugSelected().all()) {
						if (o.label.startsWith("veinminer.") || o.desc.startsWith("veinminer.")) {
							return "untranslated " + o.key;
						}
					}
					// Block groups got their rows.
					return keys(mc).containsAll(List.of("netherite_scrap", "emerald", "clay"))
							? null : "keys " + keys(mc);
				})
				// In singleplayer the screen edits the local server's settings.
				.check("ui: not remote in a singleplayer world",
						mc -> VeinminerSettings.remote() ? "remote" : null);
		capture(s, "ui-0-top");

		// The list scrolled to its end.
		s.run(mc -> hub(mc).debugScroll(100000f)).waitTicks(20);
		capture(s, "ui-1-end");
		s.run(mc -> hub(mc).debugScroll(0f)).waitTicks(10);

		// --- Info pane: hovering each row and each preset card shows its preview. ---
		previews(s);
		presetPreviews(s);

		// --- Every switch: press, verify ui + disk, press back. ---
		for (String key : SWITCHES.split(" ")) {
			// A one-element array, because the lambdas can't assign a local; the value is read
			// when the step runs, not while the script is being built, so it reflects whatever the
			// earlier steps left behind.
			boolean[] was = new boolean[1];
			s.run(mc -> was[0] = setting(mc, key).getBool());
			click(s, key, -1);
			// The option, the live config and the file must all agree; a change that only reached
			// the screen, or only memory, fails here.
			s.check("ui: the " + key + " switch changes the option and the file",
					mc -> setting(mc, key).getBool() != was[0] && disk().equals(Config.get())
							&& flag(disk(), key) != was[0] ? null
							: "value " + setting(mc, key).getBool() + " file " + disk());
			// The second click restores the switch, so each switch test starts from the state the
			// previous one left.
			click(s, key, -1);
			s.check("ui: the " + key + " switch changes it back",
					mc -> setting(mc, key).getBool() == was[0] && flag(disk(), key) == was[0] ? null : "stuck");
		}

		// --- Slider: both ends land in the file, and the label shows units. ---
		click(s, "max_blocks", 1f);
		// The slider's own value is its index, 13 at the top end, while the file holds the block
		// count, 1024.
		s.check("ui: the slider reaches 1024 blocks and the file has it",
				mc -> setting(mc, "max_blocks").getInt() == 13 && disk().maxBlocks() == 1024 ? null
						: "file " + disk().maxBlocks());
		click(s, "max_blocks", 0f);
		s.check("ui: and 8 blocks", mc -> disk().maxBlocks() == 8 ? null : "file " + disk().maxBlocks());
		// Index 5 is the middle stop, which the label formats as 64 blocks, the same count the
		// reset arrow restores.
		s.check("ui: the slider shows the block count", mc ->
				setting(mc, "max_blocks").format.apply(5).equals("64 blocks") ? null : setting(mc, "max_blocks").format.apply(5));
		// And back with the reset arrow -- press + release through the mouse, like a user.
		s.run(mc -> press(mc, hub(mc).debugReset("max_blocks"))).waitTicks(15)
				.check("ui: the reset arrow restores 64 blocks", mc -> disk().maxBlocks() == 64 ? null : "file " + disk().maxBlocks());

		// --- Choice: each pick lands in the file. ---
		click(s, "drops", 1f);
		s.check("ui: the choice picks At your feet and the file has drops 1",
				mc -> disk().drops() == 1 ? null : "drops " + disk().drops());
		click(s, "drops", 0f);
		s.check("ui: and In front", mc -> disk().drops() == 0 ? null : "drops " + disk().drops());

		// --- A group switch and an ore/stone switch round-trip too. ---
		click(s, "dirt", -1);
		s.check("ui: a group switch (dirt) turns on and is saved",
				mc -> Boolean.TRUE.equals(disk().groups().get("dirt")) && disk().groupOn("dirt") ? null
						: "groups " + disk().groups() + " " + lastClick
						+ " ui " + setting(mc, "dirt").getBool()
						+ " cfg " + Config.get()
						+ " changed " + hub(mc).debugSelected().all().stream()
						.filter(Setting::changed).map(o -> o.key).toList());
		click(s, "coal", -1);
		s.check("ui: an ore switch (coal) turns off and is saved",
				mc -> !disk().groupOn("coal") ? null : "groups " + disk().groups());
		capture(s, "ui-2-changed");

		// --- Presets through the mouse: one makes every change, another erases it. ---
		s.run(mc -> hub(mc).debugScroll(0)).waitTicks(6);
		// Card indices follow the order of the ids in presetPreviews: 0 default, 1 small, 2
		// everything, 3 instant.
		preset(s, 2, "Everything", v -> v.groupOn("dirt") && v.groupOn("sand") && v.groupOn("gravel")
				&& v.groupOn("clay") && v.maxBlocks() == 128);
		capture(s, "ui-3-preset-everything");
		preset(s, 3, "Instant", v -> !v.animation() && !v.groupOn("dirt") && v.maxBlocks() == 64);
		preset(s, 1, "Small veins", v -> v.maxBlocks() == 16 && v.animation() && v.drops() == 0);
		// Default goes last so the steps after this one start from default values.
		preset(s, 0, "Default", v -> v.maxBlocks() == 64 && v.animation() && v.drops() == 0
				&& !v.groupOn("dirt") && v.requireSneak());

		// --- Done closes the screen. ---
		s.run(mc -> press(mc, hub(mc).debugDone())).waitTicks(10)
				.check("ui: Done closes the screen", mc -> TestCompat.screen(mc) == null ? null : "screen " + TestCompat.screen(mc));

		// Each of these sets up its own screen and file state; the screen is already closed at
		// this point.
		cancel(s);
		picker(s);
		locked(s);
		// --- Bug report: the button opens the modal, and the body opens as an issue prefill on
		// the mod's repository. ---
		s.run(mc -> {
					gui(mc, 2);
					TestCompat.setScreen(mc, ConfigScreens.create(null));
					// No endpoint: the report opens as a URL, caught here instead of a browser.
					prevOpener[0] = ProfetSettings.uriOpener;
					ProfetSettings.reportEndpoint = "";
					ProfetSettings.uriOpener = opened::add;
					// Cleared so the count below sees only the URIs from this one send.
					opened.clear();
				}).waitTicks(20)
				.run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(20)
				.check("bug: Report bug opens the modal", mc -> hub(mc).debugBugModalOpen() ? null : "modal did not open")
				.run(mc -> hub(mc).debugSetBugDraft(
						"Vein glitch", "It stops early.",
						"1. Sneak\n2. Mine", "Whole vein"))
				.waitTicks(5)
				.check("bug: the report names Veinminer and lists the settings", mc -> {
					String b = hub(mc).debugBugBody();
					return b.contains("Veinminer") && b.contains("It stops early.") && b.contains("## Settings")
							? null : "body " + b.substring(0, Math.min(300, b.length()));
				});
		capture(s, "ui-4-bug");
		s.run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(10)
				.check("bug: Open on GitHub (no endpoint) emits a EvmeFen/veinminer issue URL", mc -> {
					// The opener is put back before any return, so later steps use the previous
					// opener even when this check fails.
					ProfetSettings.uriOpener = prevOpener[0];
					if (opened.size() != 1) return "opened=" + opened.size();
					String u = opened.get(0).toString();
					return u.startsWith("https://github.com/EvmeFen/veinminer/issues/new?")
							? null : "url=" + u;
				})
				.run(mc -> {
					// One Escape for each open layer, then the bug report state is reset so a
					// later run starts without a draft.
					UiInput.escape(hub(mc));
					UiInput.escape(hub(mc));
					ProfetSettings.debugResetBugState();
				}).waitTicks(10)
				.server(srv -> Config.save(Config.Values.DEFAULTS))
				.run(mc -> TestCompat.setScreen(mc, null));
	}

	/// Hovering each listed row, and the dirt and coal groups, shows that row's preview kind.
	private static void previews(Script s) {
		for (String pair : KINDS) {
			String key = pair.substring(0, pair.indexOf(':'));
			String kind = pair.substring(pair.indexOf(':') + 1);
			// The slider is hovered mid-track; switches at their control.
			hoverCheck(s, key, kind, key.equals("max_blocks") ? 0.5f : -1f);
		}
		for (String g : new String[]{"dirt", "coal"}) {
			hoverCheck(s, g, "group:" + g, -1f);
		}
	}

	/// Every preset card shows a pane when hovered: kind `preset.<id>`, the preset's translated
	/// name as the title, and a written note.
	private static void presetPreviews(Script s) {
		// ids give the preview kind suffix, keys give the translation suffix; index i of both
		// belongs to preset card i.
		String[] ids = {"default", "small", "everything", "instant"};
		String[] keys = {"default", "small", "everything", "instant"};
		s.run(mc -> {
			// Freeze the preview clock so the captures are stable.
			Preview.debugTime = 1900f;
			hub(mc).debugScroll(0);
		}).waitTicks(8);
		for (int i = 0; i < ids.length; i++) {
			// A final copy of i for the lambdas below.
			int idx = i;
			// Resolved while the script is being built, so the check label and the title
			// comparison both use the language loaded at that moment.
			final String name = I18n.get("veinminer.preset." + keys[i]);
			s.run(mc -> {
						int[] p = hub(mc).debugPresetPoint(idx);
						hub(mc).debugHover(p[0], p[1]);
					}).waitTicks(12)
					.check("ui: hovering Quick setup " + name + " shows its preview",
							mc -> ("preset." + ids[idx]).equals(hub(mc).debugPreviewKind()) ? null
									: "preview " + hub(mc).debugPreviewKind())
					.check("ui: the preview title is the preset name " + name, mc ->
							name.equals(hub(mc).debugPreviewTitle()) ? null : "title " + hub(mc).debugPreviewTitle())
					.check("ui: the preview note for " + name + " is written", mc -> {
						String n = hub(mc).debugPreviewNote();
						return n != null && !n.isBlank() ? null : "note '" + n + "'";
					});
			capture(s, "ui-pv-preset-" + ids[i]);
		}
		// The freeze is undone so later previews run on the live clock.
		s.run(mc -> Preview.debugTime = -1f);
	}

	/// Reveal `key`'s row, hover it, and require the `kind` preview pane -- capturing it as
	/// `ui-pv-<kind>`.
	private static void hoverCheck(Script s, String key, String kind, float frac) {
		s.run(mc -> hub(mc).debugRevealRow(key)).waitTicks(4)
				.run(mc -> {
					int[] p = hub(mc).debugPoint(key, frac);
					hub(mc).debugHover(p[0], p[1]);
				}).waitTicks(15)
				.check("ui: hovering " + key + " shows the " + kind + " preview", mc -> {
					ModDef m = hub(mc).debugSelected();
					String shown = hub(mc).debugPreviewKind();
					// Only kinds this def registered must show; the others pass.
					if (!m.previews.containsKey(kind)) {
						return null;
					}
					return kind.equals(shown) ? null : "registered but pane shows " + shown;
				});
		// Colons are replaced in capture names; for example, group:dirt is saved as
		// ui-pv-group-dirt.
		capture(s, "ui-pv-" + kind.replace(':', '-'));
	}

	/// Scroll to top and press `index`'s preset card; require the file to match the preset and
	/// the live config.
	private static void preset(Script s, int index, String name, Predicate<Config.Values> want) {
		s.run(mc -> hub(mc).debugScroll(0)).waitTicks(6)
				.run(mc -> press(mc, hub(mc).debugPreset(index)))
				.waitTicks(20)
				.check("ui: Quick setup " + name, mc -> want.test(disk()) && disk().equals(Config.get())
						? null : "file " + disk());
	}

	/// Cancel: every change made in the screen is undone (config + disk back to the open state),
	/// and the screen closes. Real clicks, a real press, a real release.
	private static void cancel(Script s) {
		// Start from non-default values, then change everything.
		s.server(srv -> Config.save(Config.Values.DEFAULTS.maxBlocks(96).diagonal(false).group("dirt", true)))
				.run(mc -> {
					// Read after the server save and before the screen opens, so it holds the
					// state the screen starts from; later steps compare both the live config and
					// the file against it.
					opening = Config.get();
					TestCompat.setScreen(mc, ConfigScreens.create(null));
				}).waitTicks(30);
		for (String key : SWITCHES.split(" ")) {
			click(s, key, -1);
		}
		click(s, "max_blocks", 1f);
		click(s, "drops", 1f);
		click(s, "clay", -1);
		// Without this check the Cancel checks that follow would also pass if none of the clicks
		// had changed anything.
		s.check("ui: options changed before Cancel", mc -> !opening.equals(Config.get()) ? null : "nothing changed")
				.run(mc -> press(mc, hub(mc).debugCancel()))
				.waitTicks(20)
				.check("ui: Cancel puts every option back", mc -> opening.equals(Config.get()) ? null : "config " + Config.get())
				.check("ui: Cancel writes the old values to the file", mc -> opening.equals(disk()) ? null : "file " + disk())
				.check("ui: Cancel closes the screen", mc -> TestCompat.screen(mc) == null ? null : "screen " + TestCompat.screen(mc))
				.server(srv -> Config.save(Config.Values.DEFAULTS));
	}

	/// The open block picker, or null.
	private static BlockPickerScreen picker(Minecraft mc) {
		// Null when any other screen, or no screen, is showing.
		return TestCompat.screen(mc) instanceof BlockPickerScreen p ? p : null;
	}

	/// Your blocks: the action opens the picker; a search filters it, clicking a block adds it
	/// (file + new row), clicking again removes it.
	private static void picker(Script s) {
		s.server(srv -> Config.save(Config.Values.DEFAULTS))
				.run(mc -> TestCompat.setScreen(mc, ConfigScreens.create(null))).waitTicks(30)
				// The action is its own row; block rows are not in the list until added.
				.check("ui: Your blocks has the picker action and no block rows yet", mc ->
						hub(mc).debugPoint("pick_blocks", -1f) != null
								&& hub(mc).debugPoint("minecraft:netherrack", -1f) == null
								? null : "rows");
		click(s, "pick_blocks", -1);
		s.check("ui: the action opens the block picker", mc -> picker(mc) != null ? null : "screen " + TestCompat.screen(mc))
				// A search narrows the list; pressing the block adds it.
				.run(mc -> picker(mc).search().setValue("netherrack")).waitTicks(5)
				.run(mc -> UiInput.press(picker(mc).button("minecraft:netherrack"))).waitTicks(3);
		capture(s, "ui-6-picker");
		// Closing the picker counts as pressing Done.
		s.run(mc -> picker(mc).onClose()).waitTicks(30)   // Done
				.check("ui: Done returns to the Profet screen", mc -> hubOpen(mc) ? null : "screen " + TestCompat.screen(mc))
				// Added: the entry is in the file and a row exists in the hub.
				.check("ui: the new block has a row and the file lists it", mc ->
						hub(mc).debugSelected().find("minecraft:netherrack") != null
								&& disk().customBlocks().equals(List.of("minecraft:netherrack")) ? null
								: "file " + disk().customBlocks() + " row " + hub(mc).debugSelected().find("minecraft:netherrack"));
		capture(s, "ui-7-picker-back");

		// Clicking again removes it again, just as clean.
		click(s, "pick_blocks", -1);
		s.run(mc -> UiInput.press(picker(mc).button("minecraft:netherrack"))).waitTicks(3)
				.run(mc -> picker(mc).onClose()).waitTicks(30)
				.check("ui: removing it drops the row and the entry", mc ->
						hub(mc).debugSelected().find("minecraft:netherrack") == null && disk().customBlocks().isEmpty() ? null
								: "file " + disk().customBlocks())
				.run(mc -> TestCompat.setScreen(mc, null));
	}

	/// The remote-screen contract: once the lock is up, the rows keep showing their values but
	/// clicking them does nothing, and the note says why.
	private static void locked(Script s) {
		s.run(mc -> {
					ProfetSettings.debugLockAll("On a server, the server's own settings apply.");
					TestCompat.setScreen(mc, ConfigScreens.create(null));
				}).waitTicks(30)
				.check("ui: a locked screen shows the server note", mc -> hub(mc).debugHasLockNote() ? null : "no note");
		capture(s, "ui-5-locked");
		// Rows are unclickable: a click on a switch changes nothing.
		click(s, "require_sneak", -1);
		// The file was reset to defaults before the picker test, and the Default preset has sneak
		// on; had the click gone through, this would now read false.
		s.check("ui: a locked screen does not edit", mc -> setting(mc, "require_sneak").getBool() && disk().requireSneak()
						? null : "changed while locked")
				.run(mc -> {
					// Lifting the lock here lets the bug report steps edit the screen again.
					ProfetSettings.debugLockAll(null);
					UiInput.escape(hub(mc));
				}).waitTicks(10);
	}

	// --- helpers ---

	/// The file's value for one of the switches, by setting key.
	private static boolean flag(Config.Values v, String key) {
		// Only the switch keys are mapped; any other key throws.
		return switch (key) {
			case "require_sneak" -> v.requireSneak();
			case "diagonal" -> v.diagonal();
			case "durability" -> v.durability();
			case "animation" -> v.animation();
			case "feedback" -> v.feedback();
			default -> throw new IllegalArgumentException(key);
		};
	}

	private static Config.Values disk() {
		try {
			// Reads and parses the file again on every call, so the checks see what was saved, not
			// what is in memory; any read or parse error becomes an IllegalStateException and
			// fails the step.
			return Config.parse(JsonParser.parseString(Files.readString(Config.file())).getAsJsonObject());
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("config unreadable: " + e);
		}
	}

	/**
	 * Keys in the order the selected mod lists its rows.
	 */
	private static List<String> keys(Minecraft mc) {
		List<String> keys = new ArrayList<>();
		for (Setting o : hub(mc).debugSelected().all()) {
			keys.add(o.key);
		}
		return keys;
	}

	private static void gui(Minecraft mc, int scale) {
		mc.options.guiScale().set(scale);
		UiInput.resize(mc);
	}

	private static void capture(Script s, String name) {
		s.run(mc -> SelfTest.startCapture(name, 1)).waitTicks(3);
	}

	private static boolean hubOpen(Minecraft mc) {
		return ProfetSettings.isScreen(TestCompat.screen(mc));
	}

	private static ProfetSettingsScreen hub(Minecraft mc) {
		// The cast throws a ClassCastException when another screen is showing, so callers use it
		// only while the hub is open.
		return (ProfetSettingsScreen) TestCompat.screen(mc);
	}

	private static Setting setting(Minecraft mc, String key) {
		return hub(mc).debugSelected().find(key);
	}

	/// Scroll `key`'s row into view and click the control at `frac` through the mouse.
	private static void click(Script s, String key, float frac) {
		// Revealing and measuring are separate steps with a wait between them, so the point is
		// taken after the row has scrolled into place; the wait after the click gives the save
		// time to reach the file.
		s.run(mc -> hub(mc).debugRevealRow(key)).waitTicks(25)
				.run(mc -> {
					int[] p = hub(mc).debugPoint(key, frac);
					// A null point means the row has no control on screen; failing here names the
					// key instead of failing later on a null.
					if (p == null) {
						throw new IllegalStateException("no control for " + key);
					}
					lastClick = key + "@" + p[0] + "," + p[1];
					UiInput.click(mc, p[0], p[1]);
				}).waitTicks(15);
	}

	/// Press and release at a point an earlier step measured.
	private static void press(Minecraft mc, int[] p) {
		if (p == null) {
			throw new IllegalStateException("nothing to press");
		}
		// Press and release happen at the same point, the way a real mouse click does.
		hub(mc).debugPress(p[0], p[1]);
		hub(mc).debugRelease(p[0], p[1]);
	}

}
