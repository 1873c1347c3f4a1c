// Working replacement of the text library's dialog Input: a control under the key its value is sent back with.
package com.viaversion.viaversion.libs.mcstructs.dialog;

import com.viaversion.viaversion.libs.mcstructs.dialog.input.InputControl;

public record Input(String key, InputControl control) {
}
