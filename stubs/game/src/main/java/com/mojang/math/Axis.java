// Stand-in for the game library's Axis (plain, no GPU/window/sound).
package com.mojang.math;

public enum Axis {
}
