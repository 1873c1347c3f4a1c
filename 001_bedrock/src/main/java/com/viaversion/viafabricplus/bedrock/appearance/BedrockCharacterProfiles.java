/*
 * Manages the account's character slots through an HTTP account service. Every call passes through
 * request and send, which join the configured base URL with a path, add the account's XUID header
 * and turn any non-2xx answer into a failed future. Reads go through wardrobe, which parses the
 * answer into AccountWardrobe and Slot records that keep the raw profile JSON. Edits reload the
 * wardrobe, check the caller's slot hash, change a deep copy of the profile and PUT the whole
 * profile back. The static predicates read that profile JSON for limbs, emotes and height.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The account's characters as the character service keeps them: five slots, each empty or holding
 * a character profile, one of them active, and the wardrobe catalogue by category. The profile is
 * edited here and stored back whole; the service refuses a store whose profile hash is stale. The
 * service is named by the system property {@value #PROPERTY} (for example http://localhost:8080);
 * without it every request fails.
 */
public final class BedrockCharacterProfiles {
    /**
     * The property is read again on every send, so changing it at runtime affects the next
     * request.
     */
    public static final String PROPERTY = "bedrock.accountServices";
    /**
     * Used as both the connect timeout and the timeout for each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Emote lists are always rebuilt and read as exactly this many entries.
     */
    private static final int EMOTE_SLOTS = 4;

    private BedrockCharacterProfiles() {
    }

    /**
     * Empty for an empty slot, a missing key, or a value that is not an exact constant name.
     * valueOf is case-sensitive, so "tall" gives empty while "TALL" gives TALL.
     */
    public static Optional<Height> height(final Slot slot) {
        if (!slot.occupied() || !slot.profile().has("height")) return Optional.empty();
        try {
            return Optional.of(Height.valueOf(slot.profile().get("height").getAsString()));
        } catch (final IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /**
     * The pieces on the four emote wheel positions; "" marks a free position.
     */
    public static List<String> emoteIds(final Slot slot, final List<WardrobeItem> items) {
        final List<String> ids = new ArrayList<>();
        // If "emotes" is absent this is null, and all four entries become "". An array of ["a"]
        // gives ["a", "", "", ""]. Entries beyond the fourth are ignored.
        final JsonArray emotes = slot.profile().getAsJsonArray("emotes");
        for (int index = 0; index < EMOTE_SLOTS; index++) {
            ids.add(emotes != null && index < emotes.size() ? emotes.get(index).getAsString() : "");
        }
        return List.copyOf(ids);
    }

    public static boolean limbEquipped(final Slot slot, final WardrobeItem item, final BedrockLimbSide side) {
        // BOTH counts only when the same piece sits on the left and right keys, for example
        // left_arm and right_arm.
        final String limb = limb(item.type());
        return switch (side) {
            case BOTH -> item.matches(limbPiece(slot, "left_" + limb)) && item.matches(limbPiece(slot, "right_" + limb));
            case LEFT -> item.matches(limbPiece(slot, "left_" + limb));
            case RIGHT -> item.matches(limbPiece(slot, "right_" + limb));
        };
    }

    public static boolean hasPresetPiece(final WardrobeItem item) {
        // Searches the pieces of every starter preset for the item id.
        for (final Starter starter : Starter.values()) if (starter.pieces.contains(item.id())) return true;
        return false;
    }

    /**
     * Arm and leg pieces of an occupied slot can go on one side only.
     */
    public static boolean canEditLimbSides(final AccountWardrobe wardrobe, final Slot slot, final List<WardrobeItem> items, final WardrobeItem item) {
        return slot.occupied() && (item.type().equals("arm") || item.type().equals("leg"));
    }

    /**
     * Whether the slot wears a piece of the limb category on that side (on either side for BOTH).
     */
    public static boolean canResetLimb(final Slot slot, final Category category, final List<WardrobeItem> items, final BedrockLimbSide side) {
        // Here && binds before ||. The check is false for an empty slot, or for any category other
        // than ARMS or LEGS.
        if (!slot.occupied() || category != Category.ARMS && category != Category.LEGS) return false;
        final String limb = category == Category.ARMS ? "arm" : "leg";
        final boolean left = !limbPiece(slot, "left_" + limb).isEmpty();
        final boolean right = !limbPiece(slot, "right_" + limb).isEmpty();
        return switch (side) {
            case BOTH -> left || right;
            case LEFT -> left;
            case RIGHT -> right;
        };
    }

    public static CompletableFuture<AccountWardrobe> load(final BedrockAuthManager account) {
        // GET /wardrobe, parsed into slots and the active slot number.
        return request(account, "GET", "/wardrobe", null).thenApply(BedrockCharacterProfiles::wardrobe);
    }

    /**
     * The catalogue of a category; the pieces the account owns can be worn.
     */
    public static CompletableFuture<List<WardrobeItem>> loadItems(final BedrockAuthManager account, final Category category) {
        // The category name is lower-cased into the path, so FACIAL_HAIRS requests
        // /catalog/facial_hairs. A missing "owned" means the item cannot be worn, and a missing
        // "price" counts as 0. A missing id or name throws inside thenApply and fails the future.
        return request(account, "GET", "/catalog/" + category.name().toLowerCase(Locale.ROOT), null).thenApply(body -> {
            final List<WardrobeItem> items = new ArrayList<>();
            for (final JsonElement element : body.getAsJsonArray()) {
                final JsonObject item = element.getAsJsonObject();
                items.add(new WardrobeItem(item.get("id").getAsString(), item.get("name").getAsString(),
                    string(item, "thumbnailUrl"), item.has("owned") && item.get("owned").getAsBoolean(),
                    item.has("price") ? item.get("price").getAsInt() : 0, string(item, "type"), string(item, "packId")));
            }
            return List.copyOf(items);
        });
    }

    /**
     * The active character's picture as base64 PNG.
     */
    public static CompletableFuture<String> loadActiveAvatar(final BedrockAuthManager account) {
        // The base64 text is returned as is, without being decoded.
        return request(account, "GET", "/wardrobe/avatar", null).thenApply(body -> body.getAsJsonObject().get("image").getAsString());
    }

    /**
     * Skin tone is always offered; a piece colour is offered when one of the given pieces of its
     * category is worn by the slot.
     */
    public static CompletableFuture<List<ColorTarget>> loadColorTargets(final BedrockAuthManager account, final Slot slot, final List<ColorTarget> targets, final List<WardrobeItem> items) {
        // Decided locally from the slot. No request is sent, and the returned future is already
        // complete.
        final List<ColorTarget> offered = new ArrayList<>();
        for (final ColorTarget target : targets) {
            if (target == ColorTarget.SKIN || items.stream().anyMatch(item -> slot.pieceIds().stream().anyMatch(item::matches))) offered.add(target);
        }
        return CompletableFuture.completedFuture(List.copyOf(offered));
    }

    /**
     * The active character as a skin, ready to be stored as the account's appearance.
     */
    public static CompletableFuture<Prepared> loadActiveModel(final BedrockAuthManager account) {
        // The "image" field is base64-decoded and read as a texture. An IOException is wrapped in
        // CompletionException so that it fails the future with that exception as its cause.
        return request(account, "GET", "/wardrobe/model", null).thenApply(body -> {
            final JsonObject model = body.getAsJsonObject();
            try {
                return new Prepared(BedrockAppearanceStore.readTexture(Base64.getDecoder().decode(model.get("image").getAsString())),
                    model.get("geometry").getAsString(), model.get("slim").getAsBoolean(), model.get("profileHash").getAsString());
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    public static CompletableFuture<AccountWardrobe> changeArmSize(final BedrockAuthManager account, final int slot, final String hash, final String arm) {
        // The arm value is stored as given. A starter character starts with "wide".
        return edit(account, slot, hash, profile -> profile.addProperty("arm", arm));
    }

    public static CompletableFuture<AccountWardrobe> changeHeight(final BedrockAuthManager account, final int slot, final String hash, final Height height) {
        return edit(account, slot, hash, profile -> profile.addProperty("height", height.name()));
    }

    public static CompletableFuture<AccountWardrobe> changeEmote(final BedrockAuthManager account, final int slot, final String hash, final List<WardrobeItem> items, final WardrobeItem item, final int position, final boolean remove) {
        // The four entries are rebuilt, and only the entry at position is replaced. With position
        // 2 and current ["a","b"], the result is ["a","b",item,""]. A position outside 0 to 3
        // keeps the current entries.
        return edit(account, slot, hash, profile -> {
            final JsonArray emotes = new JsonArray();
            final JsonArray current = profile.getAsJsonArray("emotes");
            for (int index = 0; index < EMOTE_SLOTS; index++) {
                emotes.add(index == position ? (remove ? "" : item.id()) : current != null && index < current.size() ? current.get(index).getAsString() : "");
            }
            profile.add("emotes", emotes);
        });
    }

    public static CompletableFuture<AccountWardrobe> changeCape(final BedrockAuthManager account, final int slot, final String hash, final List<WardrobeItem> items, final WardrobeItem item, final boolean remove) {
        // Removing writes "" instead of dropping the key. pieceIds leaves empty strings out.
        return edit(account, slot, hash, profile -> profile.addProperty("cape", remove ? "" : item.id()));
    }

    public static CompletableFuture<AccountWardrobe> changeLimb(final BedrockAuthManager account, final int slot, final String hash, final List<WardrobeItem> items, final WardrobeItem item, final BedrockLimbSide side, final boolean remove) {
        return edit(account, slot, hash, profile -> setLimbs(profile, limb(item.type()), side, remove ? "" : item.id()));
    }

    /**
     * A piece replaces the slot's other pieces of the same list.
     */
    public static CompletableFuture<AccountWardrobe> changePiece(final BedrockAuthManager account, final int slot, final String hash, final List<WardrobeItem> items, final WardrobeItem item, final boolean remove) {
        // A remove drops every worn piece of the list, not only the given item. With a hair list
        // and current pieces [hairA, eyeB], adding hairC gives [eyeB, hairC].
        return edit(account, slot, hash, profile -> {
            final JsonArray pieces = new JsonArray();
            final JsonArray current = profile.getAsJsonArray("pieces");
            if (current != null) for (final JsonElement piece : current) {
                if (items.stream().noneMatch(other -> other.matches(piece.getAsString()))) pieces.add(piece);
            }
            if (!remove) pieces.add(item.id());
            profile.add("pieces", pieces);
        });
    }

    public static CompletableFuture<AccountWardrobe> resetLimb(final BedrockAuthManager account, final int slot, final String hash, final Category category, final List<WardrobeItem> items, final BedrockLimbSide side) {
        // Writes "" on the chosen sides, which the limb predicates read as nothing worn.
        return edit(account, slot, hash, profile -> setLimbs(profile, category == Category.ARMS ? "arm" : "leg", side, ""));
    }

    /**
     * Skin tone goes on the profile; a piece colour on the colour channel of every worn piece of
     * the given list.
     */
    public static CompletableFuture<AccountWardrobe> changeColor(final BedrockAuthManager account, final int slot, final String hash, final ColorTarget target, final String color, final List<WardrobeItem> items) {
        // Each worn piece of the given list gets an entry in personaCollection.universalApp, found
        // by id or created with an empty "col" list. Its col list is padded with "" up to the
        // target channel before that channel is set. For SCLERA, channel 1, an empty list becomes
        // ["", color].
        return edit(account, slot, hash, profile -> {
            if (target == ColorTarget.SKIN) {
                profile.addProperty("skinColor", color);
                return;
            }
            // Objects taken from the copied profile are changed in place and then added back. The
            // add also covers the case where they were freshly created.
            final JsonObject collection = profile.has("personaCollection") ? profile.getAsJsonObject("personaCollection") : new JsonObject();
            final JsonArray entries = collection.has("universalApp") ? collection.getAsJsonArray("universalApp") : new JsonArray();
            for (final String piece : pieceIds(profile)) {
                if (items.stream().noneMatch(item -> item.matches(piece))) continue;
                JsonObject entry = null;
                // There is no break, so if several entries share the id, the last one is used.
                for (final JsonElement existing : entries) if (existing.getAsJsonObject().get("id").getAsString().equals(piece)) entry = existing.getAsJsonObject();
                if (entry == null) {
                    entry = new JsonObject();
                    entry.addProperty("id", piece);
                    entry.add("col", new JsonArray());
                    entries.add(entry);
                }
                final JsonArray colors = entry.getAsJsonArray("col");
                while (colors.size() <= target.channel()) colors.add("");
                // JsonArray.set takes a JsonElement, so the colour is wrapped as a JsonPrimitive.
                colors.set(target.channel(), new com.google.gson.JsonPrimitive(color));
            }
            collection.add("universalApp", entries);
            profile.add("personaCollection", collection);
        });
    }

    public static CompletableFuture<AccountWardrobe> selectSlot(final BedrockAuthManager account, final int slot) {
        // The body is {"slot": n}, and the answer is the updated wardrobe.
        final JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        return request(account, "POST", "/wardrobe/active", body).thenApply(BedrockCharacterProfiles::wardrobe);
    }

    public static CompletableFuture<AccountWardrobe> copyActiveToSlot(final BedrockAuthManager account, final int slot, final String hash) {
        // A fresh wardrobe is loaded so the copy is taken from the current active profile.
        // activeSlot below 1 means there is no active character. The list is indexed by number
        // minus one, so slots are expected in the order 1, 2, and so on. Unlike edit, the target
        // hash is not checked here; it is only sent with the store.
        return load(account).thenCompose(wardrobe -> {
            if (wardrobe.activeSlot() < 1) return CompletableFuture.failedFuture(new IOException("No active character to copy"));
            return store(account, slot, hash, wardrobe.slots().get(wardrobe.activeSlot() - 1).profile());
        });
    }

    public static CompletableFuture<AccountWardrobe> createStarterCharacter(final BedrockAuthManager account, final int slot, final String hash, final Starter starter) {
        // A new profile with wide arms, medium height, the preset's skin colour and its pieces.
        // Any earlier content of the slot is replaced by the PUT.
        final JsonObject profile = new JsonObject();
        profile.addProperty("arm", "wide");
        profile.addProperty("height", Height.MEDIUM.name());
        profile.addProperty("skinColor", starter.skinColor);
        final JsonArray pieces = new JsonArray();
        starter.pieces.forEach(pieces::add);
        profile.add("pieces", pieces);
        return store(account, slot, hash, profile);
    }

    public static CompletableFuture<AccountWardrobe> deleteSlot(final BedrockAuthManager account, final int slot, final String hash) {
        // The hash is URL-encoded into the query, as in store.
        return request(account, "DELETE", "/wardrobe/slots/" + slot + "?hash=" + URLEncoder.encode(hash, StandardCharsets.UTF_8), null)
            .thenApply(BedrockCharacterProfiles::wardrobe);
    }

    /**
     * Makes a classic skin of an owned pack the account's look on the service.
     */
    public static CompletableFuture<AccountWardrobe> selectClassic(final BedrockAuthManager account, final BedrockOwnedSkinPacks.Item owned, final BedrockClassicSkinPack pack, final BedrockClassicSkinPack.Skin skin) {
        final JsonObject body = new JsonObject();
        body.addProperty("pack", owned.id());
        // Falls back to the skin name when the skin has no id.
        body.addProperty("skin", skin.skinId().isEmpty() ? skin.name() : skin.skinId());
        return request(account, "POST", "/wardrobe/classic", body).thenApply(BedrockCharacterProfiles::wardrobe);
    }

    /**
     * Slot is a number counted from 1. An index outside the list throws inside thenCompose and
     * fails the future. The hash is compared here before anything is sent. The change runs on a
     * deep copy, so the loaded wardrobe's profile stays unchanged.
     */
    private static CompletableFuture<AccountWardrobe> edit(final BedrockAuthManager account, final int slot, final String hash, final java.util.function.Consumer<JsonObject> change) {
        return load(account).thenCompose(wardrobe -> {
            final Slot current = wardrobe.slots().get(slot - 1);
            if (!current.occupied() || !current.profileHash().equals(hash)) {
                return CompletableFuture.failedFuture(new IOException("The character changed meanwhile"));
            }
            final JsonObject profile = current.profile().deepCopy();
            change.accept(profile);
            return store(account, slot, hash, profile);
        });
    }

    private static CompletableFuture<AccountWardrobe> store(final BedrockAuthManager account, final int slot, final String hash, final JsonObject profile) {
        // The whole profile is sent, with the hash as a query parameter. The answer is parsed as
        // the new wardrobe.
        return request(account, "PUT", "/wardrobe/slots/" + slot + "?hash=" + URLEncoder.encode(hash, StandardCharsets.UTF_8), profile)
            .thenApply(BedrockCharacterProfiles::wardrobe);
    }

    private static void setLimbs(final JsonObject profile, final String limb, final BedrockLimbSide side, final String piece) {
        final JsonObject limbs = profile.has("limbs") ? profile.getAsJsonObject("limbs") : new JsonObject();
        // LEFT writes only the left key, RIGHT writes only the right key, and BOTH writes both,
        // for example "left_leg" and "right_leg".
        if (side != BedrockLimbSide.RIGHT) limbs.addProperty("left_" + limb, piece);
        if (side != BedrockLimbSide.LEFT) limbs.addProperty("right_" + limb, piece);
        profile.add("limbs", limbs);
    }

    private static String limbPiece(final Slot slot, final String key) {
        final JsonObject limbs = slot.profile().getAsJsonObject("limbs");
        // "" when the profile has no limbs object or no such key.
        return limbs != null && limbs.has(key) ? limbs.get(key).getAsString() : "";
    }

    private static String limb(final String type) {
        // Any type other than "leg", not only "arm", maps to "arm".
        return type.equals("leg") ? "leg" : "arm";
    }

    /**
     * Every piece the profile wears: its pieces, limbs and cape.
     */
    private static List<String> pieceIds(final JsonObject profile) {
        // Order is pieces, then limb values, then the cape. Empty ids are removed, but duplicates
        // stay, so one piece on both arms appears twice.
        final List<String> ids = new ArrayList<>();
        if (profile.has("pieces")) profile.getAsJsonArray("pieces").forEach(piece -> ids.add(piece.getAsString()));
        if (profile.has("limbs")) profile.getAsJsonObject("limbs").entrySet().forEach(limb -> ids.add(limb.getValue().getAsString()));
        if (profile.has("cape")) ids.add(profile.get("cape").getAsString());
        ids.removeIf(String::isEmpty);
        return List.copyOf(ids);
    }

    /**
     * A slot counts as occupied only when "profile" is a JSON object. A null or missing profile
     * becomes an empty object, so Slot.profile is never null. A missing "slots", "number" or
     * "activeSlot" throws, which fails the calling future.
     */
    private static AccountWardrobe wardrobe(final JsonElement body) {
        final JsonObject wardrobe = body.getAsJsonObject();
        final List<Slot> slots = new ArrayList<>();
        for (final JsonElement element : wardrobe.getAsJsonArray("slots")) {
            final JsonObject slot = element.getAsJsonObject();
            final boolean occupied = slot.has("profile") && slot.get("profile").isJsonObject();
            final JsonObject profile = occupied ? slot.getAsJsonObject("profile") : new JsonObject();
            slots.add(new Slot(slot.get("number").getAsInt(), occupied, string(profile, "arm"), string(slot, "hash"),
                pieceIds(profile), string(profile, "skinColor"), profile));
        }
        return new AccountWardrobe(List.copyOf(slots), wardrobe.get("activeSlot").getAsInt());
    }

    private static String string(final JsonObject object, final String key) {
        // Both an absent key and a JSON null give "".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /**
     * One call to the account services on behalf of the account; a JSON body in and out.
     */
    static CompletableFuture<JsonElement> request(final BedrockAuthManager account, final String method, final String path, final JsonElement body) {
        // The body bytes are decoded as UTF-8 before parsing.
        return send(account, method, path, body).thenApply(bytes -> JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)));
    }

    static CompletableFuture<byte[]> send(final BedrockAuthManager account, final String method, final String path, final JsonElement body) {
        // The property is read again on every call.
        final String services = System.getProperty(PROPERTY);
        if (services == null || services.isBlank()) {
            return CompletableFuture.failedFuture(new IOException("No Bedrock account services set (-D" + PROPERTY + ")"));
        }
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(services + path)).timeout(TIMEOUT)
                .header("X-Bedrock-Xuid", account.getXuid()).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        } catch (final IllegalArgumentException invalid) {
            // A malformed URI or method fails the returned future instead of throwing to the
            // caller.
            return CompletableFuture.failedFuture(invalid);
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            // Integer division accepts 200 to 299 only. For example, 409 / 100 is 4, so 409 fails
            // the future.
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new IOException("Bedrock account services answered HTTP " + response.statusCode()));
            }
            return response.body();
        });
    }

    /**
     * activeSlot is a slot number. copyActiveToSlot treats any value below 1 as no active
     * character.
     */
    public record AccountWardrobe(List<Slot> slots, int activeSlot) {
    }

    /**
     * One character slot; number counts from 1. An empty slot has an empty profile.
     */
    public record Slot(int number, boolean occupied, String arm, String profileHash, List<String> pieceIds, String skinColor, JsonObject profile) {
    }

    /**
     * canEquip holds the catalogue's "owned" flag.
     */
    public record WardrobeItem(String id, String name, String thumbnailUrl, boolean canEquip, int price, String type, String packId) {
        public boolean matches(final String piece) {
            // Exact, case-sensitive id comparison.
            return id.equals(piece);
        }
    }

    /**
     * The active character's skin, fetched but not yet stored.
     */
    public record Prepared(BufferedImage image, String geometry, boolean slim, String profileHash) {
        /**
         * Stores the character as the account's worn appearance.
         */
        public BedrockAppearanceStore.Appearance importInto(final BedrockAppearanceStore store, final String accountId) throws IOException {
            // Stored as a persona appearance named "Character", with empty classic options. The
            // profile hash and geometry are kept with it.
            final BedrockAppearanceStore.Appearance appearance = new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.PERSONA,
                slim, image, null, "", "Character", null, BedrockClassicOptions.EMPTY, new BedrockAppearanceStore.Persona(profileHash, geometry));
            store.wear(accountId, appearance);
            return appearance;
        }
    }

    /**
     * Each category has a UI label and the colour targets offered for it. Arms, legs, capes and
     * emotes have none.
     */
    public enum Category {
        HAIRS("Hair", List.of(ColorTarget.HAIR)),
        FACIAL_HAIRS("Facial hair", List.of(ColorTarget.FACIAL_HAIR)),
        EYEBROWS("Eyebrows", List.of(ColorTarget.EYEBROWS)),
        EYES("Eyes", List.of(ColorTarget.IRIS, ColorTarget.SCLERA)),
        MOUTHS("Mouth", List.of(ColorTarget.MOUTH)),
        ARMS("Arms", List.of()),
        LEGS("Legs", List.of()),
        CAPES("Capes", List.of()),
        EMOTES("Emotes", List.of());

        private final String label;
        private final List<ColorTarget> colorTargets;

        Category(final String label, final List<ColorTarget> colorTargets) {
            this.label = label;
            this.colorTargets = colorTargets;
        }

        public String label() {
            return label;
        }

        public List<ColorTarget> colorTargets() {
            return colorTargets;
        }
    }

    /**
     * A colour of the character; channel is its index in a piece's "col" list.
     */
    public enum ColorTarget {
        /**
         * Each constant has a col channel followed by its palette strings, stored in upper case.
         */
        SKIN(0, "#FFF9D4B4", "#FFE0A883", "#FFC68642", "#FF8D5524", "#FF5C3A1E"),
        HAIR(0, "#FF1C1C1C", "#FF5A3825", "#FFA0522D", "#FFE6BE8A", "#FFB22222"),
        FACIAL_HAIR(0, "#FF1C1C1C", "#FF5A3825", "#FFA0522D", "#FFE6BE8A", "#FFB22222"),
        IRIS(0, "#FF3B5BA5", "#FF4E8A3E", "#FF6B4226", "#FF2F2F2F", "#FF8A6FB0"),
        EYEBROWS(0, "#FF1C1C1C", "#FF5A3825", "#FFA0522D", "#FFE6BE8A"),
        SCLERA(1, "#FFFFFFFF", "#FFF0F0E8"),
        MOUTH(0, "#FFB5585A", "#FF9E4A4C", "#FF7A3436");

        private final int channel;
        private final List<String> palette;

        ColorTarget(final int channel, final String... palette) {
            this.channel = channel;
            this.palette = List.of(palette);
        }

        public List<String> palette() {
            return palette;
        }

        /**
         * -1 for a colour not in the palette.
         */
        public int paletteIndex(final String color) {
            // The input is upper-cased before lookup, so "#fff9d4b4" finds index 0 for SKIN.
            return palette.indexOf(color.toUpperCase(Locale.ROOT));
        }

        public int channel() {
            return channel;
        }
    }

    /**
     * Each starter's skin colour is an entry of the SKIN palette: index 0 for LIGHT, 2 for MEDIUM
     * and 4 for DARK.
     */
    public enum Starter {
        LIGHT("Light", "#FFF9D4B4", List.of("starter.hair.short")),
        MEDIUM("Medium", "#FFC68642", List.of("starter.hair.curly")),
        DARK("Dark", "#FF5C3A1E", List.of("starter.hair.long"));

        private final String label;
        private final String skinColor;
        private final List<String> pieces;

        Starter(final String label, final String skinColor, final List<String> pieces) {
            this.label = label;
            this.skinColor = skinColor;
            this.pieces = pieces;
        }

        public String label() {
            return label;
        }

        public String skinColor() {
            return skinColor;
        }
    }

    /**
     * Profiles store the constant name, and height reads it back with valueOf. Renaming a constant
     * therefore makes stored values read as empty.
     */
    public enum Height {
        SHORT("Short"),
        MEDIUM("Medium"),
        TALL("Tall");

        private final String label;

        Height(final String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
