package net.draberia.viabedrock.protocol.data.enums.java;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The flags of a Java player position packet that make a value relative. A set of them goes on
 * the wire as a mask with bit ordinal() set for each flag.
 */
public enum Relative {

    X,
    Y,
    Z,
    Y_ROT,
    X_ROT,
    DELTA_X,
    DELTA_Y,
    DELTA_Z,
    ROTATE_DELTA;

    /**
     * All values absolute.
     */
    public static final Set<Relative> NONE = Collections.unmodifiableSet(EnumSet.noneOf(Relative.class));

}
