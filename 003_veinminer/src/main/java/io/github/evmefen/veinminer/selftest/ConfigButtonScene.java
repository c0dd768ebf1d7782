/*
 * Opens Veinminer's config screen the way a mod list button would, using whichever hook is
 * present: Mod Menu, NeoForge's extension point or Forge's handler, all found by reflection. Each
 * open step records whether a new screen came back and shows it. After 40 ticks it checks that the
 * same ProfetSettingsScreen is still shown with Veinminer selected and some rows. It then captures
 * a screenshot and restores the parent. The static fields carry state from one queued step to the
 * next, so each open sequence must finish before the next one starts.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.profetsettings.ProfetSettingsScreen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Opens the config screen the way a mod list's button does, from the title
 * screen and from the pause screen, and checks that it stays open.
 */
final class ConfigButtonScene {

    /**
     * Set by the first step of open and read by the later steps; via names the hook that ask
     * tried.
     */
    private static Screen parent, opened;
    private static String via;

    private ConfigButtonScene() {
    }

    static boolean wanted(String only) {
        // Matches whole comma-separated tokens only: "chains,configbutton" matches, but
        // "configbuttons" does not.
        return List.of(only.split(",")).contains("configbutton");
    }

    static void title(Script s) {
        open(s, "title", mc -> TestCompat.screen(mc));
    }

    static void world(Script s) {
        // Makes a fresh pause screen the current screen and uses it as the parent, which is closed
        // after the checks.
        open(s, "world", mc -> {
            Screen pause = new PauseScreen(true);
            TestCompat.setScreen(mc, pause);
            return pause;
        });
        // Close the pause screen.
        s.run(mc -> TestCompat.setScreen(mc, null)).waitTicks(10);
    }

    private static void open(Script s, String where, Function<Minecraft, Screen> from) {
        String name = "configbutton: " + where + ": ";
        s.run(mc -> {
            parent = from.apply(mc);
            opened = null;
            String fail = null;
            try {
                opened = ask(mc, parent);
                // null means no factory was found. Getting the parent back counts as a failure
                // too, because nothing new opened.
                if (opened == null) {
                    fail = via + " has no config screen";
                } else if (opened == parent) {
                    fail = via + " returned the parent screen";
                } else {
                    TestCompat.setScreen(mc, opened);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Unwraps the cause, so a failure inside the invoked hook is reported rather than
                // its InvocationTargetException wrapper.
                fail = via + ": " + (e.getCause() == null ? e : e.getCause());
            }
            SelfTest.record(name + "the mod list's button gives a screen", fail == null,
                    fail == null ? via + " -> " + opened.getClass().getSimpleName() : fail);
        }).waitTicks(40)
        .run(mc -> {
            // The screen must still be ours 40 ticks later.
            Screen now = TestCompat.screen(mc);
            // Passes only if the exact screen object from the first step is still current, is a
            // settings hub, has veinminer selected and has at least one row.
            boolean pass = opened != null && now == opened && now instanceof ProfetSettingsScreen hub
                    && hub.debugSelected().id.equals("veinminer")
                    && !hub.debugSelected().all().isEmpty();
            SelfTest.record(name + "Veinminer's settings with rows, still open after 40 ticks", pass,
                    pass
                            ? ((ProfetSettingsScreen) now).debugSelected().all().size() + " rows"
                            : "screen " + now);
        })
        .capture("configbutton-" + where, 1)
        // Wait for the screenshot to be written.
        .until("the " + where + " still written", 200, mc -> !SelfTest.capturing())
        .run(mc -> TestCompat.setScreen(mc, parent))
        .waitTicks(10);
    }

    /**
     * Asks Mod Menu when it is loaded, else the loader's own config screen hook,
     * all by reflection.
     */
    private static Screen ask(Minecraft mc, Screen parent) throws ReflectiveOperationException {
        // Mod Menu is checked first, so when it is loaded next to a loader, via reports Mod Menu.
        Class<?> modMenu = find("com.terraformersmc.modmenu.ModMenu");
        if (modMenu != null) {
            via = "Mod Menu";
            return (Screen) modMenu.getMethod("getConfigScreen", String.class, Screen.class)
                    .invoke(null, "veinminer", parent);
        }
        Class<?> neo = find("net.neoforged.neoforge.client.gui.IConfigScreenFactory");
        if (neo != null) {
            via = "NeoForge IConfigScreenFactory";
            Object container = container("net.neoforged.fml.ModList");
            Optional<?> factory = (Optional<?>) Class.forName("net.neoforged.fml.ModContainer")
                    .getMethod("getCustomExtension", Class.class).invoke(container, neo);
            // An empty extension means the mod registered no factory, which open reports as "has
            // no config screen".
            if (factory.isEmpty()) return null;
            // createScreen is overloaded; pick the (ModContainer, Screen) one.
            for (Method m : neo.getMethods()) {
                // The overload chosen is the one whose first parameter accepts the container
                // object.
                if (m.getName().equals("createScreen") && m.getParameterCount() == 2
                        && m.getParameterTypes()[0].isInstance(container)) {
                    return (Screen) m.invoke(factory.get(), container, parent);
                }
            }
            throw new NoSuchMethodException("createScreen(ModContainer, Screen)");
        }
        Class<?> forge = find("net.minecraftforge.client.ConfigScreenHandler");
        if (forge != null) {
            via = "Forge ConfigScreenHandler";
            Object container = container("net.minecraftforge.fml.ModList");
            Object info = Class.forName("net.minecraftforge.fml.ModContainer").getMethod("getModInfo").invoke(container);
            Method get = forge.getMethod("getScreenFactoryFor",
                    Class.forName("net.minecraftforge.forgespi.language.IModInfo"));
            Optional<?> factory = (Optional<?>) get.invoke(null, info);
            // Forge's factory is called as a BiFunction of (Minecraft, parent screen).
            return factory.isEmpty() ? null : (Screen) ((BiFunction) factory.get()).apply(mc, parent);
        }
        // No mod list: reported as a failure, not skipped.
        via = "no mod list (Mod Menu not loaded?)";
        return null;
    }

    private static Object container(String modList) throws ReflectiveOperationException {
        Class<?> type = Class.forName(modList);
        Method by = type.getMethod("getModContainerById", String.class);
        // getModContainerById is called on null if it is static, or otherwise on the instance
        // returned by get().
        Object list = Modifier.isStatic(by.getModifiers()) ? null
                : type.getMethod("get").invoke(null);
        // A missing veinminer container throws NoSuchElementException, which open catches as a
        // RuntimeException.
        return ((Optional<?>) by.invoke(list, "veinminer")).orElseThrow();
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // null tells ask that this mod list is not loaded, so it moves on to the next one.
            return null;
        }
    }
}
