// Stand-in for the loader API's event: listeners kept in registration order, all called through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /**
     * The factory builds the invoker once over the live listener list, so listeners registered
     * later are called too.
     */
    public Event(final Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(this.listeners);
    }

    public void register(final T listener) {
        this.listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public T invoker() {
        return this.invoker;
    }

    public int listenerCount() {
        return this.listeners.size();
    }
}
