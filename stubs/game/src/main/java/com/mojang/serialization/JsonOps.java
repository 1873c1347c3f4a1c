// Stand-in for the game library's JsonOps (plain, no GPU/window/sound).
package com.mojang.serialization;

public class JsonOps {
}
