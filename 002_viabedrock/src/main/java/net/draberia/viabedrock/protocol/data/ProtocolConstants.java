package net.draberia.viabedrock.protocol.data;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/**
 * The Bedrock and Java versions the translation is made for.
 */
public final class ProtocolConstants {

    public static final int BEDROCK_PROTOCOL_VERSION = 2225;
    public static final String BEDROCK_VERSION_NAME = "26.30";

    public static final ProtocolVersion JAVA_VERSION = ProtocolVersion.v26_3;

    private ProtocolConstants() {
    }

}
