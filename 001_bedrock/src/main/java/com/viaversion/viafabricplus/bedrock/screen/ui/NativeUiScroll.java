package com.viaversion.viafabricplus.bedrock.screen.ui;

/** Scroll range and scrollbar thumb of a laid-out scroll_view. */
public final class NativeUiScroll {
    private NativeUiScroll() {
    }

    /**
     * The thumb part as laid out, and where it sits for the scroll offset on its track; the axis
     * and the scroll range map a pointer on the track back to an offset.
     */
    public record Model(NativeUiLayout.Box originalThumb, NativeUiLayout.Rect thumb, NativeUiLayout.Rect track, boolean horizontal, float maximum) {
        /** The pointer's coordinate on the scroll axis. */
        public float pointer(final double x, final double y) {
            return (float) (this.horizontal ? x : y);
        }

        /** Where the thumb starts on the scroll axis. */
        public float start() {
            return this.horizontal ? this.thumb.x() : this.thumb.y();
        }

        /** The thumb's length on the scroll axis. */
        public float extent() {
            return this.horizontal ? this.thumb.width() : this.thumb.height();
        }

        public boolean containsThumb(final double x, final double y) {
            return this.thumb.contains(x, y);
        }

        public boolean containsTrack(final double x, final double y) {
            return this.track.contains(x, y);
        }

        /**
         * The offset that puts the thumb's grab point, that far into the thumb, under the pointer;
         * the thumb stays on its track.
         */
        public float offsetAt(final float pointer, final float grab) {
            final float trackStart = this.horizontal ? this.track.x() : this.track.y();
            final float travel = (this.horizontal ? this.track.width() : this.track.height()) - extent();
            if (travel <= 0 || this.maximum <= 0) return 0;
            return this.maximum * Math.clamp((pointer - grab - trackStart) / travel, 0F, 1F);
        }
    }

    /** A scroll view scrolls sideways only when its thumb is draggable horizontally. */
    public static boolean horizontal(final NativeUiLayout.Box view) {
        final NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        return thumb != null && thumb.node().string("draggable", "vertical").equals("horizontal");
    }

    /** How far the content reaches past the viewport on the scroll axis, at least 0. */
    public static float maximum(final NativeUiLayout.Box view) {
        final boolean horizontal = horizontal(view);
        final float overflow = horizontal
            ? view.content().width() - view.scrollViewport().width()
            : view.content().height() - view.scrollViewport().height();
        return Math.max(0, overflow);
    }

    /**
     * The first box by that name below the given one, depth first; nested scroll views are not
     * entered. An empty name finds nothing.
     */
    public static NativeUiLayout.Box descendant(final NativeUiLayout.Box box, final String name) {
        if (name.isEmpty()) return null;
        for (final NativeUiLayout.Box child : box.children()) {
            if (child.node().name().equals(name)) return child;
            if (child.node().scroll()) continue;
            final NativeUiLayout.Box nested = descendant(child, name);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Null without a thumb. The thumb spans the track in the ratio of viewport to content and
     * moves along it with the offset; with nothing to scroll it fills the track.
     */
    public static Model model(final NativeUiLayout.Box view, final float offset) {
        final NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        if (thumb == null) return null;
        final NativeUiLayout.Box trackBox = descendant(view, view.node().string("scrollbar_track", ""));
        final NativeUiLayout.Rect track = trackBox == null ? thumb.bounds() : trackBox.bounds();
        final boolean horizontal = horizontal(view);
        final float trackExtent = horizontal ? track.width() : track.height();
        final float viewportExtent = horizontal ? view.scrollViewport().width() : view.scrollViewport().height();
        final float contentExtent = horizontal ? view.content().width() : view.content().height();
        final float maximum = maximum(view);
        final float extent = contentExtent <= 0 ? trackExtent
            : Math.min(trackExtent, trackExtent * Math.min(1, viewportExtent / contentExtent));
        final float position = maximum <= 0 ? 0 : (trackExtent - extent) * Math.clamp(offset / maximum, 0, 1);
        return new Model(thumb, horizontal
            ? new NativeUiLayout.Rect(track.x() + position, track.y(), extent, track.height())
            : new NativeUiLayout.Rect(track.x(), track.y() + position, track.width(), extent), track, horizontal, maximum);
    }
}
