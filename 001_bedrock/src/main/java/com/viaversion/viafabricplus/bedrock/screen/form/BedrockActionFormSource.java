/*
 * Collects the URL images of a native form so they can be fetched before the form is shown. The
 * constructor asks the loader for each non-empty `image.data` of type `url`. When a fetch
 * completes, its URL joins a concurrent set and a changed flag is raised. `resolve()` hands the
 * form and a membership test on that set to the resolver, and `scene()` parses the result.
 * `takeChanged()` reads and clears the flag, so a caller that polls it sees each batch of new
 * completions once.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

final class BedrockActionFormSource {
    private final ServerFormUi resolver;
    private final JsonObject form;
    /**
     * The completion callbacks may run on whatever thread finishes the future, so the set and the
     * flag are thread-safe types.
     */
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean changed = new AtomicBoolean();

    BedrockActionFormSource(ServerFormUi resolver, JsonObject form, Function<String, CompletableFuture<?>> loader) {
        this.resolver = resolver;
        this.form = form;
        // A form without an `elements` array has nothing to preload; `resolve()` still works and
        // sees an empty loaded set.
        if (!form.has("elements") || !form.get("elements").isJsonArray()) return;
        for (JsonElement element : form.getAsJsonArray("elements")) {
            String url = url(element);
            if (url == null) continue;
            loader.apply(url).thenRun(() -> {
                // `add` returns false for a URL already recorded, so two elements sharing an image
                // raise the flag only once.
                if (loaded.add(url)) changed.set(true);
            });
        }
    }

    JsonObject resolve() {
        return resolver.resolve(form, loaded::contains);
    }

    BedrockFormScene scene() {
        JsonObject resolved = resolve();
        // The resolver signals a form it cannot turn into a scene by returning null.
        if (resolved == null) throw new IllegalArgumentException("Unsupported native form");
        return BedrockFormScene.parse(resolved.toString());
    }

    boolean takeChanged() {
        return changed.getAndSet(false);
    }

    private static String url(JsonElement element) {
        if (!element.isJsonObject() || !element.getAsJsonObject().has("image") || !element.getAsJsonObject().get("image").isJsonObject()) return null;
        JsonObject image = element.getAsJsonObject().getAsJsonObject("image");
        if (!image.has("type") || !"url".equals(image.get("type").getAsString()) || !image.has("data") || !image.get("data").isJsonPrimitive()) return null;
        String url = image.get("data").getAsString();
        return url.isEmpty() ? null : url;
    }
}
