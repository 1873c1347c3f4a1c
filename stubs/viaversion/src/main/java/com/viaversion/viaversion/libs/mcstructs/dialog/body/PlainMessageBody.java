// Working replacement of the text library's PlainMessageBody: a text block of a width in a dialog's body.
package com.viaversion.viaversion.libs.mcstructs.dialog.body;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public record PlainMessageBody(TextComponent contents, int width) implements DialogBody {
}
