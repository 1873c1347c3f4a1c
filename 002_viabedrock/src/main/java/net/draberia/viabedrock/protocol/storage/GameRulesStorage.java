package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.GameRule;

/**
 * The server's game rules, keyed by lower-case Bedrock name since Bedrock matches rule names
 * without regard to case. A rule with no name, as a Java rule with no Bedrock name looks up, is none.
 */
public class GameRulesStorage implements StorableObject {

    private final Map<String, GameRule> gameRules = new HashMap<>();

    public void updateGameRules(final Collection<GameRule> gameRules) {
        for (final GameRule gameRule : gameRules) {
            this.gameRules.put(gameRule.name().toLowerCase(Locale.ROOT), gameRule);
        }
    }

    /**
     * Returns the value of the rule (a Boolean, Integer or Float), or null if the server has not
     * sent it. The name is matched without regard to case, so "showCoordinates" finds
     * "showcoordinates".
     */
    public Object getGameRule(final String name) {
        final GameRule gameRule = this.gameRules.get(name.toLowerCase(Locale.ROOT));
        return gameRule == null ? null : gameRule.value();
    }

    /**
     * The rules the Java client may see and edit, by their prefixed Java names.
     */
    public Map<String, String> javaValues() {
        return GameRuleMappings.toJavaValues(this.gameRules.values());
    }

    /**
     * The Bedrock command that sets a rule the Java client edited, or null when it can't be set.
     */
    public String command(final String javaName, final String value) {
        return GameRuleMappings.command(this.gameRules, javaName, value);
    }

}
