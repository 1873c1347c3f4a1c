#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// GUI text of Bedrock bitmap fonts. UV1 is the glyph's cell origin and UV3 its size, both in atlas
// pixels, so the fragment shader can keep its samples inside the cell.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in ivec2 UV1;
in vec2 UV3;

out vec4 vertexColor;
out vec2 texCoord0;
flat out ivec2 cellOrigin;
flat out vec2 cellSize;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
    cellOrigin = UV1;
    cellSize = UV3;
}
