package com.common.util.check;

import java.util.Objects;

/**
 * Stand-in for the null checks of a utility library that no registry serves.
 */
public final class Checks {

    /** Throws NullPointerException when the reference is null. */
    public static void assertNotNull(Object reference) {
        Objects.requireNonNull(reference);
    }
}
