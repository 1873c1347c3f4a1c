// Stand-in for the game's client class ScreenRectangle (plain).
package net.minecraft.client.gui.navigation;

import net.minecraft.util.Mth;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int right() {
        return this.left + this.width;
    }

    public int bottom() {
        return this.top + this.height;
    }

    public boolean containsPoint(final int x, final int y) {
        return x >= this.left && x < this.right() && y >= this.top && y < this.bottom();
    }

    public @Nullable ScreenRectangle intersection(final ScreenRectangle other) {
        final int left = Math.max(this.left, other.left);
        final int top = Math.max(this.top, other.top);
        final int right = Math.min(this.right(), other.right());
        final int bottom = Math.min(this.bottom(), other.bottom());
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }

    public ScreenRectangle transformMaxBounds(final Matrix3x2fc pose) {
        final Vector2f a = pose.transformPosition(this.left, this.top, new Vector2f());
        final Vector2f b = pose.transformPosition(this.right(), this.top, new Vector2f());
        final Vector2f c = pose.transformPosition(this.left, this.bottom(), new Vector2f());
        final Vector2f d = pose.transformPosition(this.right(), this.bottom(), new Vector2f());
        final float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        final float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        final float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        final float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        return new ScreenRectangle(Mth.floor(minX), Mth.floor(minY), Mth.ceil(maxX - minX), Mth.ceil(maxY - minY));
    }

    public ScreenRectangle transformAxisAligned(final Matrix3x2fc pose) {
        final Vector2f min = pose.transformPosition(this.left, this.top, new Vector2f());
        final Vector2f max = pose.transformPosition(this.right(), this.bottom(), new Vector2f());
        return new ScreenRectangle(Mth.floor(Math.min(min.x, max.x)), Mth.floor(Math.min(min.y, max.y)), Mth.floor(Math.abs(max.x - min.x)), Mth.floor(Math.abs(max.y - min.y)));
    }
}
