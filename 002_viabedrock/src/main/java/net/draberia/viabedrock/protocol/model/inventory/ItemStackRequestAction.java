package net.draberia.viabedrock.protocol.model.inventory;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * One step of an item stack request, written after its action type id.
 */
public sealed interface ItemStackRequestAction {

    int type();

    void write(ByteBuf buffer);

    /**
     * Moves items from a slot to the cursor or another slot.
     */
    record TakeAction(int amount, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 0;
        }

        @Override
        public void write(final ByteBuf buffer) {
            buffer.writeByte(this.amount);
            this.source.write(buffer);
            this.destination.write(buffer);
        }
    }

    /**
     * Moves items from the cursor or a slot into a slot.
     */
    record PlaceAction(int amount, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 1;
        }

        @Override
        public void write(final ByteBuf buffer) {
            buffer.writeByte(this.amount);
            this.source.write(buffer);
            this.destination.write(buffer);
        }
    }

    /**
     * Exchanges the stacks of two slots.
     */
    record SwapAction(ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 2;
        }

        @Override
        public void write(final ByteBuf buffer) {
            this.source.write(buffer);
            this.destination.write(buffer);
        }
    }

    record DropAction(int amount, ItemStackRequestSlotInfo source, boolean randomly) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 3;
        }

        @Override
        public void write(final ByteBuf buffer) {
            buffer.writeByte(this.amount);
            this.source.write(buffer);
            buffer.writeBoolean(this.randomly);
        }
    }

    /**
     * Uses up crafting inputs.
     */
    record ConsumeAction(int amount, ItemStackRequestSlotInfo source) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 5;
        }

        @Override
        public void write(final ByteBuf buffer) {
            buffer.writeByte(this.amount);
            this.source.write(buffer);
        }
    }

    record CraftRecipeAction(int recipeNetworkId, int timesCrafted) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 12;
        }

        @Override
        public void write(final ByteBuf buffer) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, this.recipeNetworkId);
            buffer.writeByte(this.timesCrafted);
        }
    }

    /**
     * Creates the stack of a creative catalogue entry, by its network id, in the created output.
     */
    record CraftCreativeAction(int creativeItemNetworkId, int repetitions) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 14;
        }

        @Override
        public void write(final ByteBuf buffer) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, this.creativeItemNetworkId);
            buffer.writeByte(this.repetitions);
        }
    }

    /**
     * Crafts a recipe that takes a text from the request's filter strings, by index.
     */
    record CraftRecipeOptionalAction(int recipeNetworkId, int filterStringIndex) implements ItemStackRequestAction {
        @Override
        public int type() {
            return 15;
        }

        @Override
        public void write(final ByteBuf buffer) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, this.recipeNetworkId);
            buffer.writeIntLE(this.filterStringIndex);
        }
    }

}
