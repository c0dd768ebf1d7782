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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Where the player's block and tag list gets edited. Done hands the edited list back to the caller.
 */
public final class BlockPickerScreen extends Screen {

    /**
     * The most search results listed at once.
     */
    private static final int MAX_RESULTS = 100;

    /**
     * ARGB colours with full alpha; a zero alpha byte would draw nothing.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA0A0A0;
    private static final int DIM = 0xFF707070;
    private enum Kind {ADD, ADDED, REMOVE, BLOCKED}

    private final Screen parent;
    private final Consumer<List<String>> done;
    private final List<BlockIndex.Entry> index = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Fixed widgets, one per visible row, refilled in place.
     */
    private final List<Button> buttons = new ArrayList<>();
    private EditBox search;
    private Button lookAt;
    private String query = "";
    private int scroll;
    private int left;
    private int listTop;
    private int listBottom;
    private int visible;

    BlockPickerScreen(Screen parent, List<String> entries, Consumer<List<String>> done) {
        super(Component.literal("Your blocks"));
        this.parent = parent;
        this.done = done;
        // A private copy, so edits never touch the caller's list until Done hands one back.
        this.entries = new ArrayList<>(entries);
        // The block index is built once per screen, not on every keystroke.
        this.index.addAll(BlockIndex.blocks());
    }


    @Override
    protected void init() {
        // Centres the 308-wide column: 308 / 2 = 154.
        this.left = this.width / 2 - 154;

        this.search = new EditBox(this.font, this.left, 22, WIDTH, 20, Component.literal("Search blocks"));
        this.search.setMaxLength(64);
        this.search.setHint(Component.literal("Search blocks or type #tag"));
        // init runs again on resize, so the typed query is put back instead of lost.
        this.search.setValue(this.query);
        this.search.setResponder(text -> {
            this.query = text;
            // Each change to the text jumps back to the first result.
            this.scroll = 0;
            refresh();
        });
        this.addRenderableWidget(this.search);
        this.setInitialFocus(this.search);

        // The list takes everything between the search box and the footer.
        this.listTop = 46;
        this.listBottom = this.height - 34;
        // For example, height 240 gives listBottom 206, and (206 - 46) / 24 = 6 rows. It never
        // drops below 1, even in a tiny window.
        this.visible = Math.max(1, (this.listBottom - this.listTop) / ROW);

        // Because init can run again, the old slots are dropped so slot indexes match the new
        // buttons.
        this.buttons.clear();
        for (int i = 0; i < this.visible; i++) {
            final int slot = i;
            // The slot number is fixed; press maps it onto whichever row is scrolled into it at
            // the time.
            Button b = Button.builder(Component.empty(), x -> press(slot))
                    .bounds(this.left + WIDTH - 62, this.listTop + i * ROW + 2, 60, 20)
                    .build();
            this.buttons.add(b);
            this.addRenderableWidget(b);
        }

        this.lookAt = Button.builder(Component.literal("Add the block I'm looking at"), b -> addLooked())
                .bounds(this.left, this.height - 28, 200, 20)
                .build();
        this.addRenderableWidget(this.lookAt);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(this.left + 204, this.height - 28, 104, 20)
                .build());

        updateLookAt();
        refresh();
    }

    @Override
    public void tick() {
        // Checked every tick, since the crosshair keeps moving while the screen is open.
        updateLookAt();
    }

    @Override
    public void onClose() {
        // The callback gets its own copy, so nothing done here afterwards reaches it.
        this.done.accept(new ArrayList<>(this.entries));
    }

    // ────────── Look at a block ──────────

    /**
     * The block under the player's crosshair, or null if there isn't one to take: nothing in reach, the menu open outside a world, or a hit on an entity.
     */
    private Block looked() {
        if (this.minecraft == null || this.minecraft.level == null) {
            return null;
        }
        // A miss is still a BlockHitResult, so its type has to be checked as well.
        if (this.minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            return this.minecraft.level.getBlockState(hit.getBlockPos()).getBlock();
        }
        return null;
    }

    /**
     * Tracks the crosshair: this button has to say why it is off, not just be off.
     */
    private void updateLookAt() {
        // Guards calls made before init has built the button.
        if (this.lookAt == null) {
            return;
        }
        Block block = looked();
        boolean on = false;
        String tip;
        if (block == null) {
            tip = "Look at a block in your world first.";
        } else if (BlockIndex.holdsItems(block)) {
            tip = "Blocks that hold items never vein";
        } else if (this.entries.contains(BlockIndex.idOf(block))) {
            tip = BlockIndex.label(BlockIndex.idOf(block)) + " is already in your list.";
        } else {
            on = true;
            tip = "Add " + block.getName().getString() + " to your list.";
        }
        this.lookAt.active = on;
        this.lookAt.setTooltip(Tooltip.create(Component.literal(tip)));
    }

    /**
     * Adds the looked-at block to the working list.
     */
    private void addLooked() {
        Block block = looked();
        // Checked again, because the crosshair may have moved since the tooltip was set.
        if (block == null || BlockIndex.holdsItems(block)) {
            return;
        }
        String id = BlockIndex.idOf(block);
        // Keeps the list free of duplicates.
        if (!this.entries.contains(id)) {
            this.entries.add(id);
        }
        refresh();
        updateLookAt();
    }

    // ────────── Search ──────────

    private void press(int slot) {
        // Slot plus scroll gives the row index; slots past the end are hidden, but they are still
        // guarded here.
        int at = this.scroll + slot;
        if (at >= this.rows.size()) {
            return;
        }
        Row row = this.rows.get(at);
        switch (row.kind()) {
            // After each press the rows are rebuilt, so an ADD row only ever exists for an entry
            // not yet in the list.
            case ADD -> this.entries.add(row.entry());
            // Removes the first equal entry, and the list holds no duplicates.
            case REMOVE -> this.entries.remove(row.entry());
            default -> {
            }
        }
        refresh();
        updateLookAt();
    }

    /**
     * Rebuilds the filtered list, then fits the row buttons to it.
     * <p>
     * An empty query lists the working entries; a query starting with {@code #} lists tags; anything else searches blocks. The scroll is clamped rather than reset.
     */
    private void refresh() {
        this.rows.clear();
        // Lowercased to match Entry.lower and the lowercase registry ids.
        String q = this.query.trim().toLowerCase(Locale.ROOT);

        if (q.isEmpty()) {
            for (String e : this.entries) {
                this.rows.add(new Row(e, BlockIndex.label(e), e, BlockIndex.icon(e), Kind.REMOVE));
            }
        } else if (q.startsWith("#")) {
            tagRows(q.substring(1));
        } else {
            blockRows(q);
        }

        // Clamped to the last full page. For example, 10 rows with 6 visible and scroll 8 gives
        // min(8, 4) = 4. When there are fewer rows than slots, the result goes negative and is
        // floored to 0.
        this.scroll = Math.max(0, Math.min(this.scroll, this.rows.size() - this.visible));
        for (int i = 0; i < this.buttons.size(); i++) {
            Button b = this.buttons.get(i);
            int at = this.scroll + i;
            if (at >= this.rows.size()) {
                b.visible = false;
                continue;
            }
            Row row = this.rows.get(at);
            b.visible = true;
            b.setY(this.listTop + i * ROW + 2);
            // ADDED and BLOCKED rows still show a button, but it cannot be pressed.
            b.active = row.kind() == Kind.ADD || row.kind() == Kind.REMOVE;
            String s = switch (row.kind()) {
                case ADDED -> "Added";
                case REMOVE -> "Remove";
                case BLOCKED -> "Can't";
                default -> "Add";
            };
            b.setMessage(Component.literal(s));
        }
    }

    private void blockRows(String q) {
        // Exact names and exact paths first, prefixes next, substrings last. Ids are matched too, not only names.
        List<BlockIndex.Entry> exact = new ArrayList<>();
        List<BlockIndex.Entry> starts = new ArrayList<>();
        List<BlockIndex.Entry> other = new ArrayList<>();
        for (BlockIndex.Entry e : this.index) {
            // A block matches on its display name or its id, for example "ore" against
            // "minecraft:iron_ore".
            if (!e.lower().contains(q) && !e.id().contains(q)) {
                continue;
            }
            // Without a colon, indexOf gives -1, so the whole id is taken.
            String path = e.id().substring(e.id().indexOf(':') + 1);
            // "stone" is exact for a block named Stone and also for the path of "minecraft:stone".
            if (e.lower().equals(q) || path.equals(q) || e.id().equals(q)) {
                exact.add(e);
            } else if (e.lower().startsWith(q)) {
                starts.add(e);
            } else {
                other.add(e);
            }
        }
        List<BlockIndex.Entry> all = new ArrayList<>(exact);
        all.addAll(starts);
        all.addAll(other);

        for (BlockIndex.Entry e : all) {
            // The cap applies after ranking, so the best matches survive it.
            if (this.rows.size() >= MAX_RESULTS) {
                break;
            }
            // Already-added wins over blocked, so a listed block-entity block still reads "Added".
            Kind kind = this.entries.contains(e.id()) ? Kind.ADDED : (BlockIndex.holdsItems(e.block()) ? Kind.BLOCKED : Kind.ADD);
            this.rows.add(new Row(e.id(), e.name(), e.id(), BlockIndex.icon(e.block()), kind));
        }
    }

    private void tagRows(String q) {
        List<BlockIndex.Tag> tags = BlockIndex.tags();
        if (tags.isEmpty()) {
            // Without a loaded world there are no tags to list, so the typed id is offered as it is.
            String id = q.contains(":") ? q : "minecraft:" + q;
            // A lone "#" offers nothing, and neither does an id that does not parse.
            if (!q.isEmpty() && Identifier.tryParse(id) != null) {
                String entry = "#" + id;
                this.rows.add(new Row(entry, entry, "Checked in a world", ItemStack.EMPTY,
                        this.entries.contains(entry) ? Kind.ADDED : Kind.ADD));
            }
            return;
        }
        for (BlockIndex.Tag t : tags) {
            if (this.rows.size() >= MAX_RESULTS) {
                break;
            }
            // Tags match on id only, not on their prettified name.
            if (!t.id().contains(q)) {
                continue;
            }
            String entry = "#" + t.id();
            this.rows.add(new Row(entry, t.name() + " (tag)", entry + "  " + t.size() + " blocks", BlockIndex.icon(t.first()),
                    this.entries.contains(entry) ? Kind.ADDED : Kind.ADD));
        }
    }

    // ────────── Scrolling + rendering ──────────

    /**
     * Scrolls the list one row per notch; returns false when there is nothing to scroll, so the super call still gets the event.
     */
    private boolean scrolled(double amount) {
        // If everything fits, the event is left unhandled.
        if (this.rows.size() <= this.visible || amount == 0.0) {
            return false;
        }
        // One row per event whatever the amount. A positive amount (wheel up) moves toward the
        // top, for example scroll 3 becomes 2.
        this.scroll = Math.max(0, Math.min(this.scroll - (int) Math.signum(amount), this.rows.size() - this.visible));
        refresh();
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return scrolled(scrollY) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // The panel goes first so widgets draw over it; row text and tooltips come after.
        panel(g);
        super.extractRenderState(g, mouseX, mouseY, partial);
        rows(g, mouseX, mouseY);
    }

    private void panel(GuiGraphicsExtractor g) {
        Compat.text(g, this.font, this.title.getString(), this.width / 2 - this.font.width(this.title.getString()) / 2, 8, WHITE);

        // The list background and its top and bottom edges.
        g.fill(this.left - 2, this.listTop, this.left + WIDTH + 10, this.listBottom, 0x90000000);
        g.fill(this.left - 2, this.listTop, this.left + WIDTH + 10, this.listTop + 1, 0xFF000000);
        g.fill(this.left - 2, this.listBottom - 1, this.left + WIDTH + 10, this.listBottom, 0xFF000000);

        // A scrollbar, drawn only when the list is longer than what fits.
        if (this.rows.size() > this.visible) {
            int x = this.left + WIDTH + 2;
            int track = this.listBottom - this.listTop - 2;
            // The thumb is proportional but at least 16 px. For example, track 158 with 6 of 30
            // rows visible gives 158 * 6 / 30 = 31.
            int thumb = Math.max(16, track * this.visible / this.rows.size());
            // The max(1) only guards the divisor; this branch already has more rows than slots.
            int y = this.listTop + 1 + (track - thumb) * this.scroll / Math.max(1, this.rows.size() - this.visible);
            g.fill(x, this.listTop + 1, x + 6, this.listBottom - 1, 0xFF000000);
            g.fill(x, y, x + 6, y + thumb, 0xFF808080);
            g.fill(x, y, x + 5, y + thumb - 1, 0xFFC0C0C0);
        }
    }

    private void rows(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A hint in the focused, empty search box.
        if (this.search.isFocused() && this.search.getValue().isEmpty()) {
            // Placed one cursor width past the box's text start, so the caret does not cover it.
            Compat.text(g, this.font, "Search blocks or type #tag", this.search.getX() + 4 + this.font.width("_") + 2, this.search.getY() + (this.search.getHeight() - 8) / 2, 0xFF808080);
        }

        if (this.rows.isEmpty()) {
            // Nothing added yet, or a search that found no match.
            String none = this.query.isBlank() ? "Nothing added yet" : (this.query.trim().startsWith("#") ? "No tags match" : "No blocks match");
            Compat.text(g, this.font, none, this.width / 2 - this.font.width(none) / 2, this.listTop + 10, GRAY);
            return;
        }

        // 26 + 218 = 244, which ends text just before the button at 246.
        int textWidth = 218;
        for (int i = 0; i < this.visible && this.scroll + i < this.rows.size(); i++) {
            Row row = this.rows.get(this.scroll + i);
            int y = this.listTop + i * ROW;
            boolean grey = row.kind() == Kind.BLOCKED;

            // Hover spans the whole row width, button included.
            boolean hover = mouseX >= this.left && mouseX < this.left + WIDTH && mouseY >= y && mouseY < y + ROW;
            if (hover) {
                g.fill(this.left, y, this.left + WIDTH, y + ROW, 0x25FFFFFF);
            }
            if (!row.icon().isEmpty()) {
                Compat.item(g, row.icon(), this.left + 4, y + 4);
            }
            Compat.text(g, this.font, fit(row.name(), textWidth), this.left + 26, y + 3, grey ? DIM : WHITE);
            Compat.text(g, this.font, fit(row.detail(), textWidth), this.left + 26, y + 13, grey ? DIM : GRAY);

            // A row that cannot be added says why on hover.
            if (grey && hover) {
                Compat.tooltip(g, this.font, Component.literal("Blocks that hold items never vein"), mouseX, mouseY);
            }
        }
    }

    private String fit(String text, int max) {
        if (this.font.width(text) <= max) {
            return text;
        }
        String cut = text;
        // Trims one character at a time but keeps at least one, so a very small max can still
        // overflow.
        while (cut.length() > 1 && this.font.width(cut + "...") > max) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }


    /**
     * A row holds two text lines, at y + 3 and y + 13, plus the 20 px button at y + 2.
     */
    private static final int ROW = 24; // height of one list row: a name line and an id line
    private static final int WIDTH = 308;
    /**
     * The working list; handed back whole on Done.
     */
    private final List<String> entries;

    /**
     * One list row and what its button does.
     */
    private record Row(String entry, String name, String detail, ItemStack icon, Kind kind) {
    }

    /**
     * The searchable box.
     */
    public EditBox search() {
        return this.search;
    }

    /**
     * The list as it currently stands, after every Add and Remove this session.
     */
    public List<String> entries() {
        // A snapshot that cannot be modified; later edits on the screen do not show up in it.
        return List.copyOf(this.entries);
    }

    /**
     * The row button currently showing an entry, or null when it is scrolled out of view.
     */
    public Button button(String entry) {
        // Only rows currently scrolled into view are searched.
        for (int i = 0; i < this.buttons.size() && this.scroll + i < this.rows.size(); i++) {
            if (this.rows.get(this.scroll + i).entry().equals(entry)) {
                return this.buttons.get(i);
            }
        }
        return null;
    }

    /**
     * The crosshair button.
     */
    public Button lookAtButton() {
        return this.lookAt;
    }
}
