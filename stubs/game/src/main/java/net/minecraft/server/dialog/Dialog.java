// Stand-in for the game's interface net.minecraft.server.dialog.Dialog.
package net.minecraft.server.dialog;

import net.minecraft.network.chat.Component;

public interface Dialog {
    Component title();
}
