/*
 * Models the whole HUD for JsonUiProgram: boss bars, title and subtitle, and an optional
 * scoreboard sidebar. The constructors check boss names and progress and turn them, along with the
 * sidebar rows, into per-row binding maps. controller supplies the global "#" values that are
 * passed up to HudFactoryUi. resolve expands the HUD decorations into a {"format":1,"root":...}
 * scene. The collection and bindings overrides serve the boss bar and sidebar collections from the
 * row lists. bossBarVisibility compares the plain boss grid with the decorated HUD to decide, bar
 * by bar, whether a bar stays visible.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HudRootUi extends HudFactoryUi {

    public static final String BOSS_BARS = "boss_bars";
    public static final String SIDEBAR_PLAYERS = "scoreboard_players";
    /**
     * The sidebar's score column shares the player rows, as in ScoreboardUi.
     */
    private static final String SIDEBAR_SCORES = "scoreboard_scores";

    /**
     * Caps both the boss rows and the grid height. Names past the 64th are dropped from the rows,
     * and bossBarVisibility leaves every bar visible when there are more than 64 names.
     */
    private static final int MAX_BOSS_BARS = 64;

    /**
     * An immutable list with one binding map per boss bar; a list index matches the scope index
     * used in bindings.
     */
    private final List<Map<String, JsonElement>> bossBars;
    private final List<Map<String, JsonElement>> sidebarRows;
    /**
     * May be null when one of the shorter constructors is used; retainedBindings returns it as is.
     */
    private final UiRetainedBindings retained;

    public HudRootUi() {
        this(List.of());
    }

    /**
     * Every bar starts at progress 1.0, which is stored as 0 once inverted.
     */
    public HudRootUi(final List<String> bossNames) {
        this(bossNames, Collections.nCopies(bossNames.size(), 1.0F));
    }

    public HudRootUi(final List<String> bossNames, final List<Float> progress) {
        this(bossNames, progress, "", "", null);
    }

    public HudRootUi(
        final List<String> bossNames,
        final List<Float> progress,
        final String title,
        final String subtitle,
        final UiRetainedBindings retained
    ) {
        this(bossNames, progress, title, subtitle, retained, null);
    }

    /**
     * controller runs inside the super call, before any check here, so a progress list whose size
     * differs from the names still fails, but only afterwards.
     */
    public HudRootUi(
        final List<String> bossNames,
        final List<Float> progress,
        final String title,
        final String subtitle,
        final UiRetainedBindings retained,
        final Sidebar sidebar
    ) {
        super("", "", controller(bossNames, title, subtitle, sidebar));
        this.retained = retained;
        // The player-name and score collections share this one list, so row i of each refers to
        // the same entry.
        this.sidebarRows = sidebar == null ? List.of() : sidebar.rows().stream().map(row -> Map.<String, JsonElement>of(
            "#player_name_sidebar", new JsonPrimitive(row.name()),
            "#player_score_sidebar", new JsonPrimitive(row.score())
        )).toList();
        if (progress.size() != bossNames.size()) {
            throw new IllegalArgumentException("Boss bar progress must match its names");
        }
        final List<Map<String, JsonElement>> rows = new ArrayList<>();
        // Only the first 64 progress values are checked; a non-finite value past that cap is never
        // read.
        for (int index = 0; index < Math.min(bossNames.size(), MAX_BOSS_BARS); index++) {
            final float value = progress.get(index);
            // NaN or infinite progress throws, because Math.clamp would not give a usable fraction
            // for it.
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Invalid boss bar progress");
            }
            // The binding holds the inverse of the clamped progress
            rows.add(Map.of(
                "#bossName", new JsonPrimitive(bossNames.get(index)),
                "#bar_visible", new JsonPrimitive(true),
                "#progress_percentage", new JsonPrimitive(1.0F - Math.clamp(value, 0.0F, 1.0F))
            ));
        }
        this.bossBars = List.copyOf(rows);
    }

    /**
     * The grid dimension is [1, n], with n equal to the number of names capped at 64; for example,
     * 3 bosses give [1, 3]. The sidebar size comes from Sidebar, which allows at most 1024 rows.
     */
    private static Map<String, JsonElement> controller(final List<String> bossNames, final String title, final String subtitle,
                                                        final Sidebar sidebar) {
        final JsonArray dimensions = new JsonArray();
        dimensions.add(1);
        dimensions.add(Math.min(bossNames.size(), MAX_BOSS_BARS));
        final Map<String, JsonElement> values = new HashMap<>();
        values.put("#boss_grid_dimension", dimensions);
        values.put("#on_new_death_screen", new JsonPrimitive(false));
        values.put("#interact_visible", new JsonPrimitive(false));
        values.put("#exp_bar_and_text_offset_y", new JsonPrimitive(0));
        values.put("#hud_title_text_string", new JsonPrimitive(title));
        values.put("#hud_subtitle_text_string", new JsonPrimitive(subtitle));
        values.put("#hud_visible", new JsonPrimitive(true));
        final JsonArray editorOffset = new JsonArray();
        editorOffset.add(0);
        editorOffset.add(0);
        values.put("#editor_chat_offset", editorOffset);
        values.put("#scoreboard_sidebar_visible", new JsonPrimitive(sidebar != null));
        values.put("#objective_sidebar_name", new JsonPrimitive(sidebar == null ? "" : sidebar.title()));
        values.put("#scoreboard_sidebar_size", new JsonPrimitive(sidebar == null ? 0 : sidebar.rows().size()));
        values.put("#objective_background_opacity", new JsonPrimitive(0.48));
        values.put("#scoreboard_objective_background_opacity", new JsonPrimitive(0.6));
        return values;
    }

    @Override
    public JsonObject resolve(final JsonUiProgram program) {
        try {
            final JsonUiProgram.Resolution resolution = program.resolveHudDecorations(this);
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
                return null;
            }
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1048576 ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    /**
     * The result starts with every bar visible and is returned unchanged when the list is empty,
     * has more than 64 names, or the plain grid cannot be resolved or has the wrong cell count.
     * For example, with two bars: if decorated cell 0 draws a label with text, bar 0 becomes
     * false; if decorated cell 1 draws nothing and plain cell 1 draws an image, bar 1 stays true.
     */
    public static List<Boolean> bossBarVisibility(final JsonUiProgram program, final List<String> bossNames) {
        final List<Boolean> visible = new ArrayList<>(Collections.nCopies(bossNames.size(), true));
        if (bossNames.isEmpty() || bossNames.size() > MAX_BOSS_BARS) {
            return visible;
        }
        try {
            final JsonUiProgram.Resolution resolution = program.resolve("hud.boss_health_grid", new HudRootUi(bossNames));
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
                return visible;
            }
            final JsonArray cells = resolution.root().getAsJsonArray("children");
            if (cells == null || cells.size() != bossNames.size()) {
                return visible;
            }
            // If the decorated HUD fails to resolve or has no boss grid, presentedCells is null,
            // so nothing counts as authored and visibility follows the plain grid alone.
            final JsonObject decorations = new HudRootUi(bossNames).resolve(program);
            final JsonObject presented = decorations == null ? null : bossGrid(decorations.getAsJsonObject("root"));
            final JsonArray presentedCells = presented == null ? null : presented.getAsJsonArray("children");
            // A bar stays visible only where its grid cell draws content and the decorated HUD does not
            for (int i = 0; i < cells.size(); i++) {
                final boolean authored = presentedCells != null && presentedCells.size() == cells.size()
                    && drawsContent(presentedCells.get(i).getAsJsonObject());
                visible.set(i, !authored && drawsContent(cells.get(i).getAsJsonObject()));
            }
        } catch (final RuntimeException unsupported) {
            // Any failure part way through resets every entry to visible, so a partly filled list
            // is never returned.
            Collections.fill(visible, true);
        }
        return visible;
    }

    /**
     * Does a depth-first search for the first node named boss_health_grid or hud.boss_health_grid.
     * A node with no name is treated as "", and null is returned when no node matches.
     */
    private static JsonObject bossGrid(final JsonObject node) {
        final String name = node.has("name") ? node.get("name").getAsString() : "";
        if (name.equals("boss_health_grid") || name.equals("hud.boss_health_grid")) {
            return node;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (final JsonElement child : children) {
                final JsonObject found = bossGrid(child.getAsJsonObject());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns false at once when "visible" is explicitly false, which hides the whole subtree.
     * Otherwise it returns true for a label with non-empty text or an image with a non-empty
     * texture, and failing that for any child that draws content. Because && binds tighter than
     * ||, each type is paired with its own property.
     */
    private static boolean drawsContent(final JsonObject node) {
        if (node.has("visible") && !node.get("visible").getAsBoolean()) {
            return false;
        }
        final String type = node.has("type") ? node.get("type").getAsString() : "";
        if (type.equals("label") && node.has("text")
            && !UiExpression.text(node.get("text")).isEmpty()
            || type.equals("image") && node.has("texture")
            && !UiExpression.text(node.get("texture")).isEmpty()) {
            return true;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (final JsonElement child : children) {
                if (drawsContent(child.getAsJsonObject())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public UiRetainedBindings retainedBindings() {
        return this.retained;
    }

    @Override
    public boolean ownsCollection(final String name) {
        return BOSS_BARS.equals(name) || SIDEBAR_PLAYERS.equals(name) || SIDEBAR_SCORES.equals(name);
    }

    @Override
    public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
        final List<Map<String, JsonElement>> rows = rows(name);
        return rows != null ? new UiBindings.Collection(rows, globals()) : super.collection(name, parent);
    }

    @Override
    public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
        final List<Map<String, JsonElement>> rows = scope == null ? null : rows(scope.collection());
        if (rows != null && scope.index() >= 0 && scope.index() < rows.size()) {
            final Map<String, JsonElement> values = new HashMap<>(globals());
            values.putAll(rows.get(scope.index()));
            return values;
        }
        return super.bindings(scope);
    }

    /**
     * Both sidebar names map to the same list; any other name gives null, which callers read as
     * "not owned".
     */
    private List<Map<String, JsonElement>> rows(final String collection) {
        return BOSS_BARS.equals(collection) ? this.bossBars
            : SIDEBAR_PLAYERS.equals(collection) || SIDEBAR_SCORES.equals(collection) ? this.sidebarRows : null;
    }

    /**
     * More than 1024 rows throws. The rows are then held as an unmodifiable copy, so later changes
     * to the caller's list have no effect.
     */
    public record Sidebar(String title, List<ScoreboardUi.Row> rows) {

        public Sidebar {
            if (rows.size() > 1024) {
                throw new IllegalArgumentException("Too many sidebar rows");
            }
            rows = List.copyOf(rows);
        }
    }
}
