package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The signed-in account's Minecoin balance in the top right corner of a store screen. It only
 * shows what the marketplace answers; without an answer it shows no coins. Clicking asks again.
 */
public final class BedrockMinecoinWallet {
    private final Button balance;
    private BedrockAuthManager account;
    private CompletableFuture<Integer> loading;
    private Integer coins;

    public BedrockMinecoinWallet(final Screen screen) {
        // Same width rule as the room BedrockScreenLayout.title leaves on the right.
        final int width = Math.min(120, Math.max(24, (screen.width - 140) / 2 - 38));
        this.balance = Button.builder(Component.empty(), button -> this.refresh())
            .bounds(screen.width - width - BedrockScreenLayout.MARGIN, 5, width, 20).build();
        this.refresh();
    }

    public List<AbstractWidget> buttons() {
        return List.of(this.balance);
    }

    /** Takes a finished lookup; a failed one or another account counts as no coins. */
    public void tick() {
        if (this.loading != null && this.loading.isDone()) {
            final BedrockAuthManager current = ViaFabricPlusBedrock.impl().account().get();
            this.coins = current == this.account && !this.loading.isCompletedExceptionally() ? this.loading.join() : null;
            this.loading = null;
            this.update();
        }
    }

    public void refresh() {
        this.account = ViaFabricPlusBedrock.impl().account().get();
        this.coins = null;
        this.loading = this.account == null ? null : BedrockMarketplaceTransactions.balance(this.account);
        this.update();
    }

    private void update() {
        this.balance.active = this.loading == null;
        this.balance.setMessage(Component.literal(this.loading != null ? "..." : (this.coins == null ? 0 : this.coins) + " \u25C6"));
    }
}
