// Stand-in for the host mod's on/off setting.
package com.viaversion.viafabricplus.api.settings.base;

public interface BooleanSetting extends Setting {

    boolean isActive();

    void setActive(boolean active);

    boolean defaultValue();

}
