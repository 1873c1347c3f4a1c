/*
 * Decodes GIF bytes into full-canvas frames and picks the frame due at a given time. decode
 * composites each GIF frame onto one shared ARGB canvas, snapshots the canvas as that frame's
 * pixels, then applies the frame's disposal before the next one is drawn. The constructor fixes
 * the total loop length from the frames' delays, and frame(elapsed) walks those delays to find the
 * frame shown at that moment.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * A GIF animation of the OreUI bundle, decoded into whole frames: each GIF frame is drawn over the
 * canvas at its offset, and its disposal decides what the next one starts from.
 */
public final class OreUiAnimation {
    /** GIF frames without a delay, or with one under 20 ms, show for 100 ms as browsers do. */
    private static final int DEFAULT_DELAY = 100;

    private final int width;
    private final int height;
    private final List<Frame> frames;
    /**
     * Sum of all delays in milliseconds; each delay is at least 20, so with one or more frames it
     * is never zero.
     */
    private final long duration;

    private OreUiAnimation(final int width, final int height, final List<Frame> frames) {
        this.width = width;
        this.height = height;
        // The frame list is copied, but each Frame still holds its own pixel array.
        this.frames = List.copyOf(frames);
        this.duration = frames.stream().mapToLong(Frame::delay).sum();
    }

    public static OreUiAnimation decode(final byte[] gif) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            final var readers = ImageIO.getImageReadersByFormatName("gif");
            // A null stream or no registered GIF reader is reported as an IOException.
            if (input == null || !readers.hasNext()) throw new IOException("No GIF reader");
            final ImageReader reader = readers.next();
            try {
                reader.setInput(input, false);
                // true lets the reader scan the whole stream to count frames; a GIF with none is
                // rejected.
                final int count = reader.getNumImages(true);
                if (count < 1) throw new IOException("Empty GIF animation");
                final BufferedImage first = reader.read(0);
                // The canvas is the larger of the first frame and the logical screen on each axis,
                // so offset frames fit inside it.
                int width = first.getWidth(), height = first.getHeight();
                final Node screen = child(reader.getStreamMetadata() == null ? null
                        : reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                if (screen != null) {
                    width = Math.max(width, attribute(screen, "logicalScreenWidth"));
                    height = Math.max(height, attribute(screen, "logicalScreenHeight"));
                }
                final BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                final List<Frame> frames = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    // Frame 0 was already read for its size and is reused.
                    final BufferedImage image = index == 0 ? first : reader.read(index);
                    final IIOMetadata metadata = reader.getImageMetadata(index);
                    final Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                    final Node descriptor = child(tree, "ImageDescriptor");
                    final Node control = child(tree, "GraphicControlExtension");
                    final int left = descriptor == null ? 0 : attribute(descriptor, "imageLeftPosition");
                    final int top = descriptor == null ? 0 : attribute(descriptor, "imageTopPosition");
                    // delayTime is in hundredths of a second: 5 gives 50 ms, while 1 gives 10 ms,
                    // which is below 20 and becomes 100 ms.
                    final int delay = control == null ? 0 : attribute(control, "delayTime") * 10;
                    // Without a control extension the disposal is "none", which leaves the canvas
                    // as drawn.
                    final String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                    // restoreToPrevious needs the canvas from before this frame is drawn, so it is
                    // copied first.
                    final int[] before = disposal.equals("restoreToPrevious") ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
                    final Graphics2D graphics = canvas.createGraphics();
                    try {
                        graphics.drawImage(image, left, top, null);
                    } finally {
                        graphics.dispose();
                    }
                    // The snapshot is taken after drawing and before disposal, so the frame shows
                    // its own pixels; disposal affects only what the next frame starts from.
                    frames.add(new Frame(canvas.getRGB(0, 0, width, height, null, 0, width), delay < 20 ? DEFAULT_DELAY : delay));
                    // Clears only this frame's rectangle to transparent, clipped to the canvas
                    // edges.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        for (int y = top; y < Math.min(height, top + image.getHeight()); y++) {
                            for (int x = left; x < Math.min(width, left + image.getWidth()); x++) canvas.setRGB(x, y, 0);
                        }
                    } else if (before != null) {
                        canvas.setRGB(0, 0, width, height, before, 0, width);
                    }
                }
                return new OreUiAnimation(width, height, frames);
            } finally {
                // The reader is released whether decoding succeeds or fails.
                reader.dispose();
            }
        } catch (final RuntimeException invalid) {
            // Runtime failures, such as a malformed number in the metadata, come out as
            // IOException, so callers handle one exception type.
            throw new IOException("Invalid GIF animation", invalid);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Frame> frames() {
        return frames;
    }

    /**
     * The frame shown after elapsed milliseconds, looping forever.
     */
    public Frame frame(final long elapsed) {
        // With delays 100 and 200 the loop lasts 300 ms; an elapsed time of 1250 becomes 250,
        // passes the first frame (250 - 100 = 150), and 150 < 200 picks the second.
        long time = Math.floorMod(elapsed, duration);
        for (final Frame frame : frames) {
            if (time < frame.delay) return frame;
            time -= frame.delay;
        }
        return frames.getLast();
    }

    /**
     * Returns the first direct child with that name, or null, including when parent is null.
     */
    private static Node child(final Node parent, final String name) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return node;
        }
        return null;
    }

    /**
     * A missing attribute reads as 0; a non-numeric one throws NumberFormatException, which decode
     * turns into an IOException.
     */
    private static int attribute(final Node node, final String name) {
        final Node value = node.getAttributes().getNamedItem(name);
        return value == null ? 0 : Integer.parseInt(value.getNodeValue());
    }

    /**
     * One whole frame as row-major ARGB pixels, shown for delay milliseconds.
     */
    public record Frame(int[] argb, long delay) {
    }
}
