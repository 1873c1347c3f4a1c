/*
 * Shows a title and subtitle. The strings and the three fade times become fixed globals, and
 * hud_title_text_factory gets one instance whose control_id is hud_title_text. Unlike the base
 * class, it hands the program a retained-bindings object, so state such as visibility_changed can
 * carry from one title to the next.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * The title and subtitle, created through hud_title_text_factory as its hud_title_text control.
 * Fade times are in ticks; the retained bindings carry the text's visibility_changed state from
 * one title to the next.
 */
public final class HudTitleUi extends HudFactoryUi {

    private final UiRetainedBindings retained;

    public HudTitleUi(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut,
                      final UiRetainedBindings retained) {
        super("hud_title_text_factory", "hud_title_text", Map.of(
            "#hud_title_text_string", new JsonPrimitive(title),
            "#hud_subtitle_text_string", new JsonPrimitive(subtitle),
            "#hud_title_fade_in_time", new JsonPrimitive(fadeIn),
            "#hud_title_stay_time", new JsonPrimitive(stay),
            "#hud_title_fade_out_time", new JsonPrimitive(fadeOut)
        ));
        // Runs after super because the super call must come first; a negative time throws, while
        // zero is accepted.
        if (fadeIn < 0 || stay < 0 || fadeOut < 0) throw new IllegalArgumentException("Invalid title times");
        // May be shared between successive titles and may be null, which is the same result the
        // base class gives.
        this.retained = retained;
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String name, final UiBindings.Scope scope) {
        // Only the title factory gets an instance; others get null.
        if (!name.equals("hud_title_text_factory")) return null;
        final JsonObject properties = new JsonObject();
        properties.addProperty("control_id", "hud_title_text");
        // A single instance at index 1, the same as the action bar.
        return List.of(new UiFactoryInstances.Instance(1, properties));
    }

    @Override
    public UiRetainedBindings retainedBindings() {
        return this.retained;
    }
}
