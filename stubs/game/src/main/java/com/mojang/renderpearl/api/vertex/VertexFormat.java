// Stand-in for the game library's VertexFormat (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int stride;

    private VertexFormat(final List<VertexFormatElement> elements, final int stride) {
        this.elements = elements;
        this.stride = stride;
    }

    public static Builder builder(final int stride) {
        return new Builder(stride);
    }

    public List<VertexFormatElement> getElements() {
        return this.elements;
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final int stride;
        private int offset;

        Builder(final int stride) {
            this.stride = stride;
        }

        public Builder addAttribute(final String name, final GpuFormat format) {
            this.elements.add(new VertexFormatElement(name, format, this.offset));
            this.offset += format.size();
            return this;
        }

        public Builder add(final String name, final GpuFormat format) {
            return this.addAttribute(name, format);
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(this.elements), Math.max(this.stride, this.offset));
        }
    }
}
