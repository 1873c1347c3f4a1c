package com.viaversion.viafabricplus.bedrock;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The Bedrock account the mod is signed in with, as {@link ViaFabricPlusBedrock#account()} holds
 * it: none until {@link #login()} succeeds.
 */
public final class BedrockAccount {
    private volatile BedrockAuthManager account;

    /**
     * The signed-in account, or null.
     */
    public BedrockAuthManager get() {
        return this.account;
    }

    /**
     * Signs in through the sign-in service; a failed sign-in keeps the account there was.
     */
    public void login() {
        try {
            this.account = BedrockAuthManager.login();
        } catch (final RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Bedrock login failed", e);
        }
    }

    /**
     * The account's display name, or null while nobody is signed in.
     */
    public String displayName() {
        final BedrockAuthManager account = this.account;
        return account != null ? account.getDisplayName() : null;
    }
}
