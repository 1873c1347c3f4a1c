// Working replacement of the text library's DialogBody: one element of a dialog's body.
package com.viaversion.viaversion.libs.mcstructs.dialog.body;

public interface DialogBody {
}
