package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Bedrock item stack: the runtime item id, its auxiliary data and count, the user data (tag,
 * adventure-mode block lists), the block it places and the stack's network id.
 */
public final class BedrockItem {

    private int identifier;
    private short data;
    private byte amount;
    private CompoundTag tag;
    private String[] canPlace = new String[0];
    private String[] canBreak = new String[0];
    private boolean wasPickedUp;
    private int blockRuntimeId;
    private Integer netId;

    public BedrockItem(final int identifier) {
        this(identifier, (short) 0, (byte) 1);
    }

    public BedrockItem(final int identifier, final short data, final byte amount) {
        this.identifier = identifier;
        this.data = data;
        this.amount = amount;
    }

    public BedrockItem(final NativeItemDefinitions.Definition<?> definition, final short data, final byte amount) {
        this(definition.id(), data, amount);
    }

    public static BedrockItem empty() {
        return new BedrockItem(0, (short) 0, (byte) 0);
    }

    public static BedrockItem[] emptyArray(final int size) {
        final BedrockItem[] items = new BedrockItem[size];
        for (int i = 0; i < size; i++) {
            items[i] = empty();
        }
        return items;
    }

    /**
     * Id 0 is air; a stack with no items left is empty as well.
     */
    public boolean isEmpty() {
        return this.identifier == 0 || this.amount() <= 0;
    }

    public int identifier() {
        return this.identifier;
    }

    public short data() {
        return this.data;
    }

    /**
     * The count is one unsigned byte on the wire.
     */
    public int amount() {
        return Byte.toUnsignedInt(this.amount);
    }

    public void setAmount(final int amount) {
        this.amount = (byte) amount;
    }

    public CompoundTag tag() {
        return this.tag;
    }

    public void setTag(final CompoundTag tag) {
        this.tag = tag;
    }

    public String[] canPlace() {
        return this.canPlace;
    }

    public String[] canBreak() {
        return this.canBreak;
    }

    public void setCanPlace(final String[] canPlace) {
        this.canPlace = canPlace;
    }

    public void setCanBreak(final String[] canBreak) {
        this.canBreak = canBreak;
    }

    public void setWasPickedUp(final boolean wasPickedUp) {
        this.wasPickedUp = wasPickedUp;
    }

    public int blockRuntimeId() {
        return this.blockRuntimeId;
    }

    /**
     * Whether the stack places a block: runtime id 0 stands for none.
     */
    public boolean hasBlockState() {
        return this.blockRuntimeId != 0;
    }

    public void setBlockRuntimeId(final int blockRuntimeId) {
        this.blockRuntimeId = blockRuntimeId;
    }

    public Integer netId() {
        return this.netId;
    }

    public void setNetId(final Integer netId) {
        this.netId = netId;
    }

    /**
     * Whether the two stacks hold different items: id, data, block and user data are compared, the
     * count and network id are not.
     */
    public boolean isDifferent(final BedrockItem other) {
        return this.identifier != other.identifier
            || this.data != other.data
            || this.blockRuntimeId != other.blockRuntimeId
            || !Objects.equals(this.tag, other.tag)
            || !Arrays.equals(this.canPlace, other.canPlace)
            || !Arrays.equals(this.canBreak, other.canBreak);
    }

    /**
     * Equal stacks hold the same item in the same count under the same network id.
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof final BedrockItem other && !this.isDifferent(other) && this.amount == other.amount
            && this.wasPickedUp == other.wasPickedUp && Objects.equals(this.netId, other.netId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.identifier, this.data, this.amount, this.blockRuntimeId, this.tag, this.netId);
    }

    public BedrockItem copy() {
        final BedrockItem copy = new BedrockItem(this.identifier, this.data, this.amount);
        copy.tag = this.tag == null ? null : this.tag.copy();
        copy.canPlace = this.canPlace.clone();
        copy.canBreak = this.canBreak.clone();
        copy.wasPickedUp = this.wasPickedUp;
        copy.blockRuntimeId = this.blockRuntimeId;
        copy.netId = this.netId;
        return copy;
    }

}
