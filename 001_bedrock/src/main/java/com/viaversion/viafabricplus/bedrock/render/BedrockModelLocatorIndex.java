package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The locators of every geometry in a set of model files, read on the first lookup. Documents
 * come bottom pack first, so a later file's geometry replaces an earlier one of the same name;
 * a file that fails to read is reported and skipped.
 */
final class BedrockModelLocatorIndex {
    private final Supplier<List<Document>> documents;
    private final BiConsumer<String, Exception> failure;
    private Map<String, Map<String, BedrockModelLocators.Locator>> index;

    BedrockModelLocatorIndex(final Supplier<List<Document>> documents, final BiConsumer<String, Exception> failure) {
        this.documents = documents;
        this.failure = failure;
    }

    /** Null when the geometry or its locator is unknown. */
    synchronized BedrockModelLocators.Locator get(final String geometry, final String locator) {
        if (this.index == null) this.index = read();
        final Map<String, BedrockModelLocators.Locator> locators = this.index.get(geometry);
        return locators == null ? null : locators.get(locator);
    }

    private Map<String, Map<String, BedrockModelLocators.Locator>> read() {
        final Map<String, Map<String, BedrockModelLocators.Locator>> result = new HashMap<>();
        for (final Document document : this.documents.get()) {
            try {
                final JsonObject json = document.json().get();
                if (json == null) continue;
                if (json.has("minecraft:geometry")) {
                    for (final JsonElement model : json.getAsJsonArray("minecraft:geometry")) {
                        final String identifier = model.getAsJsonObject().getAsJsonObject("description").get("identifier").getAsString();
                        result.put(identifier, BedrockModelLocators.read(json, identifier));
                    }
                } else {
                    for (final String key : json.keySet()) {
                        if (key.startsWith("geometry.")) result.put(key.split(":", 2)[0], BedrockModelLocators.read(json, key));
                    }
                }
            } catch (final RuntimeException invalid) {
                this.failure.accept(document.file(), invalid);
            }
        }
        return result;
    }

    record Document(String file, Supplier<JsonObject> json) {
    }
}
