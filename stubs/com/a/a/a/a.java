package com.a.a.a;

/**
 * Stand-in for the argument precondition of an obfuscated utility library that no registry serves.
 */
public final class a {

    /** Throws IllegalArgumentException when the expression is false. */
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
