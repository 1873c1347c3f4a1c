/*
 * Lists Bedrock LAN worlds found by an asynchronous discovery scan and lets the user join one with
 * either self-signed or online authentication. init builds the list from whatever the worlds field
 * holds and starts a scan only while scanGeneration is still zero. Each scan bumps that counter,
 * so only the newest completion updates worlds and rebuilds the widgets. tick reads the focused
 * list entry on every tick, resets the auth mode when the selection changes, and works out whether
 * each footer button is active. The join button and activating a world row both go through join,
 * which hands a BedrockLanAddress to BedrockConnectionUtil.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanDiscovery;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld.AuthMode;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class BedrockLanScreen extends VFPScreen {

    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_lan");
    /**
     * Opaque ARGB grey for the second, detail line of each world row.
     */
    private static final int SECONDARY_COLOR = 0xFFB8B8B8;

    /**
     * Last successful scan result, already filtered and sorted by name; a failed scan leaves the
     * previous list in place, and SlotList reads it each time it is built.
     */
    private List<BedrockLanWorld> worlds = List.of();
    private boolean scanning;
    private boolean scanFailed;
    /**
     * Each scan increments this and its completion callback compares against it to drop stale
     * results; zero means no scan has started yet.
     */
    private int scanGeneration;
    private SlotList list;
    private Button joinButton;
    private Button loginButton;
    private Button refreshButton;
    /**
     * Login mode for the selected world; preferredMode resets it when the selection changes and
     * the login button flips it.
     */
    private BedrockLanWorld.AuthMode authMode = BedrockLanWorld.AuthMode.SELF_SIGNED;
    /**
     * Selection seen on the previous tick, compared by reference to detect a change.
     */
    private BedrockLanWorld selectedWorld;

    public BedrockLanScreen() {
        super(TITLE, true);
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, -1);
    }

    @Override
    protected void init() {
        // Recreated on every init, so the list always reflects the current worlds, scanning and
        // scanFailed fields; each row is three line heights of lineHeight plus two.
        this.list = this.addRenderableWidget(new SlotList(
            this.minecraft, this.width, this.height,
            60, 30, (this.font.lineHeight + 2) * 3
        ));

        this.joinButton = Button.builder(Component.translatable("bedrock_lan.viafabricplus.join"), button -> this.join()).build();
        // Label is left empty here because tick sets it on every tick from authMode.
        this.loginButton = Button.builder(Component.empty(), button -> this.toggleLogin()).build();
        this.refreshButton = Button.builder(Component.translatable("bedrock_lan.viafabricplus.refresh"), button -> this.scan()).build();

        this.addFooter(this.joinButton, this.loginButton, this.refreshButton);
        super.init();
        // scan calls rebuildWidgets, which runs init again; by then scanGeneration is already
        // nonzero, so this guard prevents a second scan, and later inits just reuse worlds.
        if (this.scanGeneration == 0) this.scan();
    }

    @Override
    public void tick() {
        super.tick();
        // The selection is polled from list focus. When it changes, the auth mode falls back to
        // the new world's preference, so a mode picked for one world does not carry over.
        final BedrockLanWorld world = this.selected();
        if (world != this.selectedWorld) {
            this.selectedWorld = world;
            this.authMode = this.preferredMode(world);
        }

        final boolean accountPresent = ViaFabricPlusBedrock.impl().account().get() != null;
        // Join needs a compatible, non-full world, no open connection, and a mode the world
        // accepts, with online mode also needing a signed-in account. For example, a world that
        // only accepts online auth gets mode ONLINE and can't be joined without an account.
        final boolean canJoin = world != null
            && world.compatible(2225)
            && !world.full()
            && this.minecraft.getConnection() == null
            && (
                this.authMode == AuthMode.SELF_SIGNED && world.acceptsSelfSignedAuth()
                    || this.authMode == AuthMode.ONLINE && accountPresent && world.acceptsOnlineAuth()
            );

        this.joinButton.active = canJoin;
        // Switching modes is only offered when both are usable: the world accepts both kinds of
        // auth and an account exists.
        this.loginButton.active = world != null && accountPresent && world.acceptsOnlineAuth() && world.acceptsSelfSignedAuth();
        this.loginButton.setMessage(Component.translatable(
            this.authMode == AuthMode.SELF_SIGNED ? "bedrock_lan.viafabricplus.offline_login" : "bedrock_lan.viafabricplus.xbox_login"
        ));
        this.refreshButton.active = !this.scanning;
    }

    private void scan() {
        // A running scan is never restarted; tick also greys out refresh while scanning is set.
        if (this.scanning) return;
        this.scanning = true;
        this.scanFailed = false;
        final int generation = ++this.scanGeneration;
        // The Minecraft instance is the executor, so the callback runs on the client thread and
        // can change the screen's fields directly.
        BedrockLanDiscovery.discover().whenCompleteAsync((results, error) -> {
            // Results from an older generation are dropped, including ones that arrive after a
            // newer scan has started.
            if (generation != this.scanGeneration) return;
            this.scanning = false;
            this.scanFailed = error != null;
            if (error == null) {
                // Incompatible worlds are removed and the rest sorted by name ignoring case, so
                // "alpha" comes before "Beta".
                this.worlds = results.stream()
                    .filter(world -> world.compatible(2225))
                    .sorted(Comparator.comparing(BedrockLanWorld::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            } else {
                ViaFabricPlusBedrock.impl().logger().warn("Could not scan for Bedrock LAN worlds", error);
            }
            // Widgets are only rebuilt if this screen is still shown; otherwise the next init
            // picks up the new worlds.
            if (Minecraft.getInstance().gui.screen() == this) this.rebuildWidgets();
        }, Minecraft.getInstance());
        // The immediate rebuild shows the scanning placeholder row before any result arrives.
        this.rebuildWidgets();
    }

    private BedrockLanWorld selected() {
        // Null when init hasn't run, nothing is focused, or the focused row is a text placeholder.
        return this.list != null && this.list.getFocused() instanceof final WorldEntry entry ? entry.world : null;
    }

    private AuthMode preferredMode(final BedrockLanWorld world) {
        // With no world the mode is ONLINE; otherwise self-signed is chosen whenever the world
        // accepts it.
        if (world == null) return AuthMode.ONLINE;
        if (world.acceptsSelfSignedAuth()) return AuthMode.SELF_SIGNED;
        return AuthMode.ONLINE;
    }

    private void toggleLogin() {
        this.authMode = this.authMode == AuthMode.ONLINE ? AuthMode.SELF_SIGNED : AuthMode.ONLINE;
    }

    private void join() {
        final BedrockLanWorld world = this.selected();
        // Activating a row in the list calls join directly, so the button's active state is
        // checked again here to apply the same join conditions.
        if (world != null && this.joinButton.active) {
            BedrockConnectionUtil.connectLan(new BedrockLanAddress(world, this.authMode));
        }
    }

    private final class SlotList extends ActionList {

        private SlotList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);

            // When there are no worlds, exactly one text row is shown, chosen in order: scanning,
            // then scan failed, then empty.
            if (BedrockLanScreen.this.worlds.isEmpty()) {
                this.addEntry(new VFPTextEntry(Component.translatable(
                    BedrockLanScreen.this.scanning ? "bedrock_lan.viafabricplus.scanning"
                        : BedrockLanScreen.this.scanFailed ? "bedrock_lan.viafabricplus.scan_failed"
                            : "bedrock_lan.viafabricplus.empty"
                )));
            } else {
                BedrockLanScreen.this.worlds.forEach(world -> this.addEntry(new WorldEntry(world)));
            }
        }

        @Override
        protected boolean activate(final VFPListEntry entry) {
            // Placeholder text rows are not activatable.
            if (!(entry instanceof WorldEntry)) return false;
            BedrockLanScreen.this.join();
            return true;
        }

        @Override
        public int getRowWidth() {
            // Rows are at most 352 pixels wide and keep 10 pixels of margin on each side on narrow
            // screens.
            return Math.min(352, this.width - 20);
        }
    }

    private static final class WorldEntry extends VFPListEntry {

        private final BedrockLanWorld world;

        private WorldEntry(final BedrockLanWorld world) {
            this.world = world;
        }

        @Override
        public @NonNull Component getNarration() {
            return Component.literal(this.world.name() + ", " + this.world.version() + ", " + this.world.players() + "/" + this.world.maxPlayers());
        }

        @Override
        public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
            final Font font = Minecraft.getInstance().font;
            final String players = this.world.players() + "/" + this.world.maxPlayers();
            // Second line: transport label, world version and the IP address of the host that
            // answered discovery.
            final String details = "NetherNet  •  " + this.world.version() + "  •  " + this.world.responder().getAddress().getHostAddress();
            // The name is cut to leave room for the right-aligned player count plus a 22-pixel
            // gap; with entryWidth 300 and a count 20 pixels wide, 258 pixels remain.
            graphics.text(
                font,
                font.plainSubstrByWidth(this.world.name(), entryWidth - font.width(players) - 22),
                3,
                4,
                -1
            );
            // Player count is right-aligned with a 3-pixel margin.
            graphics.text(font, players, entryWidth - font.width(players) - 3, 4, -1);
            // The detail line sits one line height plus 3 pixels below the name, trimmed to the
            // row width minus 6.
            graphics.text(
                font,
                font.plainSubstrByWidth(details, entryWidth - 6),
                3,
                3 + font.lineHeight + 4,
                SECONDARY_COLOR
            );
        }
    }
}
