#version 330

// The Bedrock lightmap: x is the block light level and y the sky light level. The block is the
// one BedrockLightmapParameters.write lays out: the sunrise colour, the sixteen brightness levels
// four to a vec4, then the scalars, booleans as 1.0 or 0.0.

layout(std140) uniform BedrockLightmapInfo {
    vec4 SkyColor;
    vec4 Levels[4];
    // Sky factor, gamma factor, darkness pulse, night vision.
    vec4 Factors;
    // Neutral sky, End, End flash, underwater.
    vec4 Flags;
};

in vec2 texCoord;

out vec4 fragColor;

float brightness(int level) {
    return Levels[level / 4][level % 4];
}

void main() {
    ivec2 light = clamp(ivec2(texCoord * 16.0), ivec2(0), ivec2(15));
    // A lightning flash of the sky lights it as at noon.
    float skyFactor = Flags.x > 0.5 ? 1.0 : Factors.x;
    // The sunrise colour tints the sky light by its alpha; without one it stays white.
    vec3 sky = brightness(light.y) * skyFactor * mix(vec3(1.0), SkyColor.rgb, SkyColor.a);
    vec3 color = max(vec3(brightness(light.x)), sky);
    // Night vision renormalizes against the strongest channel, as BedrockLightmapMath.lavaNightVision.
    float strongest = max(color.r, max(color.g, color.b));
    if (strongest > 0.0) {
        color *= mix(1.0, 1.0 / strongest, Factors.w);
    }
    color = max(color - vec3(Factors.z), 0.0);
    // The gamma factor lifts the dark end toward 1 - (1 - x)^4.
    vec3 inverse = 1.0 - color;
    color = mix(color, 1.0 - inverse * inverse * inverse * inverse, Factors.y);
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
