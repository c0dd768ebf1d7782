// Stand-in for the Profet Settings library's hub screen: the registered mods down the left; the
// selected mod's page in the middle (quick-setup preset cards, then its groups of rows: switches,
// sliders, choices and action buttons, each value row with a reset arrow once changed); on the right
// the hovered row's or card's title, note and animated preview; Done, Cancel and Report bug below,
// the bug report a modal form. Every edit saves through the page's onChange at once, Cancel runs the
// snapshot taken when the page opened, and a locked page shows its note and takes no edits. The
// page is built again from the mod's factory each time the screen is shown. A control acts on a whole
// click, when the button comes up over it.
package io.github.evmefen.profetsettings;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfetSettingsScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Profet Settings");
    /** Top of the scrolled page, height of a row and of a heading, width of the preview pane. */
    private static final int TOP = 26, ROW = 22, HEAD = 12, PANE = 206;
    private static final int WHITE = 0xFFFFFFFF, GRAY = 0xFFA0A0A0, GOLD = 0xFFFFAA00;

    private final @Nullable Screen parent;
    private String selected;
    private ModDef def;
    /** Cancel's restorer of each page opened in this screen. */
    private final Map<String, Runnable> restore = new LinkedHashMap<>();
    private final List<Line> lines = new ArrayList<>();
    private int scroll;
    private int rowsX;
    private int rowsW;
    private int paneX;
    private int bottom;
    private Button done;
    private Button cancel;
    private Button report;
    /** The hovered row (a Setting) or preset card (its index), and what the pane shows for it. */
    private @Nullable Object hovered;
    private @Nullable String previewKind;
    private @Nullable String previewTitle;
    private @Nullable String previewNote;
    private @Nullable Preview preview;
    private Ctx ctx = new Ctx();
    private long ms;
    private boolean modal;
    private @Nullable AbstractWidget pressed;
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    private final EditBox[] fields = new EditBox[4];
    private Button send;
    private @Nullable String sendStatus;

    /** One piece of the page: a heading, a line of preset cards, or a row with its control and reset arrow. */
    private static final class Line {
        @Nullable String heading;
        final List<Button> cards = new ArrayList<>();
        @Nullable Setting row;
        @Nullable AbstractWidget control;
        @Nullable Button reset;
        int top;

        int height() {
            return heading != null ? HEAD : ROW;
        }
    }

    ProfetSettingsScreen(@Nullable Screen parent, String id) {
        super(Component.translatable("profet_settings.ui.title"));
        this.parent = parent;
        this.selected = ProfetSettings.MODS.containsKey(id) || ProfetSettings.MODS.isEmpty() ? id
                : ProfetSettings.MODS.keySet().iterator().next();
        // built before the screen shows, so the page reads the values as they are now
        def = build();
        if (def != null) restore.put(selected, def.snapshot.get());
    }

    private @Nullable ModDef build() {
        var factory = ProfetSettings.MODS.get(selected);
        return factory == null ? null : factory.get();
    }

    @Override
    protected void init() {
        rowsX = 82;
        paneX = width - PANE - 4;
        rowsW = Math.max(100, paneX - 6 - rowsX);
        bottom = height - 28;
        def = build();
        if (def != null) restore.putIfAbsent(selected, def.snapshot.get());
        lines.clear();
        hovered = null;
        show(null, null, null);
        int i = 0;
        for (String id : ProfetSettings.MODS.keySet()) {
            String label = id.equals(selected) && def != null ? def.listName : id;
            addRenderableWidget(Button.builder(Component.literal(label), b -> select(id)).bounds(4, TOP + i++ * ROW, 72, 20).build());
        }
        if (def != null) page();
        int by = height - 24;
        done = addRenderableWidget(Button.builder(Component.translatable("profet_settings.ui.done"), b -> onClose())
                .bounds(rowsX, by, 60, 20).build());
        cancel = addRenderableWidget(Button.builder(Component.translatable("profet_settings.ui.cancel"), b -> cancel())
                .bounds(rowsX + 64, by, 60, 20).build());
        report = addRenderableWidget(Button.builder(Component.translatable("profet_settings.ui.report"), b -> openReport())
                .bounds(rowsX + 128, by, 80, 20).build());
        report.active = def != null;
        reportForm();
        place();
    }

    /** The preset cards, two a line, then every group's heading and rows. */
    private void page() {
        if (!def.presets.isEmpty()) line(I18n.get("profet_settings.ui.presets"));
        int cardW = (rowsW - 2) / 2;
        for (int p = 0; p < def.presets.size(); p++) {
            if (p % 2 == 0) lines.add(new Line());
            int index = p;
            Button card = Button.builder(Component.literal(def.presets.get(p).name()), b -> applyPreset(index))
                    .bounds(rowsX + p % 2 * (cardW + 2), 0, cardW, 20).build();
            lines.get(lines.size() - 1).cards.add(addRenderableWidget(card));
        }
        for (ModDef.Group g : def.groups) {
            line(g.title());
            for (Setting s : g.rows()) {
                Line l = new Line();
                l.row = s;
                l.control = addRenderableWidget(new Control(s, rowsX, rowsW - 16));
                l.control.setTooltip(Tooltip.create(Component.literal(s.desc)));
                l.reset = addRenderableWidget(Button.builder(Component.literal("\u21BA"), b -> reset(s))
                        .bounds(rowsX + rowsW - 14, 0, 14, 20)
                        .tooltip(Tooltip.create(Component.translatable("profet_settings.ui.reset"))).build());
                lines.add(l);
            }
        }
    }

    private void line(String heading) {
        Line l = new Line();
        l.heading = heading;
        lines.add(l);
    }

    /** The bug report form: four fields, Send and Close, shown over the page. */
    private void reportForm() {
        modalWidgets.clear();
        int x = width / 2 - 150, y = 24;
        String[] hints = {"title", "what", "steps", "expected"};
        for (int f = 0; f < 4; f++) {
            int index = f;
            EditBox box = new EditBox(font, x + 4, y + 24 + f * 32, 292, 20, Component.translatable("profet_settings.ui.report." + hints[f]));
            box.setMaxLength(f == 0 ? 120 : 2000);
            box.setHint(Component.translatable("profet_settings.ui.report." + hints[f]));
            box.setValue(ProfetSettings.draft[f]);
            box.setResponder(v -> ProfetSettings.draft[index] = v);
            fields[f] = box;
            modalWidgets.add(addRenderableWidget(box));
        }
        send = Button.builder(Component.translatable("profet_settings.ui.send"), b -> sendReport()).bounds(x + 4, y + 158, 140, 20).build();
        modalWidgets.add(addRenderableWidget(send));
        modalWidgets.add(addRenderableWidget(Button.builder(Component.translatable("profet_settings.ui.close"), b -> closeReport())
                .bounds(x + 156, y + 158, 140, 20).build()));
    }

    private void select(String id) {
        if (id.equals(selected)) return;
        selected = id;
        scroll = 0;
        init(minecraft, width, height);
    }

    /** The page's lock note, or null when it takes edits. */
    private @Nullable String note() {
        if (ProfetSettings.lockAll != null) return ProfetSettings.lockAll;
        return def == null ? null : def.locked.get();
    }

    private int contentHeight() {
        int h = 0;
        for (Line l : lines) h += l.height();
        return h;
    }

    /** Puts every piece at its scrolled place and brings the rows' texts and flags up to date. */
    private void place() {
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight() - (bottom - TOP)));
        boolean locked = note() != null;
        int y = TOP - scroll;
        for (Line l : lines) {
            l.top = y;
            boolean shown = y >= TOP && y + 20 <= bottom;
            for (Button card : l.cards) {
                card.setY(y);
                card.visible = shown;
                card.active = !locked;
            }
            if (l.row != null) {
                l.control.setY(y);
                l.control.visible = shown;
                l.control.active = !locked;
                l.control.setMessage(Component.literal(l.row.kind == Setting.Kind.ACTION ? l.row.button
                        : l.row.label + ": " + l.row.valueText()));
                l.reset.setY(y);
                l.reset.visible = shown && l.row.changed();
                l.reset.active = !locked;
            }
            y += l.height();
        }
        for (AbstractWidget w : modalWidgets) w.visible = modal;
        send.active = def != null && (def.issues != null || !ProfetSettings.reportEndpoint.isEmpty());
    }

    /** A row's control: click a switch to flip it, a slider or choice where the value should be, a button to run it. */
    private final class Control extends AbstractWidget {
        private final Setting setting;

        Control(Setting setting, int x, int width) {
            super(x, 0, width, 20, Component.empty());
            this.setting = setting;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            switch (setting.kind) {
                case BOOL -> setting.setBool(!setting.getBool());
                case RANGE -> setting.setInt(setting.min + (int) Math.round(
                        Math.clamp((event.x() - (getX() + 4)) / (getWidth() - 8), 0.0, 1.0) * (setting.max - setting.min)));
                case CHOICE -> setting.setInt((int) ((event.x() - getX()) * setting.options.length / getWidth()));
                case ACTION -> {
                    setting.onPress.accept(ProfetSettingsScreen.this);
                    return;
                }
            }
            edited();
        }

        @Override
        protected String kind() {
            return switch (setting.kind) {
                case BOOL -> "switch";
                case RANGE -> "slider";
                case CHOICE -> "choice";
                case ACTION -> "button";
            };
        }
    }

    private void edited() {
        def.onChange.run();
        place();
    }

    private void reset(Setting s) {
        s.reset();
        edited();
    }

    /** The defaults, then the preset's values, saved. */
    private void applyPreset(int index) {
        for (Setting s : def.all()) s.reset();
        def.presets.get(index).values().forEach((key, value) -> {
            Setting s = def.find(key);
            if (s != null) s.apply(value);
        });
        edited();
    }

    private void cancel() {
        restore.values().forEach(Runnable::run);
        onClose();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void tick() {
        ms += 50;
    }

    // ────────── Hover and the preview pane ──────────

    @Override
    public void mouseMoved(double x, double y) {
        hover(x, y);
    }

    /** The row or card under the point takes the pane; elsewhere the pane keeps what it shows. */
    private void hover(double x, double y) {
        if (modal) return;
        for (Line l : lines) {
            for (int c = 0; c < l.cards.size(); c++) {
                if (!l.cards.get(c).isMouseOver(x, y)) continue;
                int index = presetIndex(l, c);
                if (!Integer.valueOf(index).equals(hovered)) {
                    hovered = index;
                    String name = def.presets.get(index).name();
                    String[] pp = def.presetPreviews.get(name);
                    show(pp == null ? null : pp[0], name, pp == null ? null : pp[1]);
                }
                return;
            }
            if (l.row != null && l.control.visible && x >= rowsX && x < rowsX + rowsW && y >= l.top && y < l.top + ROW) {
                if (hovered != l.row) {
                    hovered = l.row;
                    show(l.row.previewKind, l.row.label, l.row.desc);
                }
                return;
            }
        }
    }

    private int presetIndex(Line line, int card) {
        int before = 0;
        for (Line l : lines) {
            if (l == line) return before + card;
            before += l.cards.size();
        }
        return card;
    }

    private void show(@Nullable String kind, @Nullable String title, @Nullable String note) {
        previewKind = kind != null && def != null && def.previews.containsKey(kind) ? kind : null;
        preview = previewKind == null ? null : def.previews.get(previewKind).apply(def);
        ctx = new Ctx();
        previewTitle = title;
        previewNote = note;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        place();
        g.sprite(Identifier.fromNamespaceAndPath("profet_settings", "golem"), 4, 2, 20, 20, -1);
        if (def == null) {
            g.text(font, I18n.get("profet_settings.ui.empty"), rowsX, 8, WHITE);
        } else {
            Identifier icon = Identifier.tryParse(def.iconId);
            if (icon != null) g.blit(icon, rowsX, 3, 18, 18, -1);
            g.text(font, def.name + (def.version == null ? "" : " " + def.version), rowsX + 22, 4, WHITE);
            String note = note();
            g.text(font, note != null ? note : def.tagline, rowsX + 22, 14, note != null ? GOLD : GRAY);
        }
        for (Line l : lines) {
            if (l.heading != null && l.top >= TOP && l.top + HEAD <= bottom) g.text(font, l.heading, rowsX, l.top + 2, GOLD);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        pane(g);
        if (modal) {
            int x = width / 2 - 150, y = 24;
            g.fill(x, y, x + 300, y + 182, 0xF0101010);
            g.text(font, I18n.get("profet_settings.ui.report.heading", def.name), x + 4, y + 2, WHITE);
            String[] labels = {"title", "what", "steps", "expected"};
            for (int f = 0; f < 4; f++) {
                g.text(font, I18n.get("profet_settings.ui.report." + labels[f]), x + 4, y + 14 + f * 32, GRAY);
            }
            if (sendStatus != null) g.text(font, sendStatus, x + 4, y + 146, GOLD);
        }
    }

    private void pane(GuiGraphicsExtractor g) {
        g.fill(paneX, TOP, paneX + PANE, bottom, 0x80000000);
        if (previewTitle == null) return;
        g.text(font, previewTitle, paneX + 4, TOP + 2, WHITE);
        if (previewKind != null) g.text(font, previewKind, paneX + PANE - 4 - font.width(previewKind), TOP + 2, GRAY);
        int y = TOP + 12;
        for (String text : wrap(previewNote == null ? "" : previewNote, PANE - 8, 2)) {
            g.text(font, text, paneX + 4, y, GRAY);
            y += 10;
        }
        if (preview == null) return;
        ctx.ms = ms;
        try {
            preview.render(new Gfx(g, font), ctx, paneX + 4, TOP + 36, 198, 150);
        } catch (RuntimeException e) {
            LOGGER.warn("Preview {} failed", previewKind, e);
            g.text(font, I18n.get("profet_settings.ui.preview_failed", e.toString()), paneX + 4, TOP + 40, GOLD);
        }
    }

    /** Word-wraps text to lines at most width wide, at most max lines. */
    private List<String> wrap(String text, int width, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && font.width(line + " " + word) > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) out.add(line.toString());
        return out.size() > max ? out.subList(0, max) : out;
    }

    // ────────── Input ──────────

    /** A click is whole: the press picks the control under the mouse (of the report form while it is
     *  open), and the control acts when the button comes up over it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        pressed = null;
        for (Object o : List.copyOf(modal ? modalWidgets : children())) {
            if (o instanceof AbstractWidget w && w.active && w.visible && w.isMouseOver(event.x(), event.y())) {
                pressed = w;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget w = pressed;
        pressed = null;
        if (w == null || !w.isMouseOver(event.x(), event.y()) || !w.mouseClicked(event, false)) return false;
        setFocused(w);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (modal) return false;
        scroll -= (int) Math.round(scrollY * ROW);
        place();
        return true;
    }

    /** Escape closes the top layer: the bug report, then the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (modal && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            closeReport();
            return true;
        }
        return super.keyPressed(event);
    }

    // ────────── Bug report ──────────

    private void openReport() {
        modal = true;
        sendStatus = null;
        for (int f = 0; f < 4; f++) fields[f].setValue(ProfetSettings.draft[f]);
        setFocused(fields[0]);
        place();
    }

    private void closeReport() {
        modal = false;
        setFocused(null);
        place();
    }

    /** The report's text: the mod, what the player wrote, and the page's settings and diagnostics. */
    private String bugBody() {
        String[] d = ProfetSettings.draft;
        StringBuilder b = new StringBuilder();
        b.append("**").append(def.name).append("** ").append(def.version == null ? "" : def.version)
                .append(" (").append(def.id).append(")\n\n");
        b.append("## What happened\n").append(d[1]).append("\n\n");
        b.append("## Steps to reproduce\n").append(d[2]).append("\n\n");
        b.append("## Expected\n").append(d[3]).append("\n\n");
        b.append("## Settings\n");
        for (Setting s : def.all()) b.append("- ").append(s.key).append(": ").append(s.valueText()).append('\n');
        if (def.diagnostics != null) b.append('\n').append(def.diagnostics.get()).append('\n');
        return b.toString();
    }

    private void sendReport() {
        String title = ProfetSettings.draft[0].isBlank() ? def.name + " bug report" : ProfetSettings.draft[0];
        String body = bugBody();
        if (ProfetSettings.reportEndpoint.isEmpty()) {
            ProfetSettings.uriOpener.accept(URI.create("https://github.com/" + def.issues + "/issues/new?title="
                    + encode(title) + "&body=" + encode(body)));
            sendStatus = I18n.get("profet_settings.ui.report.opened");
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("mod", def.id);
        json.addProperty("title", title);
        json.addProperty("body", body);
        sendStatus = I18n.get("profet_settings.ui.report.sending");
        HttpRequest request = HttpRequest.newBuilder(URI.create(ProfetSettings.reportEndpoint))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.toString())).build();
        HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((r, e) ->
                minecraft.execute(() -> sendStatus = I18n.get(e == null && r.statusCode() < 300
                        ? "profet_settings.ui.report.sent" : "profet_settings.ui.report.failed")));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ────────── Test and debug access ──────────

    public ModDef debugSelected() {
        return def;
    }

    public void debugScroll(float to) {
        scroll = Math.round(to);
        place();
    }

    /** Scrolls so the row sits one row below the top of the page. */
    public void debugRevealRow(String key) {
        Line l = row(key);
        if (l == null) return;
        scroll = l.top + scroll - TOP - ROW;
        place();
    }

    /** The GUI point of a row's control: its centre (frac -1), or a place along a slider or choice (0 to 1); null without such a row. */
    public int[] debugPoint(String key, float frac) {
        Line l = row(key);
        if (l == null) return null;
        AbstractWidget c = l.control;
        return frac < 0 ? centre(c) : new int[] {Math.round(c.getX() + 4 + frac * (c.getWidth() - 8)), c.getY() + c.getHeight() / 2};
    }

    public void debugHover(int x, int y) {
        hover(x, y);
    }

    public String debugPreviewKind() {
        return previewKind;
    }

    public String debugPreviewTitle() {
        return previewTitle;
    }

    public String debugPreviewNote() {
        return previewNote;
    }

    public int[] debugPresetPoint(int index) {
        return card(index);
    }

    public int[] debugPreset(int index) {
        return card(index);
    }

    public int[] debugReset(String key) {
        Line l = row(key);
        return l == null ? null : centre(l.reset);
    }

    public int[] debugDone() {
        return centre(done);
    }

    public int[] debugCancel() {
        return centre(cancel);
    }

    public int[] debugBugButton() {
        return centre(report);
    }

    public int[] debugBugSend() {
        return centre(send);
    }

    public boolean debugBugModalOpen() {
        return modal;
    }

    public void debugSetBugDraft(String title, String what, String steps, String expected) {
        String[] values = {title, what, steps, expected};
        for (int f = 0; f < 4; f++) fields[f].setValue(values[f]);
    }

    public String debugBugBody() {
        return bugBody();
    }

    public boolean debugHasLockNote() {
        return note() != null;
    }

    /** A left press at the point, the mouse moved there first. */
    public void debugPress(int x, int y) {
        hover(x, y);
        mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0)), false);
    }

    public void debugRelease(int x, int y) {
        mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0)));
    }

    private @Nullable Line row(String key) {
        for (Line l : lines) if (l.row != null && l.row.key.equals(key)) return l;
        return null;
    }

    private int[] card(int index) {
        int before = 0;
        for (Line l : lines) {
            if (index < before + l.cards.size()) return centre(l.cards.get(index - before));
            before += l.cards.size();
        }
        return null;
    }

    private static int[] centre(AbstractWidget w) {
        return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
    }
}
