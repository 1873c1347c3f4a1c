package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Base of the HUD scenes: fixed binding values and no collections of its own. By default a scene
 * is the branch of hud.hud_screen that hosts the named factory, with factoryKey choosing the
 * factory's control.
 */
public abstract class HudFactoryUi implements UiBindings {

    private final String factoryName;
    private final String factoryKey;
    private final Map<String, JsonElement> globals;

    public HudFactoryUi(final String factoryName, final String factoryKey, final Map<String, JsonElement> globals) {
        this.factoryName = factoryName;
        this.factoryKey = factoryKey;
        this.globals = Map.copyOf(globals);
    }

    /**
     * {format: 1, root}, or null when nothing resolves, a template is missing, the UTF-8 JSON
     * exceeds JsonUiProgram.MAX_PAYLOAD_BYTES or resolving fails.
     */
    public JsonObject resolve(final JsonUiProgram program) {
        try {
            final JsonUiProgram.Resolution resolution = this.resolution(program, this.factoryName);
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) return null;
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= JsonUiProgram.MAX_PAYLOAD_BYTES ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    protected JsonUiProgram.Resolution resolution(final JsonUiProgram program, final String factoryName) {
        return program.resolveHudFactory(factoryName, this);
    }

    @Override
    public Map<String, JsonElement> globals() {
        return this.globals;
    }

    @Override
    public String defaultCollection() {
        return "";
    }

    @Override
    public boolean ownsCollection(final String name) {
        return false;
    }

    /**
     * A collection the scene does not own has no rows.
     */
    @Override
    public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
        return new UiBindings.Collection(List.of(), Map.of());
    }

    @Override
    public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
        return Map.of();
    }

    @Override
    public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
        return this.globals();
    }

    @Override
    public Map<String, JsonElement> controlBindings(final String name) {
        return Map.of();
    }

    @Override
    public String factoryKey() {
        return this.factoryKey;
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String name, final UiBindings.Scope scope) {
        return null;
    }

    @Override
    public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                         final UiBindings.Scope scope) {
    }

    @Override
    public UiRetainedBindings retainedBindings() {
        return null;
    }
}
