#version 330

#moj_import <minecraft:light.glsl>
#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Bedrock actor vertices: the entity vertex layout, lit by the two world lights unless
// IGNORE_LIGHTING, with the lightmap and hurt overlay looked up per vertex.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

out float sphericalVertexDistance;
out float cylindricalVertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;
#ifdef GLINT
out vec2 glintCoord;
#endif

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    sphericalVertexDistance = fog_spherical_distance(Position);
    cylindricalVertexDistance = fog_cylindrical_distance(Position);
#ifdef IGNORE_LIGHTING
    vertexColor = Color;
    lightMapColor = vec4(1.0);
#else
    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, Color);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
#endif
    overlayColor = texelFetch(Sampler1, UV1, 0);
    // The draw's texture matrix carries the type's UV transform. A glint type's transform places
    // its glint, so the texture keeps the model's coordinates.
#ifdef GLINT
    texCoord0 = UV0;
    glintCoord = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
#else
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
#endif
}
