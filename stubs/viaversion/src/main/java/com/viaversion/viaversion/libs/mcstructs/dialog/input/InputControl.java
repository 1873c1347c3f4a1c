// Working replacement of the text library's dialog InputControl: the kind of control a dialog input shows.
package com.viaversion.viaversion.libs.mcstructs.dialog.input;

public interface InputControl {
}
