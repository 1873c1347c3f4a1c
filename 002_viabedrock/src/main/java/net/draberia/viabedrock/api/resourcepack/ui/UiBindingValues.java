package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values a control resolves against: a private copy of what its parent passed down, so the
 * control's own declarations never reach its siblings.
 */
final class UiBindingValues extends HashMap<String, JsonElement> {

    UiBindingValues(final Map<String, JsonElement> inherited) {
        super(inherited);
    }

    /**
     * A read-only copy that later changes to these values do not reach.
     */
    Map<String, JsonElement> snapshot() {
        return Collections.unmodifiableMap(new HashMap<>(this));
    }
}
