package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binding state that outlives one resolve: per control, the visibility it last had, the values of
 * its visibility_changed bindings and the values its once bindings computed. Keys are built by
 * JsonUiProgram from the control's instance path, scope and factory instance.
 */
public final class UiRetainedBindings {

    /**
     * Past this many controls the oldest state is dropped.
     */
    private static final int MAX_CONTROLS = 4096;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    public Control get(final String key) {
        return this.controls.get(key);
    }

    public void put(final String key, final Control control) {
        this.controls.remove(key);
        this.controls.put(key, control);
        if (this.controls.size() > MAX_CONTROLS) {
            this.controls.remove(this.controls.keySet().iterator().next());
        }
    }

    /**
     * Forgets the state of every control below the grid at key whose row of collection lies at or
     * past size, so a row that comes back starts fresh. suffix is the grid's factory instance part
     * ("" or "|id"), which the row controls carry too.
     */
    public void resizeCollection(final String key, final String collection, final UiBindings.Scope scope,
                                 final String suffix, final int size) {
        final Pattern row = Pattern.compile(Pattern.quote("Scope[collection=" + collection + ", index=") + "(\\d+)"
            + Pattern.quote(", parent=" + scope + "]"));
        this.controls.keySet().removeIf(control -> {
            if (!control.startsWith(key + "/") || !control.endsWith(suffix)) return false;
            final Matcher matcher = row.matcher(control);
            while (matcher.find()) {
                if (Long.parseLong(matcher.group(1)) >= size) return true;
            }
            return false;
        });
    }

    public JsonObject toJson() {
        final JsonObject result = new JsonObject();
        this.controls.forEach((key, control) -> {
            final JsonObject state = new JsonObject();
            state.addProperty("visible", control.visible());
            state.add("values", object(control.values()));
            state.add("once", object(control.once()));
            result.add(key, state);
        });
        return result;
    }

    public static UiRetainedBindings fromJson(final JsonObject json) {
        final UiRetainedBindings result = new UiRetainedBindings();
        for (final var entry : json.entrySet()) {
            final JsonObject state = entry.getValue().getAsJsonObject();
            result.put(entry.getKey(), new Control(
                state.get("visible").getAsBoolean(), map(state.getAsJsonObject("values")), map(state.getAsJsonObject("once"))
            ));
        }
        return result;
    }

    private static JsonObject object(final Map<String, JsonElement> values) {
        final JsonObject result = new JsonObject();
        values.forEach((key, value) -> result.add(key, value == null ? null : value.deepCopy()));
        return result;
    }

    private static Map<String, JsonElement> map(final JsonObject values) {
        final Map<String, JsonElement> result = new HashMap<>();
        if (values != null) values.entrySet().forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }

    public record Control(boolean visible, Map<String, JsonElement> values, Map<String, JsonElement> once) {

        public Control {
            values = Map.copyOf(new HashMap<>(values));
            once = Map.copyOf(new HashMap<>(once));
        }

        /**
         * A control seen for the first time: not yet visible, so becoming visible runs its
         * visibility_changed bindings.
         */
        public static Control created() {
            return new Control(false, Map.of(), Map.of());
        }
    }
}
