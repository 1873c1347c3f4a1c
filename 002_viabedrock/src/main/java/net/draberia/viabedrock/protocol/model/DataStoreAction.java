/*
 * A sealed set of data-store actions, each naming its store: a path update, a property change, or
 * removal of the store.
 */
package net.draberia.viabedrock.protocol.model;

public sealed interface DataStoreAction permits DataStoreAction.Update, DataStoreAction.Change, DataStoreAction.Removal {
    String dataStore();

    record Update(String dataStore, String property, String path, Object value, long propertyUpdateCount, long pathUpdateCount) implements DataStoreAction {
        public Update {
            // Only Double, Boolean or String values pass; null and every other type throw.
            if (!(value instanceof Double) && !(value instanceof Boolean) && !(value instanceof String)) {
                throw new IllegalArgumentException("Data store path values are doubles, booleans or strings");
            }
        }
    }

    record Change(String dataStore, String property, long updateCount, Object value) implements DataStoreAction {
    }

    record Removal(String dataStore) implements DataStoreAction {
    }
}
