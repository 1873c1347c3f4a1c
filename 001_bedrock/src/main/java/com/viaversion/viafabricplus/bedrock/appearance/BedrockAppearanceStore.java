/*
 * Keeps each account's appearance on disk under root/<accountId>: appearance.json holds the
 * selection and the id of the worn saved skin, skins/<uuid>/ holds each saved classic skin
 * (skin.json, skin.png and an optional cape.png), and character/ holds the one stored character
 * plus its persona.json. wear writes the skin files first and appearance.json last; load reads
 * that file back and falls back to the bundled Steve image. Appearance.skinData then converts a
 * loaded appearance into the SkinData the client sends. Every public instance method is
 * synchronized, and account and skin ids are checked against fixed patterns before any path is
 * built from them.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.protocol.model.SkinData;

import org.jetbrains.annotations.Nullable;

/**
 * The look of each Bedrock account, kept on this machine under one folder per account: which
 * appearance is worn (the standard Steve, a custom classic skin or the account character) and the
 * classic skins worn before, which stay saved until removed.
 */
public final class BedrockAppearanceStore {
    /**
     * 4 MiB, which is 4194304 bytes; the Steve resource is read with one byte more than this, so
     * an oversized resource is rejected by readTexture instead of being silently cut short.
     */
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    /**
     * Checked in save before a new folder is created, so once 128 skins are saved any further
     * CUSTOM wear fails with an IOException.
     */
    private static final int MAX_SAVED_SKINS = 128;
    /**
     * Exactly the 64 lowercase hex characters accountId produces (32 digest bytes, two characters
     * each), which also keeps path separators and ".." out of the account folder name.
     */
    private static final Pattern ACCOUNT = Pattern.compile("[0-9a-f]{64}");
    /**
     * The 36-character shape of UUID.randomUUID().toString(); folders in skins/ that do not match
     * it are ignored by savedSkins.
     */
    private static final Pattern SKIN = Pattern.compile("[0-9a-f-]{36}");
    private static final String STEVE = "/assets/viafabricplus-bedrock/skins/steve.png";

    private final Path root;

    public BedrockAppearanceStore(final Path root) {
        this.root = root;
    }

    /**
     * A file-safe id of the account: the SHA-256 of its xuid in hex.
     */
    public static String accountId(final BedrockAuthManager account) {
        try {
            // HexFormat.of() writes lowercase, which is what the ACCOUNT pattern requires.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(account.getXuid().getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch is never reached
            // in practice.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Switches the worn appearance to the given selection, keeping the stored custom skin and
     * character for later.
     */
    public synchronized void select(final String accountId, final Selection selection) throws IOException {
        // Only the selection changes; the "skin" id and the character folder stay in place, so
        // switching back to CUSTOM or PERSONA finds them again.
        final JsonObject state = state(accountId);
        state.addProperty("selection", selection.name());
        write(account(accountId).resolve("appearance.json"), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wears an appearance: a custom skin is saved as a new saved skin, a character replaces the
     * stored character.
     */
    public synchronized void wear(final String accountId, final Appearance appearance) throws IOException {
        // Skin files are written before appearance.json, so if any step throws, the stored
        // selection still points to the previous appearance.
        final JsonObject state = state(accountId);
        if (appearance.selection == Selection.CUSTOM) {
            // Every custom wear creates a new UUID folder and points "skin" at it; earlier saved
            // skins are kept.
            state.addProperty("skin", save(accountId, appearance));
        } else if (appearance.selection == Selection.PERSONA) {
            // Rejected before anything is written, so a bad call leaves the stored state
            // untouched.
            if (appearance.persona == null) throw new IOException("A character appearance needs its character");
            final Path folder = account(accountId).resolve("character");
            // The character folder is overwritten in place; there is only one stored character per
            // account.
            writeSkin(folder, appearance, "");
            final JsonObject persona = new JsonObject();
            persona.addProperty("profileHash", appearance.persona.profileHash());
            persona.addProperty("geometry", appearance.persona.geometry());
            write(folder.resolve("persona.json"), persona.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For STEVE nothing but the selection is stored.
        state.addProperty("selection", appearance.selection.name());
        write(account(accountId).resolve("appearance.json"), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The worn appearance; Steve when nothing is stored or the stored skin is gone.
     */
    public synchronized Appearance load(final String accountId) throws IOException {
        final JsonObject state = state(accountId);
        // A missing selection means STEVE; an unknown stored name makes Selection.valueOf throw
        // IllegalArgumentException rather than IOException.
        final Selection selection = state.has("selection") ? Selection.valueOf(state.get("selection").getAsString()) : Selection.STEVE;
        // If the worn saved skin was removed, its folder is gone and load falls through to the
        // Steve image instead of failing.
        if (selection == Selection.CUSTOM && state.has("skin") && Files.isDirectory(skinFolder(accountId, state.get("skin").getAsString()))) {
            return savedAppearance(accountId, state.get("skin").getAsString());
        }
        final Path character = account(accountId).resolve("character");
        // A PERSONA selection without persona.json also falls back to Steve.
        if (selection == Selection.PERSONA && Files.isRegularFile(character.resolve("persona.json"))) {
            final JsonObject persona = json(Files.readAllBytes(character.resolve("persona.json")));
            return readSkin(character, Selection.PERSONA, new Persona(persona.get("profileHash").getAsString(), persona.get("geometry").getAsString()));
        }
        try (InputStream steve = BedrockAppearanceStore.class.getResourceAsStream(STEVE)) {
            if (steve == null) throw new IOException("The standard skin is missing");
            // Steve is wide, has no cape, an empty pack name, the name "Steve", no model and empty
            // options.
            return new Appearance(Selection.STEVE, false, readSkin(steve.readNBytes(MAX_IMAGE_BYTES + 1)), null, "", "Steve", null, BedrockClassicOptions.EMPTY, null);
        }
    }

    /**
     * Whether the account wears its character and the stored character is the one of the slot.
     */
    public synchronized boolean usesAccountCharacter(final String accountId, final BedrockCharacterProfiles.Slot slot) throws IOException {
        // Loads and decodes the whole appearance only to compare the stored character's profile
        // hash with the slot's.
        final Appearance appearance = load(accountId);
        return appearance.selection == Selection.PERSONA && appearance.persona != null
            && appearance.persona.profileHash().equals(slot.profileHash());
    }

    /**
     * The saved skins, newest first.
     */
    public synchronized List<SavedSkin> savedSkins(final String accountId) throws IOException {
        final Path skins = account(accountId).resolve("skins");
        if (!Files.isDirectory(skins)) return List.of();
        final List<SavedSkin> saved = new ArrayList<>();
        try (Stream<Path> folders = Files.list(skins)) {
            for (final Path folder : folders.toList()) {
                // A folder without skin.json is skipped; writeSkin writes skin.json last, so a
                // folder whose write stopped early is not listed.
                if (!SKIN.matcher(folder.getFileName().toString()).matches() || !Files.isRegularFile(folder.resolve("skin.json"))) continue;
                final JsonObject skin = json(Files.readAllBytes(folder.resolve("skin.json")));
                saved.add(new SavedSkin(folder.getFileName().toString(), skin.get("name").getAsString(), skin.get("savedAt").getAsLong()));
            }
        }
        // savedAt holds milliseconds from writeSkin, so reversing the order puts the most recently
        // saved skin first.
        saved.sort(Comparator.comparingLong(SavedSkin::savedAt).reversed());
        return List.copyOf(saved);
    }

    public synchronized Appearance savedAppearance(final String accountId, final String id) throws IOException {
        final Path folder = skinFolder(accountId, id);
        // Requires skin.json, which the listing also requires, so only listed skins can be worn.
        if (!Files.isRegularFile(folder.resolve("skin.json"))) throw new IOException("The saved skin is gone");
        return readSkin(folder, Selection.CUSTOM, null);
    }

    public synchronized void removeSavedSkin(final String accountId, final String id) throws IOException {
        final Path folder = skinFolder(accountId, id);
        // Removing an id that has no folder does nothing.
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            // Only the folder's direct entries are deleted, and Files.delete of the folder throws
            // if anything is still inside it.
            for (final Path file : files.toList()) Files.delete(file);
        }
        Files.delete(folder);
    }

    /**
     * A classic skin image: 64x32, 64x64 or 128x128.
     */
    public static BufferedImage readSkin(final byte[] bytes) throws IOException {
        final BufferedImage image = readTexture(bytes);
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Example: 64x32, 64x64 and 128x128 pass; 128x64 or 32x32 throw.
        if (!(width == 64 && (height == 32 || height == 64) || width == 128 && height == 128)) {
            throw new IOException("The skin image has an unsupported size");
        }
        return image;
    }

    /**
     * The image of a skin with its own geometry: any size up to 1024 on each side.
     */
    public static BufferedImage readTexture(final byte[] bytes) throws IOException {
        // The byte limit is checked before decoding, so an oversized file is never handed to
        // ImageIO.
        if (bytes == null || bytes.length > MAX_IMAGE_BYTES) throw new IOException("The skin image is missing or too large");
        // ImageIO.read returns null when no installed reader understands the bytes, which lands in
        // the same IOException as a bad size.
        final BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null || decoded.getWidth() < 1 || decoded.getHeight() < 1 || decoded.getWidth() > 1024 || decoded.getHeight() > 1024) {
            throw new IOException("The skin image is unreadable or has an unsupported size");
        }
        // Redrawn into TYPE_INT_ARGB so every returned image has the same pixel layout whatever
        // format the source decoded to.
        final BufferedImage image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.getGraphics().drawImage(decoded, 0, 0, null);
        return image;
    }

    /**
     * A cape image: 64x32.
     */
    public static BufferedImage readCape(final byte[] bytes) throws IOException {
        final BufferedImage image = readTexture(bytes);
        if (image.getWidth() != 64 || image.getHeight() != 32) throw new IOException("The cape image has an unsupported size");
        return image;
    }

    private String save(final String accountId, final Appearance appearance) throws IOException {
        // The count is taken from savedSkins, so only folders that match SKIN and hold a skin.json
        // count against the limit.
        if (savedSkins(accountId).size() >= MAX_SAVED_SKINS) throw new IOException("Too many saved skins");
        final String id = UUID.randomUUID().toString();
        writeSkin(skinFolder(accountId, id), appearance, id);
        return id;
    }

    private static void writeSkin(final Path folder, final Appearance appearance, final String id) throws IOException {
        Files.createDirectories(folder);
        final JsonObject skin = new JsonObject();
        skin.addProperty("name", appearance.skinName);
        skin.addProperty("pack", appearance.packName);
        skin.addProperty("slim", appearance.slim);
        // This timestamp is what savedSkins orders by.
        skin.addProperty("savedAt", System.currentTimeMillis());
        if (appearance.model != null) {
            skin.addProperty("geometry", appearance.model.geometry());
            skin.addProperty("geometryId", appearance.model.identifier());
        }
        skin.add("options", patch(appearance.options));
        write(folder.resolve("skin.png"), png(appearance.image));
        // The character folder is rewritten in place, so a cape from an earlier appearance is
        // deleted when the new one has none.
        if (appearance.cape != null) write(folder.resolve("cape.png"), png(appearance.cape));
        else Files.deleteIfExists(folder.resolve("cape.png"));
        // Written last: its presence marks the folder as complete for savedSkins, savedAppearance
        // and removal checks.
        write(folder.resolve("skin.json"), skin.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Appearance readSkin(final Path folder, final Selection selection, final Persona persona) throws IOException {
        final JsonObject skin = json(Files.readAllBytes(folder.resolve("skin.json")));
        final BedrockClassicModel model = skin.has("geometry")
            ? new BedrockClassicModel(skin.get("geometry").getAsString(), skin.get("geometryId").getAsString()) : null;
        final byte[] image = Files.readAllBytes(folder.resolve("skin.png"));
        final Path cape = folder.resolve("cape.png");
        return new Appearance(
            selection,
            skin.get("slim").getAsBoolean(),
            model == null && persona == null ? readSkin(image) : readTexture(image),
            Files.isRegularFile(cape) ? readCape(Files.readAllBytes(cape)) : null,
            skin.get("pack").getAsString(),
            skin.get("name").getAsString(),
            model,
            BedrockClassicOptions.read(skin.getAsJsonObject("options")),
            persona
        );
    }

    private JsonObject state(final String accountId) throws IOException {
        final Path file = account(accountId).resolve("appearance.json");
        // A missing file gives an empty object, so a new account loads as STEVE.
        return Files.isRegularFile(file) ? json(Files.readAllBytes(file)) : new JsonObject();
    }

    private Path account(final String accountId) throws IOException {
        // Every path under root goes through this check, including skinFolder's.
        if (accountId == null || !ACCOUNT.matcher(accountId).matches()) throw new IOException("Invalid account id");
        return root.resolve(accountId);
    }

    private Path skinFolder(final String accountId, final String id) throws IOException {
        // The skin id is checked first, then the account id through account().
        if (id == null || !SKIN.matcher(id).matches()) throw new IOException("Invalid saved skin id");
        return account(accountId).resolve("skins").resolve(id);
    }

    /**
     * Written to a temporary file first, so a failed write never leaves half a file.
     */
    private static void write(final Path file, final byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // Example: skin.png is written as skin.png.tmp beside it and then moved over the real
        // name.
        final Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        // ATOMIC_MOVE makes Files.move throw if the file system cannot replace the file
        // atomically, rather than fall back to a copy.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] png(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static JsonObject json(final byte[] bytes) throws IOException {
        try {
            // Gson's runtime errors, including a top level that is not an object, are turned into
            // IOException so callers handle one exception type.
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid stored appearance", invalid);
        }
    }

    /**
     * The options as a resource patch: "animations" and the rendering switches at the top level.
     */
    private static JsonObject patch(final BedrockClassicOptions options) {
        final JsonObject patch = new JsonObject();
        final JsonObject animations = new JsonObject();
        options.animations().forEach(animations::addProperty);
        // An empty animations map is left out entirely instead of being written as an empty
        // object.
        if (!animations.isEmpty()) patch.add("animations", animations);
        options.rendering().forEach(patch::addProperty);
        return patch;
    }

    /**
     * The constant names are stored in appearance.json and read back with valueOf, so renaming one
     * makes stored selections unreadable.
     */
    public enum Selection {
        STEVE,
        CUSTOM,
        PERSONA
    }

    public record SavedSkin(String id, String name, long savedAt) {
    }

    /**
     * The account character a persona appearance was made from: the slot's profile hash and the
     * character's geometry.
     */
    public record Persona(String profileHash, String geometry) {
    }

    public record Appearance(
        Selection selection,
        boolean slim,
        BufferedImage image,
        @Nullable BufferedImage cape,
        String packName,
        String skinName,
        @Nullable BedrockClassicModel model,
        BedrockClassicOptions options,
        @Nullable Persona persona
    ) {
        /**
         * The skin as the client sends it. A skin with its own model or a character carries its own
         * geometry; any other skin uses standardGeometry, the standard player geometries.
         */
        public SkinData skinData(final String standardGeometry) {
            // Without its own model a skin uses geometry.humanoid.custom, or
            // geometry.humanoid.customSlim when slim is set.
            final String geometryId = model != null ? model.identifier()
                : "geometry.humanoid.custom" + (slim ? "Slim" : "");
            final JsonObject patch = patch(options);
            final JsonObject geometry = new JsonObject();
            geometry.addProperty("default", geometryId);
            patch.add("geometry", geometry);
            // A character's geometry wins over the model's, and standardGeometry is used only when
            // there is neither.
            final String geometryData = persona != null ? persona.geometry() : model != null ? model.geometry() : standardGeometry;
            // A name-based UUID of pack/name/geometry, so the same pack, skin name and geometry id
            // always give the same skin id; for Steve the input is
            // "/Steve/geometry.humanoid.custom".
            final String skinId = UUID.nameUUIDFromBytes((packName + "/" + skinName + "/" + geometryId).getBytes(StandardCharsets.UTF_8)) + ".Custom";
            // The cape id is skinId plus ".Cape" only when a cape is present, the arm size is
            // "slim" or "wide" from the slim flag, and the last argument carries the character's
            // profile hash or an empty string.
            return new SkinData(
                skinId, patch.toString(), image, List.of(), cape, geometryData, "1.12.0", "",
                false, persona != null, cape != null, true, cape == null ? "" : skinId + ".Cape", skinId,
                slim ? "slim" : "wide", "#0", List.of(), List.of(), false, "", persona == null ? "" : persona.profileHash()
            );
        }
    }
}
