package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.function.IntFunction;

/** The in-screen help: closed, or open on one topic whose scene comes from the UI program. */
final class NativeInventoryHelp {
    private final IntFunction<JsonObject> scenes;
    private boolean active;
    private int topic;
    private long revision;

    NativeInventoryHelp(IntFunction<JsonObject> scenes) {
        this.scenes = scenes;
    }

    boolean active() {
        return active;
    }

    void open(int topic) {
        active = true;
        this.topic = topic;
        revision++;
    }

    /** False when help was not open, so the caller closes its own screen instead. */
    boolean close() {
        if (!active) return false;
        active = false;
        revision++;
        return true;
    }

    void select(int topic) {
        if (!active || this.topic == topic) return;
        this.topic = topic;
        revision++;
    }

    long revision() {
        return revision;
    }

    JsonObject resolve() {
        final JsonObject scene = scenes.apply(topic);
        if (scene == null) throw new IllegalStateException("Native help is unavailable");
        return scene;
    }
}
