/*
 * Picks the attachable definition for an item by evaluating each candidate's Molang condition
 * against one animation frame. select loads the frame's queries, variables and context, plus
 * item-property queries, into one reused BedrockMolang. It then lets selectItem call matches for
 * each condition string. matches compiles and caches each condition and returns its boolean
 * result.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;

public final class BedrockAttachableSelection {
    private final BedrockMolang molang = new BedrockMolang();
    // Access-ordered cache of parsed conditions, evicting the least recently used entry.
    private final Map<String, BedrockMolang.Program> conditions = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, BedrockMolang.Program> eldest) {
            return size() > 256;
        }
    };

    public AttachableDefinitions.AttachableDefinition select(
        final AttachableDefinitions definitions,
        final String item,
        final Map<String, Object> properties,
        final BedrockActorAnimation.Frame frame
    ) throws IOException {
        // has_property and property look up the item properties by the string form of the first
        // argument. property falls back to 0 when the argument or the key is missing.
        molang.queries(BedrockQueryLayer.of(frame.queries(), Map.of(
            "has_property", (BedrockActorAnimation.Query) arguments ->
                !arguments.isEmpty() && properties.containsKey(arguments.getFirst().toString()),
            "property", (BedrockActorAnimation.Query) arguments ->
                arguments.isEmpty() ? Float.valueOf(0F) : properties.getOrDefault(arguments.getFirst().toString(), 0F)
        )));
        molang.variables(frame.variables());
        // All evaluator state must be set before selectItem, because matches reads it from the
        // shared instance.
        molang.context(frame.context());
        try {
            // An IOException from matches travels through the predicate as an UncheckedIOException
            // and is rethrown here as the original checked exception.
            return definitions.selectItem(item, this::matches);
        } catch (final UncheckedIOException invalid) {
            throw invalid.getCause();
        }
    }

    private boolean matches(final String expression) {
        try {
            BedrockMolang.Program program = conditions.get(expression);
            if (program == null) {
                program = BedrockMolang.Program.script(List.of(expression));
                conditions.put(expression, program);
            }
            return molang.value(program).getAsBoolean();
        } catch (final IOException invalid) {
            throw new UncheckedIOException(invalid);
        }
    }
}
