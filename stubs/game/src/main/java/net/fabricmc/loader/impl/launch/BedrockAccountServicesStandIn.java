// Plain stand-in for the account services the mod's wardrobe, skin pack and marketplace screens talk to: on this machine's loopback address it keeps each account's five character slots, lists a small wardrobe catalogue and the bundled Standard skin pack, and answers purchases as unpaid unless its payment check says otherwise.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Accounts are told apart by the X-Bedrock-Xuid header. Free pieces can always be worn; a priced
 * piece only once bought, and a purchase is granted only when {@code paid} accepts the item id.
 * Point the client's account services setting at {@link #address()}.
 */
public final class BedrockAccountServicesStandIn implements AutoCloseable {
    private static final String STANDARD_PACK = "c18e65aa-7b21-4637-9b63-8ad63622ef01";
    private static final List<String[]> CATALOG = List.of(
        // id, category, name, price, type
        new String[]{"starter.hair.short", "hairs", "Short hair", "0", "hair"},
        new String[]{"hair.braids", "hairs", "Braids", "310", "hair"},
        new String[]{"arm.robot", "arms", "Robot arm", "0", "arm"},
        new String[]{"leg.robot", "legs", "Robot leg", "0", "leg"},
        new String[]{"cape.plain", "capes", "Plain cape", "0", "cape"},
        new String[]{"emote.wave", "emotes", "Wave", "0", "emote"}
    );

    private final HttpServer http;
    private final int coins;
    private final Predicate<String> paid;
    private final Map<String, Account> accounts = new HashMap<>();

    public BedrockAccountServicesStandIn(final int coins, final Predicate<String> paid) throws IOException {
        this.coins = coins;
        this.paid = paid;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.http.createContext("/", this::handle);
        this.http.start();
    }

    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + this.http.getAddress().getPort();
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        final Account account = this.accounts.computeIfAbsent(String.valueOf(exchange.getRequestHeaders().getFirst("X-Bedrock-Xuid")), xuid -> new Account());
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getQuery();
        final String hash = query != null && query.startsWith("hash=") ? query.substring(5) : "";
        final byte[] input = exchange.getRequestBody().readAllBytes();
        final JsonElement body = input.length == 0 ? null : JsonParser.parseString(new String(input, StandardCharsets.UTF_8));
        if (path.equals("/wardrobe") && method.equals("GET")) {
            answer(exchange, 200, account.wardrobe());
        } else if (path.startsWith("/wardrobe/slots/")) {
            final int slot = Integer.parseInt(path.substring("/wardrobe/slots/".length()));
            if (slot < 1 || slot > 5 || !hash(account.slots[slot - 1]).equals(hash)) {
                answer(exchange, 409, new JsonObject());
                return;
            }
            account.slots[slot - 1] = method.equals("DELETE") ? null : body.getAsJsonObject();
            if (account.slots[slot - 1] == null && account.active == slot) account.active = 0;
            if (account.slots[slot - 1] != null && account.active == 0) account.active = slot;
            answer(exchange, 200, account.wardrobe());
        } else if (path.equals("/wardrobe/active")) {
            final int slot = body.getAsJsonObject().get("slot").getAsInt();
            if (slot < 1 || slot > 5 || account.slots[slot - 1] == null) {
                answer(exchange, 409, new JsonObject());
                return;
            }
            account.active = slot;
            answer(exchange, 200, account.wardrobe());
        } else if (path.equals("/wardrobe/avatar") || path.equals("/wardrobe/model")) {
            if (account.active == 0) {
                answer(exchange, 404, new JsonObject());
                return;
            }
            final JsonObject profile = account.slots[account.active - 1];
            final JsonObject answer = new JsonObject();
            answer.addProperty("image", Base64.getEncoder().encodeToString(blankSkin()));
            answer.addProperty("geometry", "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[]}");
            answer.addProperty("slim", profile.has("arm") && profile.get("arm").getAsString().equals("slim"));
            answer.addProperty("profileHash", hash(profile));
            answer(exchange, 200, answer);
        } else if (path.equals("/wardrobe/classic")) {
            answer(exchange, 200, account.wardrobe());
        } else if (path.startsWith("/catalog/")) {
            final JsonArray items = new JsonArray();
            for (final String[] entry : CATALOG) {
                if (!entry[1].equals(path.substring("/catalog/".length()))) continue;
                final JsonObject item = new JsonObject();
                item.addProperty("id", entry[0]);
                item.addProperty("name", entry[2]);
                item.addProperty("price", Integer.parseInt(entry[3]));
                item.addProperty("type", entry[4]);
                item.addProperty("owned", entry[3].equals("0") || account.owned.contains(entry[0]));
                items.add(item);
            }
            answer(exchange, 200, items);
        } else if (path.equals("/marketplace/purchase")) {
            final String item = body.getAsJsonObject().get("item").getAsString();
            final String[] entry = CATALOG.stream().filter(candidate -> candidate[0].equals(item)).findFirst().orElse(null);
            if (entry == null || !entry[3].equals("0") && !this.paid.test(item)) {
                answer(exchange, 402, new JsonObject());
                return;
            }
            account.owned.add(item);
            answer(exchange, 200, new JsonObject());
        } else if (path.equals("/marketplace/redeem")) {
            final JsonObject answer = new JsonObject();
            answer.addProperty("failed", 0);
            answer(exchange, 200, answer);
        } else if (path.equals("/marketplace/balance")) {
            final JsonObject answer = new JsonObject();
            answer.addProperty("coins", this.coins);
            answer(exchange, 200, answer);
        } else if (path.equals("/packs")) {
            final JsonArray packs = new JsonArray();
            final JsonObject standard = new JsonObject();
            standard.addProperty("id", STANDARD_PACK);
            standard.addProperty("name", "Standard");
            standard.addProperty("creator", "Minecraft");
            packs.add(standard);
            answer(exchange, 200, packs);
        } else {
            answer(exchange, 404, new JsonObject());
        }
    }

    private static String hash(final JsonObject profile) {
        if (profile == null) return "";
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(profile.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * A transparent 64x64 PNG.
     */
    private static byte[] blankSkin() throws IOException {
        final java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    private static void answer(final HttpExchange exchange, final int status, final JsonElement json) throws IOException {
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        this.http.stop(0);
    }

    private static final class Account {
        private final JsonObject[] slots = new JsonObject[5];
        private final Set<String> owned = new HashSet<>();
        private int active;

        private JsonObject wardrobe() {
            final JsonObject wardrobe = new JsonObject();
            final JsonArray list = new JsonArray();
            for (int index = 0; index < this.slots.length; index++) {
                final JsonObject slot = new JsonObject();
                slot.addProperty("number", index + 1);
                slot.addProperty("hash", hash(this.slots[index]));
                if (this.slots[index] != null) slot.add("profile", this.slots[index]);
                list.add(slot);
            }
            wardrobe.add("slots", list);
            wardrobe.addProperty("activeSlot", this.active);
            return wardrobe;
        }
    }
}
