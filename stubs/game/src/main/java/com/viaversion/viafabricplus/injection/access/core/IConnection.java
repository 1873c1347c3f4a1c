// Stand-in for the host mod's access interface that its mixin adds to the game's Connection.
package com.viaversion.viafabricplus.injection.access.core;

public interface IConnection {
}
