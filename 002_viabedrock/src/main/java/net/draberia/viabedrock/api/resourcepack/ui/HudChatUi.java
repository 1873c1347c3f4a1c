package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * The chat messages on the HUD, one chat_item_factory instance each (oldest first, the factory's
 * max_children_size keeps the newest), and the text being typed.
 */
public final class HudChatUi extends HudFactoryUi {

    private final List<UiFactoryInstances.Instance> messages;

    public HudChatUi(final String text, final List<UiFactoryInstances.Instance> messages) {
        super("chat_item_factory", "", Map.of("#chat_text_box_text", new JsonPrimitive(text)));
        this.messages = List.copyOf(messages);
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String name, final UiBindings.Scope scope) {
        return name.equals("chat_item_factory") ? this.messages : null;
    }
}
