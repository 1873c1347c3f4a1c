/*
 * Renders the locator bar HUD from snapshots sent by the server, keeping every piece of state in
 * static helpers shared by all calls. accept hands each snapshot to the client thread, active
 * needs both a snapshot and a loaded background image, background draws the bar frame from cached
 * geometry, and icons projects each waypoint onto that bar and draws it. Waypoint positions go
 * through MOTION, which turns per-frame targets into the positions actually drawn. clear resets
 * every helper, so a new session starts with no snapshot, geometry, motion or experience timing.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.joml.Vector3fc;

public final class BedrockLocatorBar {

    private static final LocatorBarSession SESSION = new LocatorBarSession();
    private static final LocatorBarImages IMAGES = new LocatorBarImages();
    private static final LocatorBarMotion MOTION = new LocatorBarMotion();
    private static final LocatorBarExperience EXPERIENCE = new LocatorBarExperience();
    private static final LocatorBarGeometry GEOMETRY = new LocatorBarGeometry();
    /**
     * Fixed time base for the arrow bob, so the animation phase does not depend on when rendering
     * started.
     */
    private static final long ANIMATION_START = Util.getNanos();
    /**
     * Zero means no frame has been drawn yet, which makes the next elapsed time 0.
     */
    private static long previousFrame;

    private BedrockLocatorBar() {
    }

    public static void accept(final Connection connection, final LocatorBarSnapshot snapshot) {
        // Read on the calling thread before the task is queued, then handed to SESSION.accept
        // together with the snapshot.
        final long generation = SESSION.generation();
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // The snapshot is dropped if, by the time the task runs, the connection has closed or
            // the client listener now uses another connection.
            if (connection.isConnected() && listener != null && listener.getConnection() == connection) {
                SESSION.accept(generation, snapshot);
                // MOTION is given the current waypoint ids so it can drop entries for waypoints no
                // longer in the snapshot.
                MOTION.retain(snapshot.waypoints().keySet());
            }
        });
    }

    public static boolean active() {
        return SESSION.snapshot() != null && IMAGES.hasBackground();
    }

    /**
     * While inactive, the Java-side decision stands; otherwise waypoints must exist and EXPERIENCE
     * must allow it, which in survival hides the locator for five seconds after the level or
     * progress changes.
     */
    public static boolean hasWaypoints(final boolean javaWaypoints, final boolean creative, final int level, final float progress) {
        if (!active()) {
            return javaWaypoints;
        }
        return !SESSION.snapshot().waypoints().isEmpty() && EXPERIENCE.showsLocator(Util.getNanos(), creative, level, progress);
    }

    public static void background(final GuiGraphicsExtractor graphics) {
        final LocatorBarGeometry.Geometry geometry = geometry(graphics);
        final NativeUiLayout.Rect bounds = geometry.bounds();
        // A zero-sized or fully transparent geometry, such as the hidden one returned when the
        // pack has no locator node, draws nothing.
        if (bounds.width() <= 0.0F || bounds.height() <= 0.0F || geometry.alpha() <= 0.0F) {
            return;
        }
        IMAGES.background(
            graphics,
            bounds.x(),
            bounds.y(),
            bounds.width(),
            bounds.height(),
            geometry.alpha(),
            geometry.borders()
        );
    }

    private static LocatorBarGeometry.Geometry geometry(final GuiGraphicsExtractor graphics) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // GEOMETRY only re-resolves when the program, spectator state or GUI size differs from the
        // previous call.
        return GEOMETRY.geometry(BedrockUiContext.currentProgram(), player != null && player.isSpectator(), graphics.guiWidth(), graphics.guiHeight());
    }

    public static void icons(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final LocatorBarSnapshot snapshot = SESSION.snapshot();
        final Minecraft minecraft = Minecraft.getInstance();
        if (snapshot == null || minecraft.level == null || minecraft.player == null) {
            return;
        }

        final Camera camera = minecraft.gameRenderer.mainCamera();
        if (!camera.isInitialized() || !IMAGES.hasMarkerTextures()) {
            return;
        }

        // The eye position is interpolated with the partial tick, so icons move smoothly between
        // ticks.
        final Vec3 observer = minecraft.player.getEyePosition(delta.getGameTimeDeltaPartialTick(!minecraft.player.isRemoved()));
        final long now = Util.getNanos();
        // Seconds since the previous icons call; the first frame after startup or clear gets 0.
        final float elapsed = previousFrame == 0L ? 0.0F : (now - previousFrame) / 1_000_000_000F;
        previousFrame = now;
        // The bob cycles every 0.7 s: at 1.0 s the phase is 0.3, giving offset 0.5; at 1.2 s it is
        // 0.5, giving 1.5.
        final float arrowOffset = ((now - ANIMATION_START) / 1_000_000_000F) % 0.7F > 0.45F ? 1.5F : 0.5F;
        final LocatorBarGeometry.Geometry geometry = geometry(graphics);
        final NativeUiLayout.Rect bounds = geometry.bounds();
        final float alpha = geometry.alpha();
        final float barHeight = bounds.height();
        if (bounds.width() <= 0.0F || barHeight <= 0.0F || alpha <= 0.0F) {
            return;
        }

        final ArrayList<Icon> icons = new ArrayList<>();
        for (final Map.Entry<UUID, LocatorBarWaypoint> entry : snapshot.waypoints().entrySet()) {
            // A hidden waypoint passes a null target; whether it is still drawn depends on MOTION
            // returning a position.
            final Vec3 target = entry.getValue().visible() ? position(entry.getValue(), delta) : null;
            final Vec3 position = MOTION.advance(entry.getKey(), target, observer, elapsed);
            if (position != null) {
                icons.add(new Icon(entry.getValue(), position, position.distanceToSqr(observer)));
            }
        }
        // Farthest first, so nearer icons are drawn later and end up on top.
        icons.sort(Comparator.comparingDouble(Icon::distanceSquared).reversed());

        for (final Icon icon : icons) {
            final LocatorBarWaypoint waypoint = icon.waypoint();
            // Skips textures the projection cannot draw and waypoint sizes that are NaN or
            // infinite.
            if (!LocatorBarProjection.drawableTexture(waypoint.texture()) || !Float.isFinite(waypoint.size().width()) || !Float.isFinite(waypoint.size().height())) {
                continue;
            }
            final Vec3 target = icon.position();
            final float width = LocatorBarProjection.iconExtent(waypoint.size().width(), barHeight);
            final float height = LocatorBarProjection.iconExtent(waypoint.size().height(), barHeight);
            // The icon extent is scaled from the bar height, so it is checked again for non-finite
            // results.
            if (!Float.isFinite(width) || !Float.isFinite(height)) {
                continue;
            }
            final Vector3fc forward = camera.forwardVector();
            // The projection uses the vector from the eye to the target, the horizontal forward
            // direction, pitch and field of view; null means the icon has no place on the bar.
            final LocatorBarProjection.Placement projection = LocatorBarProjection.project(
                target.x - observer.x,
                target.y - observer.y,
                target.z - observer.z,
                forward.x(),
                forward.z(),
                camera.xRot(),
                bounds.width(),
                barHeight,
                width,
                camera.getFov()
            );
            if (projection == null) {
                continue;
            }
            // The icon is centred on the bar's middle shifted by the projected offset, and
            // vertically on the bar's centre line.
            final float x = bounds.x() + bounds.width() / 2.0F + projection.offset();
            final float y = bounds.y() + barHeight / 2.0F;
            final LocatorBarImages.Image image = IMAGES.image(waypoint.texture());
            if (image == null) {
                continue;
            }
            image.draw(graphics, x - width / 2.0F, y - height / 2.0F, width, height, LocatorBarProjection.alpha(waypoint.color(), alpha));
            if (projection.arrow() != 0) {
                final LocatorBarImages.Image arrow = IMAGES.image(projection.arrow() > 0 ? LocatorBarImages.ARROW_UP : LocatorBarImages.ARROW_DOWN);
                if (arrow != null) {
                    // A positive arrow goes above the bar, otherwise below; with y 100, bar height
                    // 5 and offset 0.5, an up arrow's top is 100 - 5.5 - 2 = 92.5 and it is 7 by
                    // 4.
                    final float top = y + (projection.arrow() > 0 ? -barHeight - arrowOffset : barHeight + arrowOffset) - (barHeight - 1.0F) / 2.0F;
                    arrow.draw(graphics, x - (barHeight + 2.0F) / 2.0F, top, barHeight + 2.0F, barHeight - 1.0F, LocatorBarProjection.alpha(-1, alpha));
                }
            }
        }
    }

    /**
     * Uses the live entity's interpolated position when the waypoint grants the client position
     * authority and the actor id maps to a loaded entity; otherwise it uses the stored position,
     * or null if there is none.
     */
    private static Vec3 position(final LocatorBarWaypoint waypoint, final DeltaTracker delta) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (waypoint.clientPositionAuthority() && waypoint.actorUniqueId() != null) {
            final UUID uuid = BedrockActorState.uuidByUniqueId(waypoint.actorUniqueId());
            final Entity entity = uuid == null ? null : minecraft.level.getEntity(uuid);
            if (entity != null) {
                return entity.getPosition(delta.getGameTimeDeltaPartialTick(!entity.isRemoved())).add(0.0, bedrockOffset(entity), 0.0);
            }
        }
        if (waypoint.position() == null) {
            return null;
        }
        final Position3f position = waypoint.position().position();
        return new Vec3(position.x(), position.y(), position.z());
    }

    /**
     * Per-type vertical offsets added to the entity position; every other entity type gets 0.
     */
    private static double bedrockOffset(final Entity entity) {
        if (entity instanceof Player) {
            return 1.6200100183486938D;
        }
        if (entity instanceof AbstractBoat) {
            return 0.375D;
        }
        if (entity instanceof FallingBlockEntity || entity instanceof PrimedTnt) {
            return 0.49000000953674316D;
        }
        return 0.0D;
    }

    public static void clear() {
        SESSION.clear();
        IMAGES.clear();
        GEOMETRY.clear();
        MOTION.clear();
        EXPERIENCE.clear();
        // Resetting the frame time makes the first frame after clear use an elapsed time of 0.
        previousFrame = 0L;
    }

    /**
     * Pairs a waypoint with its smoothed position and squared distance to the observer, which is
     * the sort key.
     */
    private record Icon(LocatorBarWaypoint waypoint, Vec3 position, double distanceSquared) {
    }
}
