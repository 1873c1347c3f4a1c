// Stand-in for the sign-in library's GameProfile (plain record).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
