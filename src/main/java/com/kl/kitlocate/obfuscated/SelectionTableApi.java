package com.kl.kitlocate.obfuscated;

/**
 * The store type of the selection table.
 */
public interface SelectionTableApi {
}
