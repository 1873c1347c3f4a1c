/*
 * Describes one HUD scene update as a context number, a Kind, a JSON inputs string, a restart flag
 * and a tick count, and turns it into a NativeHudMessage by resolving the inputs against a
 * JsonUiProgram. The static builders write the JSON shapes that resolve reads back for the
 * matching Kind, so a field renamed on one side must be renamed on the other. An empty inputs
 * string, as made by clear, resolves to an empty message without touching the program. TYPE sends
 * the record as a fixed header followed by a length-checked UTF-8 body.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.HudActionbarUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudChatUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudMatchmakingPopupUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudRecipeToastUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudTitleUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudToastUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.ScoreboardUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiFactoryInstances;
import net.draberia.viabedrock.api.resourcepack.ui.UiRetainedBindings;

public record NativeHudInputs(int context, Kind kind, String inputs, boolean restart, int ticks) {
    public static final String CHANNEL = "viabedrock:native_hud_inputs_v1";
    /**
     * Bounds the inputs both as chars in the constructor and as encoded UTF-8 bytes on the wire.
     */
    public static final int MAX_BYTES = 1024 * 1024;
    private static final int FORMAT = 1;

    /**
     * TYPE sends the ordinal as one byte, so reordering or inserting constants changes the wire
     * format.
     */
    public enum Kind { ROOT, SCOREBOARD, CHAT, TITLE, ACTIONBAR, TOAST, MATCHMAKING }

    public NativeHudInputs {
        // Context must be at least 1 and ticks must be from -1 to 216000; the length test counts
        // chars, while write separately checks the UTF-8 byte count.
        if (context < 1 || kind == null || inputs == null || inputs.length() > MAX_BYTES || ticks < -1 || ticks > 216000) {
            throw new IllegalArgumentException("Invalid native HUD inputs");
        }
    }

    public static NativeHudInputs clear(final int context, final Kind kind) {
        // Empty inputs are the clear marker: resolve returns an empty message with restart false
        // and 0 ticks without parsing anything.
        return new NativeHudInputs(context, kind, "", false, 0);
    }

    public static JsonObject title(final String title, final String subtitle, final int in, final int stay,
                                   final int out) {
        // Passes null retained bindings, so the object has no retained field and resolve passes
        // null in turn.
        return title(title, subtitle, in, stay, out, null);
    }

    public static JsonObject title(final String title, final String subtitle, final int in, final int stay,
                                   final int out, final UiRetainedBindings retained) {
        final JsonObject object = new JsonObject();
        if (retained != null) object.add("retained", retained.toJson());
        object.addProperty("title", title);
        object.addProperty("subtitle", subtitle);
        object.addProperty("fade_in", in);
        object.addProperty("stay", stay);
        object.addProperty("fade_out", out);
        return object;
    }

    public static JsonObject toast(final String title, final String content, final HudToastUi.Phase phase) {
        final JsonObject object = new JsonObject();
        object.addProperty("title", title);
        object.addProperty("content", content);
        // Stored as the enum name, which resolve turns back with Phase.valueOf; an unknown name
        // there throws IllegalArgumentException.
        object.addProperty("phase", phase.name());
        return object;
    }

    /**
     * Belongs to the TOAST kind: the presence of item is what makes resolve build a recipe toast
     * instead of a plain one, and the text goes under longest_text.
     */
    public static JsonObject recipeToast(final String title, final String text, final String item, final HudToastUi.Phase phase) {
        final JsonObject object = new JsonObject();
        object.addProperty("title", title);
        object.addProperty("longest_text", text);
        object.addProperty("item", item);
        object.addProperty("phase", phase.name());
        return object;
    }

    public static JsonObject matchmaking(final String title, final String timer, final HudToastUi.Phase phase) {
        final JsonObject object = new JsonObject();
        object.addProperty("title", title);
        object.addProperty("timer", timer);
        object.addProperty("phase", phase.name());
        return object;
    }

    public static JsonObject actionbar(final String text) {
        final JsonObject object = new JsonObject();
        object.addProperty("text", text);
        return object;
    }

    public static JsonObject chat(final String text, final List<UiFactoryInstances.Instance> messages) {
        final JsonObject object = new JsonObject();
        object.addProperty("text", text);
        final JsonArray entries = new JsonArray();
        for (final UiFactoryInstances.Instance message : messages) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("id", message.id());
            // resolve's CHAT case reads each entry back by id and properties and accepts at most
            // 64 of them.
            entry.add("properties", message.properties());
            entries.add(entry);
        }
        object.add("instances", entries);
        return object;
    }

    /**
     * Also used for root's sidebar, so rows can parse both a top-level scoreboard and the nested
     * sidebar object; resolve accepts at most 1024 rows.
     */
    public static JsonObject scoreboard(final String title, final List<ScoreboardUi.Row> rows) {
        final JsonObject object = new JsonObject();
        object.addProperty("title", title);
        final JsonArray entries = new JsonArray();
        for (final ScoreboardUi.Row row : rows) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("name", row.name());
            entry.addProperty("score", row.score());
            entries.add(entry);
        }
        object.add("rows", entries);
        return object;
    }

    public static JsonObject root(final List<String> names, final List<Float> progress, final String title,
                                  final String subtitle, final UiRetainedBindings retained) {
        return root(names, progress, title, subtitle, retained, null);
    }

    /**
     * Boss names and progress go into two parallel arrays, each limited to 256 entries by resolve;
     * retained and sidebar are added only when non-null.
     */
    public static JsonObject root(final List<String> names, final List<Float> progress, final String title,
                                  final String subtitle, final UiRetainedBindings retained,
                                  final HudRootUi.Sidebar sidebar) {
        final JsonObject object = new JsonObject();
        final JsonArray nameEntries = new JsonArray();
        names.forEach(nameEntries::add);
        object.add("boss_names", nameEntries);
        final JsonArray progressEntries = new JsonArray();
        progress.forEach(progressEntries::add);
        object.add("boss_progress", progressEntries);
        object.addProperty("title", title);
        object.addProperty("subtitle", subtitle);
        if (retained != null) object.add("retained", retained.toJson());
        if (sidebar != null) object.add("sidebar", scoreboard(sidebar.title(), sidebar.rows()));
        return object;
    }

    public NativeHudMessage resolve(final JsonUiProgram program) {
        if (inputs.isEmpty()) return new NativeHudMessage("", false, 0);
        // Gson throws if the text is not a JSON object; field errors from the helpers below
        // surface as IllegalArgumentException.
        final JsonObject object = JsonParser.parseString(inputs).getAsJsonObject();
        final JsonObject scene = switch (kind) {
            case ROOT -> {
                final List<String> names = new ArrayList<>();
                array(object, "boss_names", 256).forEach(element -> names.add(element.getAsString()));
                final List<Float> progress = new ArrayList<>();
                array(object, "boss_progress", 256).forEach(element -> progress.add(element.getAsFloat()));
                final UiRetainedBindings retained = object.has("retained")
                    ? UiRetainedBindings.fromJson(object.getAsJsonObject("retained")) : null;
                // A sidebar that is present but not an object is ignored instead of rejected.
                final HudRootUi.Sidebar sidebar = object.has("sidebar") && object.get("sidebar").isJsonObject()
                    ? new HudRootUi.Sidebar(string(object.getAsJsonObject("sidebar"), "title"),
                    rows(object.getAsJsonObject("sidebar"))) : null;
                yield new HudRootUi(names, progress, string(object, "title"),
                    string(object, "subtitle"), retained, sidebar).resolve(program);
            }
            case SCOREBOARD -> new ScoreboardUi(string(object, "title"), rows(object)).resolve(program);
            case CHAT -> {
                final List<UiFactoryInstances.Instance> messages = new ArrayList<>();
                for (final JsonElement element : array(object, "instances", 64)) {
                    messages.add(new UiFactoryInstances.Instance(
                        element.getAsJsonObject().get("id").getAsLong(),
                        element.getAsJsonObject().getAsJsonObject("properties")));
                }
                yield new HudChatUi(string(object, "text"), messages).resolve(program);
            }
            // The fade values are read directly with get rather than through a helper, so a
            // missing one fails on the null element instead of with the helpers' message.
            case TITLE -> new HudTitleUi(string(object, "title"), string(object, "subtitle"),
                object.get("fade_in").getAsInt(), object.get("stay").getAsInt(),
                object.get("fade_out").getAsInt(),
                object.has("retained") ? UiRetainedBindings.fromJson(object.getAsJsonObject("retained")) : null).resolve(program);
            case ACTIONBAR -> new HudActionbarUi(string(object, "text")).resolve(program);
            // Picks the recipe toast whenever item is present, even if its value is not a string,
            // in which case string rejects it.
            case TOAST -> object.has("item")
                ? new HudRecipeToastUi(string(object, "title"), string(object, "longest_text"),
                string(object, "item"), HudToastUi.Phase.valueOf(string(object, "phase"))).resolve(program)
                : new HudToastUi(string(object, "title"), string(object, "content"),
                HudToastUi.Phase.valueOf(string(object, "phase"))).resolve(program);
            case MATCHMAKING -> new HudMatchmakingPopupUi(
                string(object, "title"), string(object, "timer"),
                HudToastUi.Phase.valueOf(string(object, "phase"))).resolve(program);
        };
        // A program that yields no scene gives an empty string, the same content clear produces.
        return new NativeHudMessage(scene == null ? "" : scene.toString(), restart, ticks);
    }

    private static List<ScoreboardUi.Row> rows(final JsonObject object) {
        final List<ScoreboardUi.Row> rows = new ArrayList<>();
        for (final JsonElement element : array(object, "rows", 1024)) {
            rows.add(new ScoreboardUi.Row(string(element.getAsJsonObject(), "name"), element.getAsJsonObject().get("score").getAsInt()));
        }
        return rows;
    }

    private static String string(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        // Only JSON strings pass: a number or boolean is rejected even though Gson could render it
        // as text.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid native HUD input " + field);
        }
        return value.getAsString();
    }

    private static JsonArray array(final JsonObject object, final String field, final int maximum) {
        final JsonElement value = object.get(field);
        // A missing field, a non-array or one longer than maximum is rejected; 65 chat instances,
        // for example, throw before any element is read.
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > maximum) {
            throw new IllegalArgumentException("Invalid native HUD input " + field);
        }
        return value.getAsJsonArray();
    }

    public static final Type<NativeHudInputs> TYPE = new Type<>(NativeHudInputs.class) {
        @Override
        public NativeHudInputs read(final ByteBuf buffer) {
            // The whole buffer is bounded first, leaving 64 bytes beyond the body for the header;
            // then the format must be 1 and the second varint must equal the same constant that
            // write emits.
            if (buffer.readableBytes() > MAX_BYTES + 64
                || Types.VAR_INT.readPrimitive(buffer) != FORMAT
                || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native HUD inputs");
            }
            final int context = Types.VAR_INT.readPrimitive(buffer);
            // Read unsigned, so only indexes 0 to 6 pass; the constructor later checks context and
            // ticks.
            final int kindIndex = buffer.readUnsignedByte();
            if (kindIndex >= Kind.values().length) throw new IllegalArgumentException("Unknown native HUD kind");
            final boolean restart = buffer.readBoolean();
            final int ticks = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The declared length must equal exactly the bytes left, so a short body or trailing
            // data both fail.
            if (length < 0 || length > MAX_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native HUD inputs length");
            }
            return new NativeHudInputs(context, Kind.values()[kindIndex],
                buffer.readCharSequence(length, StandardCharsets.UTF_8).toString(), restart, ticks);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeHudInputs value) {
            // Encodes first so that the length prefix is the UTF-8 byte count, which can exceed
            // the char count the constructor checked; such inputs are refused here.
            final byte[] bytes = value.inputs.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Native HUD inputs exceed the payload limit");
            Types.VAR_INT.writePrimitive(buffer, FORMAT);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            buffer.writeByte(value.kind.ordinal());
            buffer.writeBoolean(value.restart);
            Types.VAR_INT.writePrimitive(buffer, value.ticks);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };
}
