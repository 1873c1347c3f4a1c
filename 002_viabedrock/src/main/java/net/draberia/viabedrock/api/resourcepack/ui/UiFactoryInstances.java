package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonObject;

/**
 * Controls a controller creates through a UI factory, each with its own identity and properties.
 */
public final class UiFactoryInstances {

    private UiFactoryInstances() {
    }

    /**
     * One created control. Properties starting with '$' become variables of the control, all of
     * them become its bound values; control_id picks the control from the factory's control_ids.
     */
    public record Instance(long id, JsonObject properties) {

        public Instance {
            properties = properties == null ? new JsonObject() : properties.deepCopy();
        }

        /**
         * The node name the instance asks for, from its "name" property, or "" to keep the
         * template's name.
         */
        public String name() {
            return JsonUiProgram.string(this.properties, "name");
        }
    }
}
