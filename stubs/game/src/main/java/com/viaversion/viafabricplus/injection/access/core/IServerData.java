// Stand-in for the host mod's access interface that its mixin adds to the game's ServerData.
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public interface IServerData {

    ProtocolVersion viaFabricPlus$forcedVersion();

    void viaFabricPlus$forceVersion(ProtocolVersion version);

    boolean viaFabricPlus$passedDirectConnectScreen();

}
