package com.kl.kitlocate.obfuscated;

/**
 * Selects service modes.
 */
public interface LocationFilter {
    boolean matches(LocationMode mode);
}
