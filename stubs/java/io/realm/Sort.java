package io.realm;

/**
 * Stand-in for Realm's sort order (Realm's native library does not load here).
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
