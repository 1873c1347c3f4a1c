/*
 * Keeps per-connection copies of data-driven UI data stores and tracks the one open data-driven
 * screen. Each store maps property names to a value tree of maps and lists, reached by dotted
 * paths that parsePath splits into string keys and integer indices. apply mirrors incoming
 * removals, whole-property changes and path updates, while set writes locally and builds the
 * matching Update with a bumped per-path counter. Writes only go into existing structure: a
 * missing intermediate node or an out-of-range list index makes a write fail rather than create
 * anything.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.protocol.model.DataStoreAction;

public final class DataDrivenUiStorage implements StorableObject {

    /**
     * Maps store name to property name to tracked value; for an absent store or property, get
     * returns null, set returns null and updates are dropped.
     */
    private final Map<String, Map<String, Property>> stores = new HashMap<>();
    /**
     * At most one screen at a time; open replaces it and close clears it.
     */
    private Screen screen;
    /**
     * Counter behind screen sequence numbers; close does not reset it.
     */
    private long sequence;

    public void apply(final DataStoreAction action) {
        switch (action) {
            case final DataStoreAction.Removal removal -> stores.remove(removal.dataStore());
            // A change replaces the whole Property, so the counts recorded for its paths start
            // over.
            case final DataStoreAction.Change change -> {
                final Property property = new Property();
                property.value = change.value();
                property.updateCount = change.updateCount();
                stores.computeIfAbsent(change.dataStore(), key -> new HashMap<>()).put(change.property(), property);
            }
            // The server's path count is adopted only when the write actually lands.
            case final DataStoreAction.Update update -> {
                final Property property = property(update.dataStore(), update.property());
                if (property != null && write(property, update.path(), update.value())) {
                    property.pathCounts.put(update.path(), update.pathUpdateCount());
                }
            }
        }
    }

    public Object get(final String dataStore, final String property, final String path) {
        final Property value = property(dataStore, property);
        if (value == null) return null;
        Object current = value.value;
        // Walks one segment at a time; a missing key, an out-of-range index or a non-container on
        // the way gives null. A null or empty path returns the whole value.
        for (final Object segment : parsePath(path)) {
            current = child(current, segment);
            if (current == null) return null;
        }
        return current;
    }

    /**
     * Writes a value into a tracked property at {@code path} like {@code "race"} or {@code "mobs.3.health"}
     * and advances the path's update count
     */
    public DataStoreAction.Update set(final String dataStore, final String property, final String path, final Object value) {
        final Property tracked = property(dataStore, property);
        if (tracked == null || !write(tracked, path, value)) return null;
        // Counts wrap within the unsigned 32-bit range: 0xFFFFFFFF plus one gives 0, and a path
        // never written before gets 1. The update also carries the updateCount of the last Change.
        final long count = (tracked.pathCounts.getOrDefault(path, 0L) + 1L) & 0xFFFFFFFFL;
        tracked.pathCounts.put(path, count);
        return new DataStoreAction.Update(dataStore, property, path, value, tracked.updateCount, count);
    }

    /** Records an opened data-driven screen under a fresh sequence number */
    public Screen open(final String screenId, final long formId, final Long dataInstanceId) {
        // Masked to a non-negative int, so after 0x7FFFFFFF the next sequence is 0 again. The
        // response identifier embeds it, e.g. sequence 5 gives viabedrock:ddui/5. A screen already
        // open is replaced without being returned.
        final int sequence = (int) (++this.sequence & 0x7FFFFFFFL);
        return this.screen = new Screen(screenId, formId, dataInstanceId, sequence, "viabedrock:ddui/" + sequence);
    }

    /** The currently open data-driven screen, or null when none is open */
    public Screen screen() {
        return this.screen;
    }

    /**
     * Returns the screen that was open, or null, and leaves none open.
     */
    public Screen close() {
        final Screen closed = this.screen;
        this.screen = null;
        return closed;
    }

    private Property property(final String dataStore, final String property) {
        final Map<String, Property> store = this.stores.get(dataStore);
        return store == null ? null : store.get(property);
    }

    private boolean write(final Property property, final String path, final Object value) {
        final List<Object> segments = parsePath(path);
        // An empty path replaces the whole property value.
        if (segments.isEmpty()) {
            property.value = value;
            return true;
        }
        Object parent = property.value;
        // Descends to the parent of the leaf and stops early once a step yields null.
        for (int i = 0; i < segments.size() - 1 && parent != null; i++) {
            parent = child(parent, segments.get(i));
        }
        final Object leaf = segments.getLast();
        // Map keys are always strings, so an integer leaf such as 3 is stored under "3".
        if (parent instanceof final Map<?, ?> map) {
            ((Map<Object, Object>) map).put(leaf.toString(), value);
            return true;
        }
        // Lists are only overwritten in place; an index equal to the size does not append.
        if (parent instanceof final List<?> list && leaf instanceof final Integer index && index >= 0 && index < list.size()) {
            ((List<Object>) list).set(index, value);
            return true;
        }
        return false;
    }

    private static Object child(final Object parent, final Object segment) {
        // Map lookup uses the segment's string form, matching how write stores keys.
        if (parent instanceof final Map<?, ?> map) return map.get(segment.toString());
        if (parent instanceof final List<?> list && segment instanceof final Integer index && index >= 0 && index < list.size()) {
            return list.get(index);
        }
        return null;
    }

    // Splits a path into its segments: '.' separates, bracketed indices become their own segments,
    // and digit runs index into lists
    static List<Object> parsePath(final String path) {
        final List<Object> segments = new ArrayList<>();
        if (path == null || path.isEmpty()) return segments;
        // The -1 limit keeps empty parts, which the empty-head check then skips, so "a..b" gives
        // [a, b].
        for (final String part : path.split("\\.", -1)) {
            int open = part.indexOf('[');
            final String head = open < 0 ? part : part.substring(0, open);
            if (!head.isEmpty()) {
                // Staying under 10 characters keeps Integer.parseInt from overflowing, as 9 digits
                // are at most 999999999; longer digit runs stay strings.
                segments.add(head.chars().allMatch(Character::isDigit) && head.length() < 10
                        ? Integer.parseInt(head) : head);
            }
            // Each bracket pair adds its contents, as an integer when it parses, e.g.
            // "items[2][x]" gives [items, 2, x]. parseInt accepts a sign, so "[-1]" gives -1,
            // which no list lookup accepts. An unclosed bracket ends the part.
            while (open >= 0) {
                final int close = part.indexOf(']', open);
                if (close < 0) break;
                try {
                    segments.add(Integer.parseInt(part.substring(open + 1, close)));
                } catch (final NumberFormatException e) {
                    segments.add(part.substring(open + 1, close));
                }
                open = part.indexOf('[', close);
            }
        }
        return segments;
    }

    /**
     * Holds one opened screen's identity plus mutable state: the form presented, whether the
     * native frontend handles it, and the last acknowledged edit.
     */
    public static final class Screen {

        private final String screenId;
        private final long formId;
        private final Long dataInstanceId;
        private final int sequence;
        private final String responseIdentifier;
        private DataDrivenScreenUi.Form presented;
        private boolean nativeFrontend;
        /**
         * Starts at 0, so the first accepted edit must be positive.
         */
        private long acknowledged;

        private Screen(final String screenId, final long formId, final Long dataInstanceId, final int sequence, final String responseIdentifier) {
            this.screenId = screenId;
            this.formId = formId;
            this.dataInstanceId = dataInstanceId;
            this.sequence = sequence;
            this.responseIdentifier = responseIdentifier;
        }

        public int sequence() {
            return this.sequence;
        }

        public boolean nativeFrontend() {
            return this.nativeFrontend;
        }

        public void nativeFrontend(final boolean nativeFrontend) {
            this.nativeFrontend = nativeFrontend;
        }

        public long acknowledged() {
            return this.acknowledged;
        }

        /** Records an acknowledged edit, returning false if it is not newer than the last one */
        public boolean acknowledge(final long edit) {
            if (edit <= this.acknowledged) return false;
            this.acknowledged = edit;
            return true;
        }

        public String screenId() {
            return this.screenId;
        }

        public long formId() {
            return this.formId;
        }

        public Long dataInstanceId() {
            return this.dataInstanceId;
        }

        public String responseIdentifier() {
            return this.responseIdentifier;
        }

        public DataDrivenScreenUi.Form presented() {
            return this.presented;
        }

        public void present(final DataDrivenScreenUi.Form presented) {
            this.presented = presented;
        }

    }

    /**
     * pathCounts is keyed by the exact path string, so "a.b" and "a[b]" count separately even
     * though both parse to [a, b].
     */
    private static final class Property {

        private Object value;
        private long updateCount;
        private final Map<String, Long> pathCounts = new HashMap<>();

    }

}
