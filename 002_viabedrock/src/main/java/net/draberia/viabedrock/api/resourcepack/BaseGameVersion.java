package net.draberia.viabedrock.api.resourcepack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/**
 * A Bedrock base game version such as 1.20.50, which selects the vanilla behaviour a server or a
 * pack was made for. Ordered by major, then minor, then patch.
 */
public record BaseGameVersion(int major, int minor, int patch) implements Comparable<BaseGameVersion> {

    private static final Pattern VERSION = Pattern.compile("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})(?:\\.(0|[1-9][0-9]{0,8}))?(?:\\.[0-9]{1,9})?");
    private static final Pattern VANILLA_LAYER = Pattern.compile("vanilla_(.+)");

    public static final BaseGameVersion CURRENT = parse(ProtocolConstants.BEDROCK_VERSION_NAME);
    private static final BaseGameVersion BASE = new BaseGameVersion(0, 0, 0);

    /**
     * Parses "major.minor" or "major.minor.patch" (a fourth build part is accepted and ignored).
     * "*" stands for the current version.
     */
    public static BaseGameVersion parse(final String version) {
        if (version == null) {
            throw new IllegalArgumentException("Missing base game version");
        }
        if (version.equals("*")) {
            return CURRENT;
        }
        final Matcher matcher = VERSION.matcher(version);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid base game version: " + (version.length() > 64 ? version.substring(0, 64) + "..." : version));
        }
        return new BaseGameVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
    }

    /**
     * The minimum version of a vanilla layer: "vanilla" and "vanilla_base" apply to every version,
     * "vanilla_1.20.50" from 1.20.50 on.
     */
    public static BaseGameVersion vanillaLayer(final String name) {
        final Matcher matcher = VANILLA_LAYER.matcher(name);
        if (name.equals("vanilla_base") || !matcher.matches()) {
            return BASE;
        }
        return parse(matcher.group(1));
    }

    public boolean isLowerThan(final BaseGameVersion other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public int compareTo(final BaseGameVersion other) {
        if (this.major != other.major) return Integer.compare(this.major, other.major);
        if (this.minor != other.minor) return Integer.compare(this.minor, other.minor);
        return Integer.compare(this.patch, other.patch);
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

}
