#version 330

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

// Bedrock actor materials. The defines mirror the material flags: ALPHA_TEST cuts texels under
// half alpha (a colour mask's alpha is its mask, not cut); COLOR_MASK tints by BedrockTint where the texture alpha marks it (MULTIPLICATIVE_TINT
// multiplies the tint texture instead); MASKED_MULTITEXTURE and USE_MULTITEXTURE blend extra
// layers over the base; PATTERN draws banner layers from the pattern atlas; GLINT adds the two
// scrolling glint layers; USE_EMISSIVE lets low-alpha texels glow; PLAYER_NEAR_FADE fades the body
// right in front of the camera; GUI_PORTRAIT keeps the texture alpha.

uniform sampler2D Sampler0;

#if defined(COLOR_MASK) || defined(COLOR_SECOND_TEXTURE)
layout(std140) uniform BedrockTintInfo {
    vec4 BedrockTint;
};
#endif
#if defined(PATTERN) || defined(MULTIPLICATIVE_TINT)
uniform sampler2D BedrockPatternTexture;
#endif
#ifdef PATTERN
layout(std140) uniform BedrockPatternInfo {
    vec4 PatternCount;
    vec4 PatternLayers[14];
};
#endif
#ifdef MASKED_MULTITEXTURE
uniform sampler2D BedrockMaskTexture;
#endif
#ifdef USE_MULTITEXTURE
uniform sampler2D BedrockSecondTexture;
uniform sampler2D BedrockThirdTexture;
#endif
#ifdef GLINT
uniform sampler2D BedrockGlintTexture;
layout(std140) uniform BedrockGlintInfo {
    vec4 GlintColor;
    vec4 GlintFirstLayer;
    vec4 GlintSecondLayer;
    vec4 GlintRotation;
};

vec2 glintUv(vec2 uv, vec4 layer, float angle) {
    vec2 scaled = uv * layer.zw;
    return vec2(cos(angle) * scaled.x - sin(angle) * scaled.y, sin(angle) * scaled.x + cos(angle) * scaled.y) + layer.xy;
}
#endif

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;
#ifdef GLINT
in vec2 glintCoord;
#endif

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
#if defined(ALPHA_TEST) && !defined(COLOR_MASK)
    if (color.a < 0.5) {
        discard;
    }
#endif
#ifdef MASKED_MULTITEXTURE
    vec4 mask = texture(BedrockMaskTexture, texCoord0);
    color.rgb = mix(color.rgb, mask.rgb, mask.a);
#endif
#ifdef USE_MULTITEXTURE
    vec4 second = texture(BedrockSecondTexture, texCoord0);
    vec4 third = texture(BedrockThirdTexture, texCoord0);
    color.rgb = mix(color.rgb, second.rgb, second.a);
    color.rgb = mix(color.rgb, third.rgb, third.a);
#endif
#ifdef MULTIPLICATIVE_TINT
    color.rgb *= mix(vec3(1.0), texture(BedrockPatternTexture, texCoord0).rgb * BedrockTint.rgb, texture(BedrockPatternTexture, texCoord0).a);
#elif defined(COLOR_MASK)
    color.rgb = mix(color.rgb, color.rgb * BedrockTint.rgb, color.a);
    color.a = 1.0;
#endif
#ifdef COLOR_SECOND_TEXTURE
    color.rgb *= BedrockTint.rgb;
#endif
#ifdef PATTERN
    for (int layer = 0; layer < int(PatternCount.x); layer++) {
        vec4 bounds = PatternLayers[layer * 2];
        vec4 pattern = texture(BedrockPatternTexture, mix(bounds.xy, bounds.zw, fract(texCoord0)));
        color.rgb = mix(color.rgb, pattern.rgb * PatternLayers[layer * 2 + 1].rgb, pattern.a);
    }
#endif
#ifdef USE_EMISSIVE
    float lit = color.a;
    color.a = 1.0;
#endif
    color *= vertexColor * ColorModulator;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
#ifdef USE_EMISSIVE
    color.rgb = color.rgb * mix(vec3(1.0), lightMapColor.rgb, lit);
#else
    color *= lightMapColor;
#endif
#ifdef GLINT
    vec3 glint = texture(BedrockGlintTexture, glintUv(glintCoord, GlintFirstLayer, GlintRotation.x)).rgb
        + texture(BedrockGlintTexture, glintUv(glintCoord, GlintSecondLayer, GlintRotation.y)).rgb;
#ifdef GLINT_LIGHTMAP
    glint *= lightMapColor.rgb;
#endif
    color.rgb += glint * GlintColor.rgb;
#endif
#ifdef PLAYER_NEAR_FADE
    color.a *= clamp((sphericalVertexDistance - 0.5) / 0.5, 0.0, 1.0);
#endif
#ifndef GUI_PORTRAIT
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
#else
    fragColor = color;
#endif
}
