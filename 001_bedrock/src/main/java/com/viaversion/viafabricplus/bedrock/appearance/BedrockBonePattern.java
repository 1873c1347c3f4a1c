/*
 * Matches bone names against a regular expression in two modes: exact, and case-insensitive
 * ("humanoid"). The result for each name is cached per mode in a concurrent map, so repeated
 * lookups skip the matcher.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class BedrockBonePattern {
    private final Pattern exact;
    private final Pattern humanoid;
    private final Map<String, Boolean> exactMatches = new ConcurrentHashMap<>();
    private final Map<String, Boolean> humanoidMatches = new ConcurrentHashMap<>();

    public BedrockBonePattern(final Pattern exact) {
        this.exact = exact;
        // The humanoid variant reuses the exact pattern's source and flags and adds
        // CASE_INSENSITIVE.
        humanoid = Pattern.compile(exact.pattern(), exact.flags() | Pattern.CASE_INSENSITIVE);
    }

    public static BedrockBonePattern wildcard(final String pattern) {
        // Quotes the whole string and closes and reopens the quote around each '*'. For example,
        // "arm*" becomes \Qarm\E.*\Q\E, which matches "armLeft" but not "leftArm", because
        // matches() needs the whole name to fit.
        return new BedrockBonePattern(Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")));
    }

    public Pattern exact() {
        return exact;
    }

    public boolean matches(final String bone, final boolean humanoid) {
        final Map<String, Boolean> matches = humanoid ? humanoidMatches : exactMatches;
        final Boolean cached = matches.get(bone);
        // Two threads may both miss and compute the same name, but they store the same value.
        if (cached != null) return cached;

        final boolean result = (humanoid ? this.humanoid : exact).matcher(bone).matches();
        matches.put(bone, result);
        return result;
    }
}
