/*
 * Shows one action bar string. The text goes in as the global #hud_actionbar_text_string, and
 * hud_actionbar_text_factory gets a single instance whose control_id is hud_actionbar_text.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * The action bar text, created through hud_actionbar_text_factory as its hud_actionbar_text
 * control.
 */
public final class HudActionbarUi extends HudFactoryUi {

    public HudActionbarUi(final String text) {
        super("hud_actionbar_text_factory", "hud_actionbar_text", Map.of(
            "#hud_actionbar_text_string", new JsonPrimitive(text)
        ));
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String name, final UiBindings.Scope scope) {
        // Any other factory gets null, as in the base class.
        if (!name.equals("hud_actionbar_text_factory")) return null;
        final JsonObject properties = new JsonObject();
        properties.addProperty("control_id", "hud_actionbar_text");
        // One instance at index 1, so exactly one text control is created.
        return List.of(new UiFactoryInstances.Instance(1, properties));
    }
}
