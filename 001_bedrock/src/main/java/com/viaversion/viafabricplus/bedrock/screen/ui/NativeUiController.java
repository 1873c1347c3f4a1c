/*
 * A screen uses this interface to get its title and root node, to validate controls, and to report
 * each node activation as STAY, CLOSE or REPLACED. cancel and failed end the interaction. Default
 * methods make the dialog clearing, text inputs and refresh hooks opt-in. Inputs address text
 * fields and sliders by index.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/** Controller behind a native UI screen. */
public interface NativeUiController {
    String title();

    NativeUiScene.Node root();

    void validateVisibleControls();

    void validateResponseControls(List<NativeUiScene.Node> controls);

    boolean current();

    Activation activate(NativeUiScene.Node node);

    void cancel();

    void failed(RuntimeException error);

    default boolean clearDialog() {
        return false;
    }

    default boolean renderHud() {
        return true;
    }

    /** By default dismissing the screen cancels the controller and closes it. */
    default Activation dismiss() {
        cancel();
        return Activation.CLOSE;
    }

    default Inputs inputs() {
        // A null return means the screen has no editable inputs.
        return null;
    }

    default void refresh() {}

    default boolean refreshRequested() {
        return false;
    }

    enum Activation {
        STAY,
        CLOSE,
        REPLACED
    }

    interface Inputs {
        int maxLength(int index);

        String text(int index);

        String placeholder(int index);

        boolean setText(int index, String text);

        boolean isSlider(int index);

        void slide(int index, double value);

        void adjust(int index, int delta);
    }
}
