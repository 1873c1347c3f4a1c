/*
 * Gives the single ProtocolVersion for the Bedrock target, built from ProtocolConstants' protocol
 * number and version name; the private constructor keeps the class from being instantiated.
 */
package net.draberia.viabedrock.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/**
 * The Bedrock version a connection can target.
 */
public final class BedrockProtocolVersion {

    public static final ProtocolVersion BEDROCK_LATEST = new ProtocolVersion(ProtocolConstants.BEDROCK_PROTOCOL_VERSION, "Bedrock " + ProtocolConstants.BEDROCK_VERSION_NAME);

    private BedrockProtocolVersion() {
    }

}
