/*
 * Decides whether a path matches any of a fixed set of glob patterns; the constructor turns each
 * glob into a regex with Utils.createRegexFromGlob and compiles it.
 */
package com.talralio.plugins.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PathMatcher {
    private final Map<String, PathInfo> paths = new HashMap<>();

    public PathMatcher(String[] pathStrings) {
        for (String ps : pathStrings) {
            // Keyed by the regex text, so globs that yield the same regex are stored once.
            paths.put(Utils.createRegexFromGlob(ps),
                    new PathInfo(Pattern.compile(Utils.createRegexFromGlob(ps))));
        }
    }

    /**
     * Tests each stored pattern against the whole path; with no patterns, every path is rejected.
     */
    public boolean pathAllowed(String path) {
        for (String key : paths.keySet()) {
            PathInfo pi = paths.get(key);
            if (pi.matcher.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static class PathInfo {
        Pattern matcher;
        public PathInfo(Pattern matcher) {
            this.matcher = matcher;
        }
    }
}
