/*
 * Picks the name to show for a profile: only while connected with BEDROCK_LATEST as target
 * version, a player whose team name starts with "vb_" shows that team's player prefix text instead
 * of the profile name.
 */
package com.viaversion.viafabricplus.bedrock.features.global;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.scores.PlayerTeam;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

public final class BedrockPlayerNames {

    private static final String TEAM_PREFIX = "vb_";

    private BedrockPlayerNames() {
    }

    public static String visibleName(final GameProfile profile) {
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null || !ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return profile.name();
        }
        return visibleName(connection.getPlayerInfo(profile.id()), profile.name());
    }

    /**
     * Falls back to the profile name when there is no player info, no team, a team without the
     * prefix, or an empty prefix; a team "vb_1" with prefix "Steve" gives "Steve".
     */
    static String visibleName(final PlayerInfo info, final String profileName) {
        final PlayerTeam team = info == null ? null : info.getTeam();
        if (team == null || !team.getName().startsWith(TEAM_PREFIX)) {
            return profileName;
        }

        final String name = team.getPlayerPrefix().getString();
        return name.isEmpty() ? profileName : name;
    }
}
