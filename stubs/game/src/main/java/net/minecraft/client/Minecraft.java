// Stand-in for the game's client class Minecraft (plain).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.PalettedTextureManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.PacketProcessor;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final File gameDirectory = new File(".");
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public Font font = new Font();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    public @Nullable Entity crosshairPickEntity;
    private @Nullable ClientPacketListener connection;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final AtlasManager atlasManager = new AtlasManager();
    private final PalettedTextureManager palettedTextureManager = new PalettedTextureManager();
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final Tutorial tutorial = new Tutorial();
    private final PacketProcessor packetProcessor = new PacketProcessor();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private ResourceManager resourceManager;
    private boolean paused;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // Creates a client on the first call when none exists, unlike the game, where the instance
        // is set only when the client is built at startup.
        if (instance == null) new Minecraft();
        return instance;
    }

    @Override
    public void execute(final Runnable task) {
        // Runs the task at once on the calling thread, unlike the game, which queues tasks
        // arriving from other threads for its main thread to run.
        task.run();
    }

    public void schedule(final Runnable task) {
        task.run();
    }

    public PacketProcessor packetProcessor() {
        return this.packetProcessor;
    }

    public @Nullable ClientPacketListener getConnection() {
        return this.connection;
    }

    public void setConnection(final @Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public @Nullable Entity getCameraEntity() {
        // Always returns the player, unlike the game, which keeps a separate camera entity that
        // can be some other entity.
        return this.player;
    }

    public Tutorial getTutorial() {
        return this.tutorial;
    }

    public Window getWindow() {
        return this.window;
    }

    public DeltaTracker getDeltaTracker() {
        return this.deltaTracker;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public MusicManager getMusicManager() {
        return this.musicManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public void setResourceManager(final ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return this.itemModelResolver;
    }

    public EntityModelSet getEntityModels() {
        return this.entityModels;
    }

    public AtlasManager getAtlasManager() {
        return this.atlasManager;
    }

    public PalettedTextureManager getPalettedTextureManager() {
        return this.palettedTextureManager;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return this.downloadedPackSource;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Completes at once and reloads nothing, unlike the game, whose future completes only
        // after the packs have reloaded.
        return CompletableFuture.completedFuture(null);
    }

    public void onTextInputFocusChange(final GuiEventListener listener, final boolean focused) {
    }

    private void runTick(final boolean advanceGameTime) {
    }

    private void handleKeybinds() {
    }

    private void startUseItem() {
    }
}
