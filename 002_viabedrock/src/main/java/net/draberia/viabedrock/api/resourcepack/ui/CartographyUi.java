package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bindings of the cartography table from its one data value, the operation its inputs select: 0
 * none, 1 rename, 2 create, 3 locator, 4 extend, 5 clone, 6 lock.
 */
final class CartographyUi {

    private static final List<String> MODES = List.of("rename", "create", "locator", "extend", "clone", "lock");

    private CartographyUi() {
    }

    /**
     * #cartography_mode and one #is_<operation>_mode flag per operation.
     */
    static Map<String, JsonElement> bindings(final List<Integer> data) {
        final int mode = data.get(0);
        if (mode < 0 || mode > MODES.size()) throw new IllegalArgumentException("Invalid cartography mode");
        final Map<String, JsonElement> bindings = new HashMap<>();
        bindings.put("#cartography_mode", new JsonPrimitive(mode));
        for (int index = 0; index < MODES.size(); index++) {
            bindings.put("#is_" + MODES.get(index) + "_mode", new JsonPrimitive(mode == index + 1));
        }
        return bindings;
    }
}
