package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.resourcepack.ui.ScoreboardUi;

/**
 * The objectives the server displays, the scores it set by their Bedrock scoreboard id, and which
 * objective the sidebar shows.
 */
public final class ScoreboardStorage implements StorableObject {

    public static final String SIDEBAR = "sidebar";

    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Long, Score> scores = new LinkedHashMap<>();
    private String sidebar;

    /**
     * Shows the objective in the display slot; true when the objective is new.
     */
    public boolean display(final String slot, final String name, final String displayName, final boolean ascending) {
        if (SIDEBAR.equals(slot)) this.sidebar = name;
        return this.objectives.put(name, new Objective(displayName, ascending)) == null;
    }

    /**
     * Forgets the objective and its scores; true when the sidebar showed it.
     */
    public boolean remove(final String name) {
        this.objectives.remove(name);
        this.scores.values().removeIf(score -> score.objective().equals(name));
        if (!name.equals(this.sidebar)) return false;
        this.sidebar = null;
        return true;
    }

    public void setScore(final long id, final Score score) {
        this.scores.put(id, score);
    }

    /**
     * Forgets the score, returning it, or null if it was never set.
     */
    public Score removeScore(final long id) {
        return this.scores.remove(id);
    }

    public boolean onSidebar(final String objective) {
        return objective.equals(this.sidebar);
    }

    /**
     * The sidebar's title and its rows in the objective's sort order, or null while no sidebar
     * is shown.
     */
    public HudRootUi.Sidebar sidebar() {
        final Objective objective = this.sidebar == null ? null : this.objectives.get(this.sidebar);
        if (objective == null) return null;
        final Comparator<ScoreboardUi.Row> order = Comparator.comparingInt(ScoreboardUi.Row::score);
        return new HudRootUi.Sidebar(objective.displayName(), this.scores.values().stream()
            .filter(score -> score.objective().equals(this.sidebar))
            .map(score -> new ScoreboardUi.Row(score.name(), score.score()))
            .sorted(objective.ascending() ? order : order.reversed())
            .toList());
    }

    public record Objective(String displayName, boolean ascending) {
    }

    public record Score(String objective, String name, int score) {
    }

}
