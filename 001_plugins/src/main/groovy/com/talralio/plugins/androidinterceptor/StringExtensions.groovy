/*
 * Null-safe emptiness check; a whitespace-only string is not empty.
 */
package com.talralio.plugins.androidinterceptor

class StringExtensions {
    static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty()
    }
}
