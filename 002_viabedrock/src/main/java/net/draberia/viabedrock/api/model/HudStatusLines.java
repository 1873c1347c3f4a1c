/*
 * Builds the optional coordinate and days-played HUD texts for a connection from its game rules,
 * resource-pack translations and overworld time.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Optional;
import java.util.OptionalLong;

import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.protocol.packet.WorldPackets;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class HudStatusLines {

    public static final int TICKS_PER_DAY = 24000;

    private HudStatusLines() {
    }

    /**
     * Returns NONE if either storage is missing. Each line appears only when its game rule is
     * exactly Boolean.TRUE, and the days line also needs an overworld time to be available.
     */
    public static Lines current(final UserConnection user, final double x, final double feetY, final double z) {
        final GameRulesStorage rules = user.get(GameRulesStorage.class);
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        if (rules == null || packs == null) return Lines.NONE;
        final TextDefinitions texts = packs.getTexts();
        final Optional<String> position = Boolean.TRUE.equals(rules.getGameRule("showCoordinates"))
                ? Optional.of(position(texts, x, feetY, z)) : Optional.empty();
        final OptionalLong time = Boolean.TRUE.equals(rules.getGameRule("showDaysPlayed"))
                ? WorldPackets.overworldTime(user) : OptionalLong.empty();
        return new Lines(position, time.isPresent() ? Optional.of(daysPlayed(texts, time.getAsLong())) : Optional.empty());
    }

    public static String position(final TextDefinitions texts, final double x, final double feetY, final double z) {
        // Flooring before the cast puts negative coordinates in the right block: -0.5 becomes -1,
        // where a plain cast would give 0.
        return texts.translate("map.position", (int) Math.floor(x), (int) Math.floor(feetY), (int) Math.floor(z));
    }

    public static String daysPlayed(final TextDefinitions texts, final long time) {
        // The time is narrowed to int before dividing, so 50000 ticks gives 2 days. Any negative
        // quotient shows the overflow text instead of a number.
        final int days = (int) time / TICKS_PER_DAY;
        return texts.translate("hudScreen.daysPlayed", days < 0 ? texts.translate("hudScreen.daysPlayed.overflow") :
                Integer.toString(days));
    }

    public record Lines(Optional<String> position, Optional<String> daysPlayed) {
        public static final Lines NONE = new Lines(Optional.empty(), Optional.empty());
    }
}
