// Stand-in for a person at the client: console verbs that open a mod's config screen as the loader's
// mods list does (on Fabric Mod Menu's button), print the open screen, move and click the mouse, type
// into a text field (the focused one, else the first) and press keys, open a world, type chat
// commands in it, print a frame of it, run ticks and quit.
// Positions are GUI coordinates; a widget can also be named by the start of its text.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

final class ClientVerbs {
    private static final Map<String, Integer> KEYS = Map.of("escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER,
            "tab", GLFW.GLFW_KEY_TAB, "backspace", GLFW.GLFW_KEY_BACKSPACE);

    private ClientVerbs() {
    }

    static void run(Minecraft mc, String line) {
        if (line.startsWith("/")) {
            if (mc.player == null) mc.console("No world is open");
            else mc.player.connection.sendCommand(line.substring(1));
            return;
        }
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (verb) {
            case "mods", "modmenu" -> {
                Screen s = Minecraft.modList.apply(rest, mc.screen);
                if (s == null) mc.console(rest + " has no config screen in the mods list");
                else mc.setScreen(s);
            }
            case "open" -> mc.setScreen(open(rest, mc.screen));
            case "screen" -> print(mc);
            case "hover" -> move(mc, point(mc, rest));
            case "click" -> {
                move(mc, point(mc, rest));
                long h = mc.getWindow().handle();
                mc.mouseHandler.onButton(h, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
                // Press and release land at the same point in one call with no frame between them,
                // unlike a person's click.
                mc.mouseHandler.onButton(h, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            }
            case "scroll" -> mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, number(rest));
            case "type" -> {
                EditBox box = focused(mc.screen) instanceof EditBox f ? f
                        : (EditBox) widgets(mc.screen).stream().filter(w -> w instanceof EditBox).findFirst().orElse(null);
                if (box == null) mc.console("No text field on the screen");
                else box.setValue(rest);
            }
            case "key" -> {
                Integer key = KEYS.get(rest.toLowerCase(Locale.ROOT));
                if (key == null) mc.console("Unknown key " + rest + " (" + String.join(", ", KEYS.keySet()) + ")");
                else if (mc.screen == null) mc.console("No screen is open");
                else mc.screen.keyPressed(new KeyEvent(key, 0, 0));
            }
            case "frame" -> frame(mc);
            case "world" -> mc.createWorldOpenFlows().openWorld(rest.isEmpty() ? "world" : rest, () -> { });
            case "ticks" -> {
                int n = (int) number(rest);
                // These ticks run back to back inside one tick of the loop, without its 50 ms
                // pacing and without running queued tasks between them.
                for (int i = 0; i < n; i++) mc.tick();
                mc.console("Ran " + n + " ticks");
            }
            case "stop" -> {
                mc.console("Stopping the client");
                mc.stop();
            }
            default -> mc.console("Unknown command " + verb);
        }
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    /** A new screen of the named class, built with the open screen as its parent. */
    private static Screen open(String className, @Nullable Screen parent) {
        try {
            return (Screen) Class.forName(className, true, Minecraft.class.getClassLoader())
                    .getConstructor(Screen.class).newInstance(parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot open " + className + ": " + e, e);
        }
    }

    /** "x y", or the start of a widget's text with an optional "@ fraction" of its width (else its centre). */
    private static double[] point(Minecraft mc, String where) {
        String[] xy = where.split(" ");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            return new double[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
        }
        int at = where.lastIndexOf(" @ ");
        String text = at < 0 ? where : where.substring(0, at);
        AbstractWidget w = widgets(mc.screen).stream()
                .filter(c -> c.getMessage().getString().toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No widget \"" + text + "\" on the screen"));
        double x = at < 0 ? w.getX() + w.getWidth() / 2.0
                : w.getX() + 4 + number(where.substring(at + 3)) * (w.getWidth() - 8);
        return new double[] {x, w.getY() + w.getHeight() / 2.0};
    }

    private static void move(Minecraft mc, double[] gui) {
        var w = mc.getWindow();
        mc.mouseHandler.onMove(w.handle(), gui[0] * w.getScreenWidth() / w.getGuiScaledWidth(),
                gui[1] * w.getScreenHeight() / w.getGuiScaledHeight(), 0, 0);
    }

    /** The visible widgets of the screen, lists opened up, in their order. */
    private static List<AbstractWidget> widgets(@Nullable GuiEventListener parent) {
        List<AbstractWidget> out = new ArrayList<>();
        if (parent instanceof AbstractWidget w && !w.visible) return out;
        if (parent instanceof ContainerEventHandler c) {
            for (GuiEventListener child : c.children()) out.addAll(widgets(child));
        } else if (parent instanceof AbstractWidget w) {
            out.add(w);
        }
        return out;
    }

    private static @Nullable GuiEventListener focused(@Nullable GuiEventListener l) {
        return l instanceof ContainerEventHandler c && c.getFocused() != null ? focused(c.getFocused()) : l;
    }

    /** One frame of the open world: what its entities submitted, lower orders first, and where it landed. */
    private static void frame(Minecraft mc) {
        if (mc.level == null) {
            mc.console("No world is open");
            return;
        }
        List<SubmitNodeStorage.Node> nodes = mc.gameRenderer.renderLevel().nodes();
        mc.console("Frame: " + nodes.size() + " submitted");
        for (SubmitNodeStorage.Node n : nodes) mc.console("  " + n.describe(mc.gameRenderer.mainCamera().position()));
    }

    /** One frame of the open screen: its widgets and what it drew, top to bottom, then the draw counts. */
    private static void print(Minecraft mc) {
        Screen s = mc.screen;
        if (s == null) {
            mc.console("No screen is open (in the world)");
            return;
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        s.extractRenderState(g, (int) mc.mouseHandler.guiX(), (int) mc.mouseHandler.guiY(), 0f);
        record Line(int y, int x, String text) {
        }
        List<Line> lines = new ArrayList<>();
        for (AbstractWidget w : widgets(s)) lines.add(new Line(w.getY(), w.getX(), w.toString()));
        int fills = 0, blits = 0, sprites = 0;
        for (GuiGraphicsExtractor.Draw d : g.draws()) {
            switch (d.kind()) {
                case "fill" -> fills++;
                case "blit" -> blits++;
                case "sprite" -> sprites++;
                case "item" -> lines.add(new Line(d.y(), d.x(), "item " + d.what() + " at " + d.x() + "," + d.y()));
                default -> lines.add(new Line(d.y(), d.x(), d.kind() + " \"" + d.what() + "\" at " + d.x() + "," + d.y()));
            }
        }
        lines.sort(Comparator.comparingInt(Line::y).thenComparingInt(Line::x));
        mc.console("Screen \"" + s.getTitle().getString() + "\" (" + s.getClass().getSimpleName() + ")");
        for (Line l : lines) mc.console("  " + l.text());
        mc.console("  drawn: " + fills + " fills, " + blits + " blits, " + sprites + " sprites");
    }
}
