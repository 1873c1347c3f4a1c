// Stand-in for the host mod's common setting type: a named value that writes itself to and reads itself from its group's JSON object.
package com.viaversion.viafabricplus.api.settings.base;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

public interface Setting {

    Component name();

    void write(JsonObject object);

    void read(JsonObject object);

}
