package io.github.evmefen.veinminer.client.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The full-screen picker for the tool list.
 *
 * <p>One search box covers everything: a plain search matches item names and ids, and a
 * leading {@code #} searches item tags. Every matching result sits beside a button that adds
 * it, or that greys out when it is already in the list. With nothing typed, the current
 * entries are listed, each with a button that removes it.
 */
public final class ToolPickerScreen extends Screen {

    private static final int ROW = 24;
    private static final int WIDTH = 308;
    /** The most results a single search shows; typing narrows it. */
    private static final int MAX_RESULTS = 100;

    private final Screen parent;
    private final Consumer<List<String>> done;
    private final List<String> entries;

    private EditBox search;
    private Button heldButton;
    private final List<ToolIndex.Entry> index = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();

    private String query = "";
    private int scroll;
    private int left;
    private int listTop;
    private int listBottom;
    private int visible;

    ToolPickerScreen(Screen parent, List<String> entries, Consumer<List<String>> done) {
        super(Component.literal("Your tools"));
        this.parent = parent;
        this.done = done;
        // This is a private copy. The caller only sees edits when onClose hands over a fresh copy.
        this.entries = new ArrayList<>(entries);
        index.addAll(ToolIndex.items());
    }

    @Override
    protected void init() {
        left = width / 2 - WIDTH / 2;

        search = new EditBox(font, left, 22, WIDTH, 20, Component.literal("Search tools"));
        search.setMaxLength(64);
        search.setHint(Component.literal("Search tools or type #tag"));
        // init runs again when the window is resized, and restoring the saved query keeps the
        // search across that.
        search.setValue(query);
        search.setResponder(text -> {
            query = text;
            scroll = 0;
            refresh();
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        listTop = 46;
        listBottom = height - 34;
        // There is always at least one slot. For example, a height of 240 gives (206 - 46) / 24 =
        // 6 rows.
        visible = Math.max(1, (listBottom - listTop) / ROW);

        buttons.clear();
        // One button per visible slot is reused for every page, and refresh relabels, hides and
        // enables them.
        for (int i = 0; i < visible; i++) {
            int slot = i;
            Button b = Button.builder(Component.empty(), x -> press(slot))
                    .bounds(left + WIDTH - 62, listTop + i * ROW + 2, 60, 20)
                    .build();
            buttons.add(b);
            addRenderableWidget(b);
        }

        heldButton = Button.builder(Component.literal("Add the tool in my hand"), b -> addHeld())
                .bounds(left, height - 28, 200, 20).build();
        addRenderableWidget(heldButton);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(left + 204, height - 28, 104, 20).build());

        updateHeldButton();
        refresh();
    }

    @Override
    public void tick() {
        // The held item can change while the screen is open, so the hand button is rechecked every
        // tick.
        updateHeldButton();
    }

    @Override
    public void onClose() {
        done.accept(new ArrayList<>(entries));
    }

    private Item held() {
        if (minecraft == null || minecraft.player == null) {
            return null;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        return stack.isEmpty() ? null : stack.getItem();
    }

    private void updateHeldButton() {
        if (heldButton == null) {
            return;
        }
        Item item = held();
        boolean on = false;
        String tip;
        if (item == null) {
            tip = "Hold the tool in your hand in a world first.";
        } else if (entries.contains(ToolIndex.idOf(item))) {
            tip = ToolIndex.label(ToolIndex.idOf(item)) + " is already in your list.";
        } else {
            on = true;
            tip = "Add " + item.getDefaultInstance().getHoverName().getString() + " to your list.";
        }
        heldButton.active = on;
        heldButton.setTooltip(Tooltip.create(Component.literal(tip)));
    }

    private void addHeld() {
        Item item = held();
        if (item == null) {
            return;
        }
        String id = ToolIndex.idOf(item);
        if (!entries.contains(id)) {
            entries.add(id);
        }
        refresh();
        updateHeldButton();
    }

    /** Adds or removes the entry a result row stands for. */
    private void press(int slot) {
        // The slot is the button's place on the page, and adding scroll turns it into an index
        // into rows.
        int at = scroll + slot;
        if (at >= rows.size()) {
            return;
        }
        Row row = rows.get(at);
        switch (row.kind()) {
            // ADD rows are only built for entries not yet in the list, so adding here never
            // duplicates an entry.
            case ADD -> entries.add(row.entry());
            case REMOVE -> entries.remove(row.entry());
            default -> {
                // ADDED is shown greyed out, so a click never reaches it.
            }
        }
        refresh();
        updateHeldButton();
    }

    /** The result rows the query produces: tags for {@code #}, otherwise items. */
    private void refresh() {
        rows.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            // Nothing typed: show the current entries, so the list can be pruned.
            for (String e : entries) {
                rows.add(new Row(e, ToolIndex.label(e), e, ToolIndex.icon(e), Kind.REMOVE));
            }
        } else if (q.startsWith("#")) {
            tagRows(q.substring(1));
        } else {
            itemRows(q);
        }
        // Keep the page inside the result list now that there may be fewer rows than before.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            int at = scroll + i;
            if (at >= rows.size()) {
                b.visible = false;
                continue;
            }
            Row row = rows.get(at);
            b.visible = true;
            b.setY(listTop + i * ROW + 2);
            // ADDED rows keep a visible but inactive button.
            b.active = row.kind() == Kind.ADD || row.kind() == Kind.REMOVE;
            b.setMessage(Component.literal(
                    row.kind() == Kind.ADDED ? "Added" : row.kind() == Kind.REMOVE ? "Remove" : "Add"));
        }
    }

    private void itemRows(String q) {
        // Matches on the name or the id: exact name, path or id matches first, then names
        // starting with the query, then the rest, capped at MAX_RESULTS.
        List<ToolIndex.Entry> exact = new ArrayList<>();
        List<ToolIndex.Entry> starts = new ArrayList<>();
        List<ToolIndex.Entry> other = new ArrayList<>();
        for (ToolIndex.Entry e : index) {
            // The name is matched lowercased, and the id is matched exactly as stored.
            if (!e.lower().contains(q) && !e.id().contains(q)) {
                continue;
            }
            // The path is the part after the colon, so "minecraft:diamond_pickaxe" gives
            // "diamond_pickaxe". With no colon, indexOf gives -1 and the whole id is used.
            String path = e.id().substring(e.id().indexOf(':') + 1);
            if (e.lower().equals(q) || path.equals(q) || e.id().equals(q)) {
                exact.add(e);
            } else if (e.lower().startsWith(q)) {
                starts.add(e);
            } else {
                other.add(e);
            }
        }
        List<ToolIndex.Entry> all = new ArrayList<>(exact);
        all.addAll(starts);
        all.addAll(other);
        for (ToolIndex.Entry e : all) {
            // The cap is applied after the exact, starts-with, other ordering, so exact matches
            // are never the ones cut.
            if (rows.size() >= MAX_RESULTS) {
                break;
            }
            Kind kind = entries.contains(e.id()) ? Kind.ADDED : Kind.ADD;
            rows.add(new Row(e.id(), e.name(), e.id(), ToolIndex.icon(e.item()), kind));
        }
    }

    private void tagRows(String q) {
        List<ToolIndex.Tag> tags = ToolIndex.tags();
        if (tags.isEmpty()) {
            // The registries cannot list tags (no world loaded yet); any valid tag id can
            // still be typed, and is added by name.
            String id = q.contains(":") ? q : "minecraft:" + q;
            if (!q.isEmpty() && Identifier.tryParse(id) != null) {
                String entry = "#" + id;
                rows.add(new Row(entry, entry, "Checked in a world",
                        ItemStack.EMPTY, entries.contains(entry) ? Kind.ADDED : Kind.ADD));
            }
            return;
        }
        for (ToolIndex.Tag t : tags) {
            if (rows.size() >= MAX_RESULTS) {
                break;
            }
            if (!t.id().contains(q)) {
                continue;
            }
            String entry = "#" + t.id();
            rows.add(new Row(entry, t.name() + " (tag)", entry + "  " + t.size() + " items",
                    ToolIndex.icon(t.first()), entries.contains(entry) ? Kind.ADDED : Kind.ADD));
        }
    }

    private boolean scrolled(double amount) {
        // Nothing scrolls when every row already fits on the page.
        if (rows.size() <= visible || amount == 0.0) {
            return false;
        }
        // The list moves one row per wheel event whatever the amount, because signum(3.0) is 1. A
        // positive amount scrolls up.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(amount), rows.size() - visible));
        refresh();
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return scrolled(scrollY) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        panel(g);
        // The panel is drawn before the widgets so it sits behind them, and the row text is drawn
        // after so it sits on top.
        super.extractRenderState(g, mouseX, mouseY, partial);
        rows(g, mouseX, mouseY);
    }

    /** Title, result-list panel and scrollbar — the backdrop the widgets sit on. */
    private void panel(GuiGraphicsExtractor g) {
        Compat.text(g, font, title.getString(), width / 2 - font.width(title.getString()) / 2, 8, 0xFFFFFFFF);
        g.fill(left - 2, listTop, left + WIDTH + 10, listBottom, 0x90000000);
        g.fill(left - 2, listTop, left + WIDTH + 10, listTop + 1, 0xFF000000);
        g.fill(left - 2, listBottom - 1, left + WIDTH + 10, listBottom, 0xFF000000);
        if (rows.size() > visible) {
            int x = left + WIDTH + 2;
            int track = listBottom - listTop - 2;
            int thumb = Math.max(16, track * visible / rows.size());
            // Thumb size and offset scale with the page. For example, track 158, 6 visible of 30
            // rows gives thumb 31, and scroll 24 puts it 127 pixels down. The Math.max(1, ...)
            // keeps the divisor above zero.
            int y = listTop + 1 + (track - thumb) * scroll / Math.max(1, rows.size() - visible);
            g.fill(x, listTop + 1, x + 6, listBottom - 1, 0xFF000000);
            g.fill(x, y, x + 6, y + thumb, 0xFF808080);
            g.fill(x, y, x + 5, y + thumb - 1, 0xFFC0C0C0);
        }
    }

    /** The icon, names and detail for each result, drawn on top of the buttons. */
    private void rows(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (search.isFocused() && search.getValue().isEmpty()) {
            // The hint is drawn past the width of "_" so it clears the cursor.
            Compat.text(g, font, "Search tools or type #tag", search.getX() + 4 + font.width("_") + 2,
                    search.getY() + (search.getHeight() - 8) / 2, 0xFF808080);
        }
        if (rows.isEmpty()) {
            String none = query.isBlank() ? "Nothing added yet"
                    : query.trim().startsWith("#") ? "No tags match" : "No tools match";
            Compat.text(g, font, none, width / 2 - font.width(none) / 2, listTop + 10, 0xFFA0A0A0);
            return;
        }
        // This leaves room for the icon on the left and the button on the right.
        int textWidth = WIDTH - 90;
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            Row row = rows.get(scroll + i);
            int y = listTop + i * ROW;
            boolean hover = mouseX >= left && mouseX < left + WIDTH && mouseY >= y && mouseY < y + ROW;
            if (hover) {
                g.fill(left, y, left + WIDTH, y + ROW, 0x25FFFFFF);
            }
            if (!row.icon().isEmpty()) {
                Compat.item(g, row.icon(), left + 4, y + 4);
            }
            Compat.text(g, font, fit(row.name(), textWidth), left + 26, y + 3, 0xFFFFFFFF);
            Compat.text(g, font, fit(row.detail(), textWidth), left + 26, y + 13, 0xFFA0A0A0);
        }
    }

    private String fit(String text, int max) {
        if (font.width(text) <= max) {
            return text;
        }
        String cut = text;
        // Characters are dropped until text plus "..." fits. The loop stops at one character, so a
        // very small max can still overflow.
        while (cut.length() > 1 && font.width(cut + "...") > max) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }

    public EditBox search() {
        return search;
    }

    public List<String> entries() {
        return List.copyOf(entries);
    }

    /** The button drawn on the row standing for the entry, if it is on the current page. */
    public Button button(String entry) {
        // Button i pairs with rows[scroll + i], so this returns null for entries that are off the
        // current page.
        for (int i = 0; i < buttons.size() && scroll + i < rows.size(); i++) {
            if (rows.get(scroll + i).entry().equals(entry)) {
                return buttons.get(i);
            }
        }
        return null;
    }

    public Button heldButton() {
        return heldButton;
    }

    private enum Kind {
        /** Not in the list yet: the button adds it. */
        ADD,
        /** Already in the list as this exact entry: the button goes grey. */
        ADDED,
        /** In the list as this entry: the button removes it. */
        REMOVE
    }

    /** One result: the entry to add or remove and how the row reads. */
    private record Row(String entry, String name, String detail, ItemStack icon, Kind kind) {}
}
