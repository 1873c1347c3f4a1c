// Working replacement of the text library's dialog Action: what a dialog button does.
package com.viaversion.viaversion.libs.mcstructs.dialog.action;

public interface Action {
}
