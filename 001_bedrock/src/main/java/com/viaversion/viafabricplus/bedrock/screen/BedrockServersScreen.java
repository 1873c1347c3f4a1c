/*
 * Lists Bedrock servers for the signed-in account in two tabs, with a details panel beside the
 * list when the screen is wide enough, and footer buttons to join or sign in, open details and
 * refresh. `refresh` loads the catalog asynchronously, and the result is applied on the client
 * thread only if `generation` still matches; a successful load then starts pings and player
 * counts. `tick` re-runs `refresh` when the account changes, and repeats counts and pings every 30
 * seconds. Each data or tab change rebuilds the widgets, and the list's focused entry is the
 * selection that the buttons and the panel read.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerCatalog;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerConnection;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerStatus;
import com.viaversion.viafabricplus.bedrock.visual.BedrockImageCache;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

public final class BedrockServersScreen extends VFPScreen {
    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_servers");
    private static final int TABS_TOP = 32;
    private static final int LIST_TOP = 60;
    private static final int ROW_WIDTH = 360;
    private static final int DETAILS_MIN_WIDTH = 150;
    private static final int SECONDARY = BedrockScreenLayout.MUTED;

    /**
     * FEATURED shows servers whose `featured()` is true; CREATOR shows the rest.
     */
    private enum Tab {FEATURED, CREATOR}

    private Tab tab = Tab.FEATURED;
    private List<BedrockServerCatalog.Server> servers = List.of();
    /**
     * Ping results are applied through `Minecraft.execute`, so the ping state is updated on the
     * client thread.
     */
    private final BedrockServerPings pings = new BedrockServerPings(BedrockServerStatus::ping,
            task -> Minecraft.getInstance().execute(task));
    private Map<String, Integer> counts = Map.of();
    /**
     * `requested` keeps later `init` calls from reloading. `loading` and `countsLoading` allow one
     * catalog request and one counts request at a time. `joining` blocks a second join.
     */
    private boolean requested, loading, failed, joining, countsLoading;
    /**
     * `System.nanoTime` stamps for the 30-second repeats in `tick`.
     */
    private long lastCountsRefresh, lastStatusRefresh;
    /**
     * Bumped for every catalog load and account change; async callbacks compare their captured
     * value with it and drop stale results.
     */
    private int generation;
    private ServerList list;
    private Button joinButton, detailsButton, refreshButton;
    /**
     * The account the shown data was loaded for, compared by reference in `tick`.
     */
    private @Nullable BedrockAuthManager visibleAccount;

    public BedrockServersScreen() {
        super(TITLE, true);
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    private int blockWidth() {
        return Math.min(this.width - 16, 760);
    }

    private boolean showDetails() {
        final int blockWidth = blockWidth();
        // Example: a width of 514 gives a 498 px block, which is the narrowest that still shows
        // details.
        return blockWidth >= 498;
    }

    private int listWidth() {
        // With details, the list takes 55% of the block, capped at 380: a 498 block gives 273 for
        // the list and 498-273-8 = 217 for the panel.
        return showDetails() ? Math.min(380, blockWidth() * 11 / 20) : blockWidth();
    }

    private int listLeft() {
        return (this.width - blockWidth()) / 2;
    }

    private int detailsLeft() {
        return listLeft() + listWidth() + 8;
    }

    @Override
    protected void rebuildWidgets() {
        // `init` creates a new list, so the selection is captured by id first and refocused
        // afterwards. If the id is missing from the new list, for example after a tab switch,
        // nothing is focused.
        final String selectedId = selected() == null ? null : selected().id();
        super.rebuildWidgets();
        if (selectedId == null) return;
        for (final VFPListEntry entry : this.list.children()) {
            if (entry instanceof ServerEntry serverEntry && serverEntry.server.id().equals(selectedId)) {
                this.list.setFocused(entry);
                return;
            }
        }
    }

    @Override
    protected void init() {
        final Button[] tabs = new Button[Tab.values().length];
        for (final Tab choice : Tab.values()) {
            // Buttons are stored by ordinal, so the row keeps enum order; each stays highlighted
            // while its tab is active.
            tabs[choice.ordinal()] = addRenderableWidget(BedrockScreenLayout.selectable(Button.builder(Component.translatable(
                    "bedrock_servers.viafabricplus.tab." + choice.name().toLowerCase()),
                    button -> show(choice)).build(), () -> this.tab == choice));
        }
        final int tabsWidth = Math.min(240, blockWidth());
        BedrockScreenLayout.row(
                (this.width - tabsWidth) / 2,
                TABS_TOP,
                tabsWidth,
                tabs);

        // The list is built at full screen size and then narrowed to the list column, between
        // LIST_TOP and the footer, with rows two text lines plus 16 px tall.
        this.list = addRenderableWidget(new ServerList(this.minecraft,
                this.width, this.height, LIST_TOP, BedrockScreenLayout.FOOTER, this.font.lineHeight * 2 + 16));
        this.list.updateSizeAndPosition(listWidth(), this.height - LIST_TOP - BedrockScreenLayout.FOOTER, listLeft(), LIST_TOP);
        // The details panel is a render-only entry added after the list, so it draws whenever the
        // screen renders.
        addRenderableOnly((guiGraphics, mouseX, mouseY, a) -> renderDetails(guiGraphics));

        this.joinButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.join"), button -> joinOrSignIn()).build();
        this.detailsButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.details"), button -> details()).build();
        this.refreshButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.refresh"), button -> refresh()).build();
        addFooter(this.joinButton, this.detailsButton, this.refreshButton);
        super.init();
        // Only the first `init` records the account and loads. Later calls from `rebuildWidgets`
        // or resizing reuse the data already held.
        if (!this.requested) {
            this.visibleAccount = ViaFabricPlusBedrock.impl().account().get();
            refresh();
        }
    }

    @Override
    public void tick() {
        super.tick();
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account != this.visibleAccount) {
            // On an account change, bumping `generation` drops the callbacks still in flight. The
            // loading flags are reset because `refresh` returns early while `loading` is true.
            this.generation++;
            this.loading = false;
            this.countsLoading = false;
            this.visibleAccount = account;
            refresh();
        }
        final BedrockServerCatalog.Server selected = selected();
        this.joinButton.setMessage(Component.translatable(account == null
                ? "bedrock_servers.viafabricplus.sign_in_button" : "bedrock_servers.viafabricplus.join"));
        // Enabled when signed out (to sign in) or when a server is selected, and only while no
        // join is running and no connection exists.
        this.joinButton.active = (account == null || selected != null) && !this.joining
                && Minecraft.getInstance().getConnection() == null;
        this.detailsButton.active = selected != null;
        this.refreshButton.active = account != null && !this.loading;

        if (!this.servers.isEmpty() && !this.loading) {
            final long now = System.nanoTime();
            // 30_000_000_000 ns is 30 s. The counts stamp is set inside `refreshCounts`, and pings
            // skip ids still pending.
            if (now - this.lastCountsRefresh > 30_000_000_000L) refreshCounts(this.generation);
            if (now - this.lastStatusRefresh > 30_000_000_000L) {
                this.lastStatusRefresh = now;
                this.pings.ping(this.servers);
            }
        }
    }

    private void show(final Tab choice) {
        // Choosing the active tab again does not rebuild.
        if (this.tab == choice) return;
        this.tab = choice;
        rebuildWidgets();
    }

    private @Nullable BedrockServerCatalog.Server selected() {
        // Text entries such as "loading" are not ServerEntry instances, so they yield no
        // selection.
        return this.list == null || !(this.list.getFocused() instanceof ServerEntry entry) ? null : entry.server;
    }

    private void refresh() {
        // A refresh during a load is ignored; the refresh button is also disabled then.
        if (this.loading) return;
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        // When signed out, all data is cleared and nothing is loaded; the rebuilt list shows the
        // sign-in text.
        if (account == null) {
            this.servers = List.of();
            this.pings.clear();
            this.counts = Map.of();
            this.failed = false;
            this.requested = true;
            rebuildWidgets();
            return;
        }
        this.requested = true;
        this.loading = true;
        this.failed = false;
        final int generation = ++this.generation;
        // Ignore pings still in flight for the previous catalog.
        this.pings.restart();
        // Reset so this catalog can start its own counts request; an older counts request still in
        // flight is dropped by `generation`.
        this.countsLoading = false;
        BedrockServerCatalog.load(account).whenComplete((servers, error) ->
                Minecraft.getInstance().execute(() -> {
                    if (generation != this.generation) return;
                    this.loading = false;
                    // A failure keeps the servers already shown. The toast appears only when some
                    // exist; otherwise the list shows the failed text.
                    this.failed = error != null;
                    if (error == null) {
                        this.servers = servers;
                        this.pings.clear();
                        this.counts = Map.of();
                        // Stamped here so `tick` does not ping again right after this initial
                        // ping.
                        this.lastStatusRefresh = System.nanoTime();
                        this.pings.ping(servers);
                        refreshCounts(generation);
                    } else {
                        ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock server catalog", error);
                        if (!this.servers.isEmpty()) {
                            showToast(Component.translatable("bedrock_servers.viafabricplus.failed"));
                        }
                    }
                    // Rebuilds only while this screen is still open.
                    if (Minecraft.getInstance().gui.screen() == this) rebuildWidgets();
                }));
        // Rebuilds now to show the loading entry, but only once `init` has created the list.
        if (this.list != null) rebuildWidgets();
    }

    private void refreshCounts(final int generation) {
        // Results are applied only while the caller's generation is current, and only one request
        // runs at a time.
        if (this.countsLoading) return;
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null) return;
        this.countsLoading = true;
        // Stamped at the start, so a failed request also waits 30 s before `tick` retries.
        this.lastCountsRefresh = System.nanoTime();
        BedrockServerCatalog.playerCounts(account).whenComplete((results, error) ->
                Minecraft.getInstance().execute(() -> {
                    if (generation != this.generation) return;
                    this.countsLoading = false;
                    // A failure keeps the previous counts.
                    if (error == null) this.counts = results;
                    else ViaFabricPlusBedrock.impl().logger().debug("Could not refresh Bedrock player counts", error);
                }));
    }

    private void join() {
        final BedrockServerCatalog.Server selected = selected();
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        // `join` is also reached by activating a list entry, which ignores the button's active
        // state, so the checks are repeated here.
        if (selected == null || account == null || this.joining || Minecraft.getInstance().getConnection() != null) return;
        this.joining = true;
        // `joining` is cleared on completion either way; failures are logged and shown as a toast.
        BedrockServerConnection.join(account, selected).whenComplete((unused, throwable) -> Minecraft.getInstance().execute(() -> {
            this.joining = false;
            if (throwable != null) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not join Bedrock server " + selected.name(), throwable);
                showToast(Component.translatable("bedrock_servers.viafabricplus.join_failed"));
            }
        }));
    }

    private void joinOrSignIn() {
        if (ViaFabricPlusBedrock.impl().account().get() == null) ViaFabricPlusBedrock.impl().account().login();
        else join();
    }

    private void details() {
        final BedrockServerCatalog.Server selected = selected();
        if (selected != null) {
            // The details screen gets the status and count as they are now; either may be null.
            new BedrockServerDetailsScreen(selected, this.pings.status(selected.id()),
                    this.counts.get(selected.experienceId())).open(this);
        }
    }

    private void renderDetails(final GuiGraphicsExtractor graphics) {
        if (!showDetails()) return;
        final int detailsLeft = detailsLeft();
        // The panel fills the rest of the block to the right of the list.
        final int detailsWidth = listLeft() + blockWidth() - detailsLeft;
        final int bottom = this.height - BedrockScreenLayout.FOOTER - BedrockScreenLayout.GAP;
        BedrockScreenLayout.panel(graphics, detailsLeft, LIST_TOP, detailsWidth, bottom - LIST_TOP);
        final BedrockServerCatalog.Server selected = selected();
        final int left = detailsLeft + BedrockScreenLayout.MARGIN;
        final int width = detailsWidth - BedrockScreenLayout.MARGIN * 2;
        if (selected == null) {
            graphics.textWithWordWrap(this.font, Component.translatable("bedrock_servers.viafabricplus.select_server"),
                    left, LIST_TOP + 8, width, SECONDARY);
            return;
        }

        int y = LIST_TOP + 8;
        if (!selected.banner().isBlank()) {
            // The banner is a third of the panel width, clamped to 40..96 px.
            final int bannerHeight = Math.min(96, Math.max(40, width / 3));
            BedrockImageCache.drawRemote(graphics, selected.banner(), left, y, width, bannerHeight);
            y += bannerHeight + 8;
        }
        graphics.text(this.font, fit(selected.name(), width), left, y, 0xFFFFFFFF);
        y += this.font.lineHeight + 3;
        graphics.text(this.font, fit(selected.creator(), width), left, y, SECONDARY);
        y += this.font.lineHeight + 8;
        final BedrockServerStatus.Status status = this.pings.status(selected.id());
        // The catalog player count takes precedence over the ping's players/max; with neither, no
        // players line is drawn.
        final Component players = this.counts.containsKey(selected.experienceId())
                ? Component.translatable("bedrock_servers.viafabricplus.players_online", this.counts.get(selected.experienceId()))
                : status == null ? null
                : Component.translatable("bedrock_servers.viafabricplus.players", status.players(), status.maxPlayers());
        if (players != null) graphics.text(this.font, players, left, y, 0xFFFFFFFF);
        if (status != null) {
            final Component ping = Component.translatable("bedrock_servers.viafabricplus.ping", status.latencyMillis());
            // The ping icon is right-aligned, with the latency text 4 px to its left.
            final int pingX = left + width - PING_WIDTH;
            drawPing(graphics, status, pingX, y);
            graphics.text(this.font, ping, pingX - 4 - this.font.width(ping), y, SECONDARY);
        }
        // Advances only when a players or ping line was drawn.
        if (players != null || status != null) y += this.font.lineHeight + 8;
        for (final FormattedCharSequence line : this.font.split(Component.literal(selected.description()), width)) {
            // The description stops at the first line that would reach the panel bottom.
            if (y + this.font.lineHeight >= bottom - 4) return;
            graphics.text(this.font, line, left, y, SECONDARY);
            y += this.font.lineHeight + 2;
        }
        // The news block is drawn only if its two lines still fit below the description.
        if (!selected.newsTitle().isBlank() && y + this.font.lineHeight * 2 + 12 < bottom - 4) {
            y += 8;
            graphics.text(this.font, fit(selected.newsTitle(), width), left, y, 0xFFFFFFFF);
            y += this.font.lineHeight + 3;
            graphics.text(this.font, fit(selected.news(), width), left, y, SECONDARY);
        }
    }

    private static final int PING_WIDTH = 10;

    private static void drawPing(final GuiGraphicsExtractor graphics,
                                 final BedrockServerStatus.Status status, final int x, final int y) {
        final long latency = status.latencyMillis();
        // A negative latency shows the unknown icon; otherwise fewer bars mean higher latency.
        // Example: 420 ms falls below 600, giving 3 bars and the sprite `PING[2]`.
        final int bars = latency < 0 ? 0 : latency < 150 ? 5 : latency < 300 ? 4 : latency < 600 ? 3 : latency < 1_000 ? 2 : 1;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, bars == 0 ? PING_UNKNOWN : PING[bars - 1],
                x, y, PING_WIDTH, 8);
    }

    private static final Identifier PING_UNKNOWN = Identifier.withDefaultNamespace("icon/ping_unknown");
    private static final Identifier[] PING = {
            Identifier.withDefaultNamespace("icon/ping_1"), Identifier.withDefaultNamespace("icon/ping_2"),
            Identifier.withDefaultNamespace("icon/ping_3"), Identifier.withDefaultNamespace("icon/ping_4"),
            Identifier.withDefaultNamespace("icon/ping_5")
    };

    /** Narrow detail panels must clip, not bleed labels into neighboring panels. */
    private String fit(final String value, final int width) {
        // Cuts without an ellipsis; a negative width is clamped to 0, which gives an empty string.
        return this.font.plainSubstrByWidth(value, Math.max(0, width));
    }

    private final class ServerList extends ActionList {
        private ServerList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int entryHeight) {
            super(minecraft, width, height, top, bottom, entryHeight);
            // Built again on every `init`, so the filter always uses the current tab and data.
            final List<BedrockServerCatalog.Server> visible = BedrockServersScreen.this.servers.stream()
                    .filter(server -> server.featured() == (BedrockServersScreen.this.tab == Tab.FEATURED))
                    .toList();
            if (visible.isEmpty()) {
                // When nothing is visible, one message is chosen: sign-in, loading, failed or
                // empty, checked in that order.
                final String key = ViaFabricPlusBedrock.impl().account().get() == null ? "sign_in"
                        : BedrockServersScreen.this.loading ? "loading" : BedrockServersScreen.this.failed ? "failed" : "empty";
                addEntry(new VFPTextEntry(Component.translatable("bedrock_servers.viafabricplus." + key)));
            } else {
                visible.forEach(server -> addEntry(new ServerEntry(this, server)));
            }
        }

        @Override
        public int getRowWidth() {
            // Rows are at most 360 px wide and 20 px narrower than the list.
            return Math.min(ROW_WIDTH, width - 20);
        }

        @Override
        protected boolean activate(final VFPListEntry entry) {
            // Activating a server entry joins the selected server; text entries are not handled.
            if (entry instanceof ServerEntry) {
                BedrockServersScreen.this.join();
                return true;
            }
            return false;
        }
    }

    private final class ServerEntry extends VFPListEntry {
        private final ServerList parent;
        private final BedrockServerCatalog.Server server;

        private ServerEntry(final ServerList parent, final BedrockServerCatalog.Server server) {
            this.parent = parent;
            this.server = server;
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.server.name() + ", " + this.server.creator());
        }

        @Override
        public void mappedRender(final GuiGraphicsExtractor graphics, final int width, final int height) {
            final Font font = Minecraft.getInstance().font;
            // The focused entry gets a white one-pixel outline (-1 is 0xFFFFFFFF).
            if (this.parent.getFocused() == this) {
                graphics.fill(0, 0, width, 1, -1);
                graphics.fill(0, height - 1, width, height, -1);
                graphics.fill(0, 1, 1, height - 1, -1);
                graphics.fill(width - 1, 1, width, height - 1, -1);
            }
            // The icon is up to 32 px and shrinks on short rows; text starts 9 px to its right.
            final int icon = Math.min(32, height - 6);
            final int textX = icon + 9;
            BedrockImageCache.drawRemote(graphics, this.server.icon(), 3, (height - icon) / 2, icon, icon);

            final BedrockServerStatus.Status status = pings.status(this.server.id());
            final Integer count = counts.get(this.server.experienceId());
            // The right label shows the catalog count, or players/max from the ping, or nothing.
            final String right = count != null ? count.toString()
                    : status == null ? "" : status.players() + "/" + status.maxPlayers();
            final int pingX = width - PING_WIDTH - 3 - 2;
            // With no ping, the label ends 3 px from the row edge; with one, it ends 4 px left of
            // the ping icon.
            final int rightX = (status == null ? width - 3 : pingX - 4) - font.width(right);
            final int nameWidth = rightX - textX - 5;
            graphics.text(font, font.plainSubstrByWidth(this.server.name(), Math.max(0, nameWidth)), textX, 4, 0xFFFFFFFF);
            if (!right.isEmpty()) graphics.text(font, right, rightX, 4, SECONDARY);
            if (status != null) drawPing(graphics, status, pingX, 4);
            // The subtitle falls back to the description when the creator is blank.
            final String subtitle = this.server.creator().isBlank() ? this.server.description() : this.server.creator();
            final int subtitleY = 3 + font.lineHeight + 5;
            graphics.text(font, font.plainSubstrByWidth(subtitle, Math.max(0, width - textX - 3)), textX, subtitleY, SECONDARY);
        }
    }

}
