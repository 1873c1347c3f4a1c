// Stand-in for the game library's GameProfile (plain, no GPU/window/sound).
package com.mojang.authlib;

import java.util.UUID;

// Stand-in for the sign-in library's GameProfile (plain record).
public record GameProfile(UUID id, String name) {
}
