// Stand-in for the game library's Channel (plain, no GPU/window/sound).
package com.mojang.blaze3d.audio;

public class Channel {
}
