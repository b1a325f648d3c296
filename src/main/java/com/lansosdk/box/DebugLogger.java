package com.lansosdk.box;

/**
 * Debug log helper held by a pad; keeps the tag its messages would use.
 */
final class DebugLogger {
    private final String tag;

    DebugLogger(String tag) {
        this.tag = tag;
    }
}
