package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The account's marketplace on the account services: its Minecoin balance, store purchases made
 * elsewhere to be redeemed, and buying a wardrobe piece. The service decides what a purchase
 * grants; a purchase it does not confirm as paid fails.
 */
public final class BedrockMarketplaceTransactions {
    private BedrockMarketplaceTransactions() {
    }

    public static CompletableFuture<Integer> balance(final BedrockAuthManager account) {
        return BedrockCharacterProfiles.request(account, "GET", "/marketplace/balance", null)
            .thenApply(body -> body.getAsJsonObject().get("coins").getAsInt());
    }

    /**
     * Redeems the store purchases not yet granted to the account.
     */
    public static CompletableFuture<Redemption> redeemXbox(final BedrockAuthManager account) {
        return BedrockCharacterProfiles.request(account, "POST", "/marketplace/redeem", new JsonObject())
            .thenApply(body -> new Redemption(body.getAsJsonObject().get("failed").getAsInt()));
    }

    /**
     * Buys the piece, then answers the category's catalogue as it stands after the purchase.
     */
    public static CompletableFuture<List<BedrockCharacterProfiles.WardrobeItem>> acquire(
        final BedrockAuthManager account,
        final BedrockCharacterProfiles.Category category,
        final BedrockCharacterProfiles.WardrobeItem item
    ) {
        final JsonObject body = new JsonObject();
        body.addProperty("item", item.id());
        body.addProperty("price", item.price());
        return BedrockCharacterProfiles.request(account, "POST", "/marketplace/purchase", body)
            .thenCompose(ignored -> BedrockCharacterProfiles.loadItems(account, category));
    }

    /**
     * failed counts the purchases that could not be redeemed.
     */
    public record Redemption(int failed) {
    }
}
