package net.draberia.viabedrock.protocol.model.recipe;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Collection;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * A recipe ingredient: which stacks it accepts and how many of them it takes.
 */
public sealed interface ItemDescriptor {

    /**
     * The auxiliary value that accepts any data.
     */
    int ANY_AUXILIARY = Short.MAX_VALUE;

    int amount();

    boolean matchesItem(UserConnection user, BedrockItem item);

    /**
     * The tags of the stack's item, or null for an empty stack or an unknown item.
     */
    private static Collection<String> tags(final UserConnection user, final BedrockItem item) {
        final ItemRegistry registry = user.get(ItemRewriter.class).getItemRegistry();
        final NativeItemDefinitions.Definition<?> definition = registry.definition(item);
        return definition == null ? null : registry.tags(definition);
    }

    /**
     * A blank position: only an empty stack fits.
     */
    record InvalidDescriptor(int amount) implements ItemDescriptor {
        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            return item.isEmpty();
        }
    }

    /**
     * One item by name; an auxiliary value of -1 or ANY_AUXILIARY accepts any data.
     */
    record ItemNameDescriptor(String fullName, int auxValue, int amount) implements ItemDescriptor {
        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            final NativeItemDefinitions.Definition<?> definition = user.get(ItemRewriter.class).getItemRegistry().definition(item);
            return definition != null && definition.identifier().equals(this.fullName)
                && (this.auxValue == -1 || this.auxValue == ANY_AUXILIARY || this.auxValue == item.data());
        }
    }

    /**
     * Every item carrying the tag.
     */
    record ItemTagDescriptor(String itemTag, int amount) implements ItemDescriptor {
        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            final Collection<String> tags = tags(user, item);
            return tags != null && tags.contains(this.itemTag);
        }
    }

    /**
     * Every item whose tags satisfy the Molang query; a query that does not compile accepts
     * nothing.
     */
    record MolangDescriptor(String tagExpression, int amount) implements ItemDescriptor {
        @Override
        public boolean matchesItem(final UserConnection user, final BedrockItem item) {
            final Collection<String> tags = tags(user, item);
            return tags != null && RecipeMolangExpression.compile(this.tagExpression).map(query -> query.matches(tags)).orElse(false);
        }
    }

}
