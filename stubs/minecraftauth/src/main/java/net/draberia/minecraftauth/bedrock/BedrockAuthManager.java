// Plain stand-in for the sign-in service's Bedrock account (net.draberia.minecraftauth); made locally, it holds no tokens and reaches no network.
package net.draberia.minecraftauth.bedrock;

/**
 * A signed-in Bedrock account as the project holds it: an opaque handle, compared by identity,
 * that carries the account's id and display name.
 */
public final class BedrockAuthManager {
    private final String xuid;
    private final String displayName;

    public BedrockAuthManager(final String xuid, final String displayName) {
        this.xuid = xuid;
        this.displayName = displayName;
    }

    /**
     * The service's sign-in: here an account made locally for this machine's user, with no
     * network.
     */
    public static BedrockAuthManager login() {
        final String name = System.getProperty("user.name", "Player");
        return new BedrockAuthManager(Long.toString(Integer.toUnsignedLong(name.hashCode())), name);
    }

    public String getXuid() {
        return this.xuid;
    }

    public String getDisplayName() {
        return this.displayName;
    }
}
