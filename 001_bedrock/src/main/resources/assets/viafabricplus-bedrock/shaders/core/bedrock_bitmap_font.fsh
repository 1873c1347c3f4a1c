#version 330

#moj_import <minecraft:dynamictransforms.glsl>

// Plain pages take the nearest texel of the cell; BITMAP_SMOOTH filters between texels inside the
// cell; BITMAP_COVERAGE reads glyph coverage from the red channel as alpha.

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;
flat in ivec2 cellOrigin;
flat in vec2 cellSize;

out vec4 fragColor;

void main() {
    vec2 atlas = vec2(textureSize(Sampler0, 0));
    vec2 low = (vec2(cellOrigin) + 0.5) / atlas;
    vec2 high = (vec2(cellOrigin) + cellSize - 0.5) / atlas;
    vec2 uv = clamp(texCoord0, low, high);
#if defined(BITMAP_SMOOTH) || defined(BITMAP_COVERAGE)
    vec4 texel = texture(Sampler0, uv);
#else
    vec4 texel = texelFetch(Sampler0, ivec2(uv * atlas), 0);
#endif
#ifdef BITMAP_COVERAGE
    texel = vec4(1.0, 1.0, 1.0, texel.r);
#endif
    vec4 color = texel * vertexColor * ColorModulator;
    if (color.a < 0.1) {
        discard;
    }
    fragColor = color;
}
