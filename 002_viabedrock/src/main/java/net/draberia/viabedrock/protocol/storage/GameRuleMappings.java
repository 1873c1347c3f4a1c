/*
 * Translates game rules between Bedrock names and namespaced Java identifiers. toJavaValues turns
 * the Bedrock rule list into Java values, and command turns a Java change request back into a
 * Bedrock /gamerule command. Only mapped, editable rules with Boolean or Integer values take part.
 * Player waypoints is the one special case: Bedrock stores it as an integer 0 or 1, while Java
 * sees a boolean.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.draberia.viabedrock.protocol.model.GameRule;

final class GameRuleMappings {
    /**
     * Keys are lowercase Bedrock rule names, and values are Java names without the namespace.
     */
    private static final Map<String, String> BEDROCK_TO_JAVA = Map.ofEntries(
        Map.entry("commandblockoutput", "command_block_output"),
        Map.entry("commandblocksenabled", "command_blocks_work"),
        Map.entry("dodaylightcycle", "advance_time"),
        Map.entry("doweathercycle", "advance_weather"),
        Map.entry("dotiledrops", "block_drops"),
        Map.entry("doentitydrops", "entity_drops"),
        Map.entry("domobloot", "mob_drops"),
        Map.entry("domobspawning", "spawn_mobs"),
        Map.entry("drowningdamage", "drowning_damage"),
        Map.entry("falldamage", "fall_damage"),
        Map.entry("firedamage", "fire_damage"),
        Map.entry("freezedamage", "freeze_damage"),
        Map.entry("doimmediaterespawn", "immediate_respawn"),
        Map.entry("keepinventory", "keep_inventory"),
        Map.entry("dolimitedcrafting", "limited_crafting"),
        Map.entry("mobgriefing", "mob_griefing"),
        Map.entry("naturalregeneration", "natural_health_regeneration"),
        Map.entry("playerssleepingpercentage", "players_sleeping_percentage"),
        Map.entry("playerwaypoints", "locator_bar"),
        Map.entry("projectilescanbreakblocks", "projectiles_can_break_blocks"),
        Map.entry("pvp", "pvp"),
        Map.entry("randomtickspeed", "random_tick_speed"),
        Map.entry("sendcommandfeedback", "send_command_feedback"),
        Map.entry("showdeathmessages", "show_death_messages"),
        Map.entry("spawnradius", "respawn_radius"),
        Map.entry("tntexplodes", "tnt_explodes"),
        Map.entry("tntexplosiondropdecay", "tnt_explosion_drop_decay")
    );
    private static final String PLAYER_WAYPOINTS = "playerwaypoints";
    /**
     * Reverse map keyed by namespaced Java name; toUnmodifiableMap throws if two Bedrock names
     * share a Java name.
     */
    private static final Map<String, String> JAVA_TO_BEDROCK = BEDROCK_TO_JAVA.entrySet().stream()
        .collect(Collectors.toUnmodifiableMap(entry -> "minecraft:" + entry.getValue(), Map.Entry::getKey));

    static Map<String, String> toJavaValues(final Collection<GameRule> gameRules) {
        final var values = new HashMap<String, String>();
        for (final var rule : gameRules) {
            // Lowercasing makes matching case-insensitive, e.g. keepInventory becomes
            // minecraft:keep_inventory with the value true or false.
            final var bedrockName = rule.name().toLowerCase(Locale.ROOT);
            final var javaName = BEDROCK_TO_JAVA.get(bedrockName);
            if (javaName == null || !rule.editable()) continue;
            if (bedrockName.equals(PLAYER_WAYPOINTS)) {
                // Values other than 0 and 1 are left out rather than mapped.
                if (rule.value() instanceof Integer enabled && (enabled == 0 || enabled == 1)) {
                    values.put("minecraft:" + javaName, Boolean.toString(enabled == 1));
                }
            } else if (rule.value() instanceof Boolean || rule.value() instanceof Integer) {
                values.put("minecraft:" + javaName, rule.value().toString());
            }
        }
        return values;
    }

    /**
     * Returns null for an unmapped name, a missing or non-editable rule, or a value that does not
     * fit the rule's current type. The lookup uses the lowercase Bedrock name while the command
     * uses the rule's own name. For example, minecraft:random_tick_speed with 3 and an Integer
     * rule randomTickSpeed gives /gamerule randomTickSpeed 3, and abc gives null.
     */
    static String command(final Map<String, GameRule> gameRules, final String javaName, final String value) {
        final var bedrockName = JAVA_TO_BEDROCK.get(javaName);
        final var rule = gameRules.get(bedrockName);
        if (rule == null || !rule.editable()) return null;
        if (PLAYER_WAYPOINTS.equals(bedrockName)) {
            // Checks the value as a boolean, then sends 1 for true and 0 for false.
            return rule.value() instanceof Integer && validValue(false, value)
                ? "/gamerule " + rule.name() + " " + ("true".equals(value) ? 1 : 0)
                : null;
        }
        return validValue(rule.value(), value) ? "/gamerule " + rule.name() + " " + value : null;
    }

    /**
     * Current values of any type other than Boolean or Integer never validate.
     */
    private static boolean validValue(final Object currentValue, final String value) {
        if (currentValue instanceof Boolean) return "true".equals(value) || "false".equals(value);
        if (currentValue instanceof Integer) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (final NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private GameRuleMappings() {
    }
}
