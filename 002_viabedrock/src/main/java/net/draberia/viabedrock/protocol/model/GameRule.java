package net.draberia.viabedrock.protocol.model;

/**
 * A Bedrock game rule as sent by the server. The value is a Boolean, an Integer or a Float.
 */
public record GameRule(String name, Object value, boolean editable) {
}
