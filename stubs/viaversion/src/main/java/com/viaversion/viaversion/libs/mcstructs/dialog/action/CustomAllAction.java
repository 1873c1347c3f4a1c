// Working replacement of the text library's CustomAllAction: sends a custom click to the server with all input values and fixed additions.
package com.viaversion.viaversion.libs.mcstructs.dialog.action;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;

public record CustomAllAction(Identifier id, CompoundTag additions) implements Action {
}
