// Working replacement of the geometry library's attachable reader (org.cube.converter).
package org.cube.converter.parser.bedrock.data.impl;

import com.viaversion.viaversion.libs.gson.JsonParser;

import org.cube.converter.data.bedrock.BedrockAttachableData;

/**
 * Reads the description of a "minecraft:attachable" document.
 */
public final class BedrockAttachableParser {
    private BedrockAttachableParser() {
    }

    public static BedrockAttachableData parse(final String json) {
        return BedrockEntityParser.attachable(JsonParser.parseString(json).getAsJsonObject()
                .getAsJsonObject("minecraft:attachable").getAsJsonObject("description"));
    }
}
