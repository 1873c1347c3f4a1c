// Stand-in for the host mod's access interface that its mixin adds to the game's Connection.
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public interface IConnection {

    ProtocolVersion viaFabricPlus$getTargetVersion();

    UserConnection viaFabricPlus$getUserConnection();

}
