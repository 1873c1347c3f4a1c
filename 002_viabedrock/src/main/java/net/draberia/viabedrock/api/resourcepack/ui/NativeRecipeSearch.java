package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.function.Supplier;

/**
 * The recipe book search of the player inventory, on the UTF-8 bytes of the query and the item
 * texts. Letters A-Z match case-insensitively; leading and trailing spaces of the query are
 * ignored.
 */
public final class NativeRecipeSearch {

    private final byte[] query;
    private final Mode mode;

    public NativeRecipeSearch(final byte[] query, final Mode mode) {
        int start = 0;
        int end = query.length;
        while (start < end && query[start] == ' ') start++;
        while (end > start && query[end - 1] == ' ') end--;
        this.query = new byte[end - start];
        for (int index = start; index < end; index++) this.query[index - start] = lower(query[index]);
        this.mode = mode;
    }

    public boolean isEmpty() {
        return this.query.length == 0;
    }

    /**
     * The primary name is tried first; the secondary description is only read when the name does
     * not match.
     */
    public boolean matches(final Supplier<byte[]> primary, final Supplier<byte[]> secondary) {
        return this.isEmpty() || this.matches(primary.get()) || this.matches(secondary.get());
    }

    private boolean matches(final byte[] text) {
        if (text == null) return false;
        for (int start = 0; start + this.query.length <= text.length; start++) {
            // Word-prefix search only starts at the beginning or after a space.
            if (this.mode == Mode.PLAYER_WORD_PREFIX && start > 0 && text[start - 1] != ' ') continue;
            boolean equal = true;
            for (int index = 0; equal && index < this.query.length; index++) equal = lower(text[start + index]) == this.query[index];
            if (equal) return true;
        }
        return false;
    }

    private static byte lower(final byte value) {
        return value >= 'A' && value <= 'Z' ? (byte) (value + ('a' - 'A')) : value;
    }

    /**
     * A creative player finds the query anywhere in a text; a survival player at the start of a
     * word.
     */
    public enum Mode {
        PLAYER_SUBSTRING, PLAYER_WORD_PREFIX
    }
}
