package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Places follows_cursor nodes at the pointer. The result's width and height are the node's new x
 * and y offsets.
 */
public record NativeUiCursorPlacement(float x, float y, boolean inside) {
    /**
     * The node's top left goes to the pointer, pushed back inside the parent when inside is set.
     * Without a known pointer (a negative one) the offsets stay.
     */
    public NativeUiLayout.Size offset(final NativeUiScene.Node node, final NativeUiLayout.Rect bounds,
                                      final NativeUiLayout.Rect parentBounds, final float offsetX, final float offsetY) {
        if (x < 0 || y < 0) return new NativeUiLayout.Size(offsetX, offsetY);
        float left = x;
        float top = y;
        if (inside) {
            left = Math.max(parentBounds.x(), Math.min(left, parentBounds.x() + parentBounds.width() - bounds.width()));
            top = Math.max(parentBounds.y(), Math.min(top, parentBounds.y() + parentBounds.height() - bounds.height()));
        }
        // The box was placed at bounds with offsetX/offsetY, so the new offset moves it by the difference.
        return new NativeUiLayout.Size(offsetX + left - bounds.x(), offsetY + top - bounds.y());
    }
}
