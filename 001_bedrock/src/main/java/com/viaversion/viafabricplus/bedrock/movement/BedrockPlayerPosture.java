package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.PlayerPosture;

/// Maps Bedrock's posture states to collision box heights.
///
/// Standing uses a 1.8 high box, crawling and swimming a 0.6 high box, and sneaking a box whose
/// height depends on the Bedrock base-game version. Room for a posture is checked with a slightly
/// inset box placed at the player's feet.
public final class BedrockPlayerPosture {

    /**
     * Shrinks the probe on every face so a body that only touches a neighbouring block is not
     * counted as blocked.
     */
    private static final float PROBE_INSET = 0.01F;
    /**
     * Accepts "major", "major.minor" or "major.minor.patch", with optional pre-release and build
     * suffixes. Each number has at most five digits and no leading zero, so Integer.parseInt
     * cannot overflow.
     */
    private static final Pattern VERSION = Pattern.compile(
        "(0|[1-9]\\d{0,4})(?:\\.(0|[1-9]\\d{0,4})(?:\\.(0|[1-9]\\d{0,4})" +
        "(?:-[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?" +
        "(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?)?)?"
    );

    private BedrockPlayerPosture() {
    }

    /**
     * Standing room implies crouching room, and crouching room implies swimming room, so smaller
     * probes are only tested when a taller one fails.
     */
    public static PlayerPosture.Space space(final Player player) {
        final boolean standing = fits(player, Pose.STANDING);
        final boolean crouching = standing || fits(player, Pose.CROUCHING);
        return new PlayerPosture.Space(standing, crouching, crouching || fits(player, Pose.SWIMMING));
    }

    /**
     * Only block collisions are checked; any non-empty shape in the probe means the posture does
     * not fit.
     */
    public static boolean fits(final Player player, final Pose pose) {
        final AABB probe = probe(player.getBoundingBox(), pose, sneakShape());
        for (final VoxelShape collision : player.level().getBlockCollisions(player, probe)) {
            if (!collision.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /// Selects the body height for a posture: 0.6 while crawling or swimming, the sneak shape's
    /// height while sneaking, otherwise 1.8.
    public static float bodyHeight(final PlayerPosture posture, final SneakShape sneak) {
        if (posture.crawling() || posture.swimming()) {
            return 0.6F;
        }
        return posture.sneaking() ? sneak.height() : 1.8F;
    }

    /// Resolves the sneak box from the Bedrock base-game version, falling back to the current shape
    /// when no version is known.
    public static SneakShape sneakShape() {
        final String version = BedrockNativeBlocks.baseGameVersion();
        return version == null ? SneakShape.CURRENT : SneakShape.forBaseGameVersion(version);
    }

    /// Builds the box of the given posture at the body's feet, inset by `PROBE_INSET` on every face.
    /// An axis that the inset would invert is collapsed to its midpoint.
    static AABB probe(final AABB body, final Pose pose, final SneakShape sneak) {
        final float height = switch (pose) {
            case STANDING -> 1.8F;
            case CROUCHING -> sneak.height();
            case SWIMMING -> 0.6F;
            // Only the three probed postures have a height; any other pose is a caller error.
            default -> throw new IllegalArgumentException("Unsupported posture probe");
        };
        float minX = (float) body.minX + PROBE_INSET,
            minY = (float) body.minY + PROBE_INSET, minZ = (float) body.minZ + PROBE_INSET;
        float maxX = (float) body.maxX - PROBE_INSET,
            maxY = (float) body.minY + height - PROBE_INSET, maxZ = (float) body.maxZ - PROBE_INSET;
        // Example: a body 0.015 wide gives minX = x + 0.01 and maxX = x + 0.005, so both become x
        // + 0.0075. The probe is then zero-width instead of inverted.
        if (maxX < minX) {
            minX = maxX = (minX + maxX) * 0.5F;
        }
        if (maxY < minY) {
            minY = maxY = (minY + maxY) * 0.5F;
        }
        if (maxZ < minZ) {
            minZ = maxZ = (minZ + maxZ) * 0.5F;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /// Sneaking box height and eye height; versions before 1.20.10 use the legacy shape.
    public record SneakShape(float height, float eyeHeight) {

        public static final SneakShape CURRENT = new SneakShape(1.49F, 1.27F);
        public static final SneakShape LEGACY = new SneakShape(1.8F, 1.495F);

        static SneakShape forBaseGameVersion(final String version) {
            final Matcher matcher = VERSION.matcher(version);
            // Unparseable version strings get the current shape, the same as an unknown version.
            if (!matcher.matches()) {
                return CURRENT;
            }
            final int major = Integer.parseInt(matcher.group(1));
            final int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
            final int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
            // Compares major, then minor, then patch: "1.20.9", "1.19.80" and "0.15" are legacy,
            // while "1.20.10" and "2" are current. Missing parts count as 0.
            final boolean legacy = major != 1 ? major < 1 : minor != 20 ? minor < 20 : patch < 10;
            return legacy ? LEGACY : CURRENT;
        }
    }
}
