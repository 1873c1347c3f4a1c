// Stand-in for the game library's BindGroupLayout (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Entry> entries) {
    public static Builder builder() {
        return new Builder();
    }

    public record Entry(String name, UniformType type) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(final String name, final UniformType type) {
            this.entries.add(new Entry(name, type));
            return this;
        }

        public Builder withSampler(final String name) {
            return this.withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER);
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(this.entries));
        }
    }
}
