package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The animation commands one actor received, per controller and state. Each command gets the next
 * number: a state keeps the number of its first command and takes the latest as its selection,
 * so the most recently commanded state of a controller has the highest selection.
 */
public final class NativeAnimationControllers {
    private final Map<String, Map<String, State>> controllers = new LinkedHashMap<>();
    private long commands;
    private long revision;
    private Snapshot snapshot;

    public void apply(final NativeAnimationMessage message) {
        final long command = ++this.commands;
        final Map<String, State> states = this.controllers.computeIfAbsent(message.controller(), ignored -> new LinkedHashMap<>());
        final State previous = states.get(message.animation());
        final List<String> nextStates = new ArrayList<>(previous == null ? List.of() : previous.nextStates());
        if (!nextStates.contains(message.nextState())) nextStates.add(message.nextState());
        final List<Transition> transitions = new ArrayList<>(previous == null ? List.of() : previous.transitions());
        final Transition transition = new Transition(message.nextState(), message.stopExpression());
        if (!transitions.contains(transition)) transitions.add(transition);
        states.put(message.animation(), new State(previous == null ? command : previous.firstCommand(), nextStates, command, transitions, message.blendOutTime()));
        this.revision++;
        this.snapshot = null;
    }

    /**
     * An unchanged controller set returns the same snapshot; its revision changes with every
     * command.
     */
    public Snapshot snapshot() {
        if (this.snapshot == null) {
            final Map<String, Map<String, State>> copy = new LinkedHashMap<>();
            this.controllers.forEach((name, states) -> copy.put(name, Map.copyOf(states)));
            this.snapshot = new Snapshot(this.revision, copy);
        }
        return this.snapshot;
    }

    public record Snapshot(long revision, Map<String, Map<String, State>> controllers) {
    }

    public record State(long firstCommand, List<String> nextStates, long selection, List<Transition> transitions, float blendOutTime) {

        public State {
            nextStates = List.copyOf(nextStates);
            transitions = List.copyOf(transitions);
        }
    }

    public record Transition(String target, String expression) {
    }
}
