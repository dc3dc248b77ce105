/*
 * Encodes a boolean flag together with whether it still holds its default, as four states stored
 * as the integer codes 0 to 3. fromCode maps a stored code back and falls back to a state the
 * caller supplies, while fromFlags builds a state from the two booleans.
 */
package com.kl.kitlocate.obfuscated;

public enum FlagState {

    DEFAULT_FALSE(0, false, true),
    DEFAULT_TRUE(1, true, true),
    FALSE(2, false, false),
    TRUE(3, true, false);

    private int code;
    private boolean value;
    private boolean defaultFlag;

    private FlagState(final int code,
                      final boolean value,
                      final boolean defaultFlag) {
        this.code = code;
        this.value = value;
        this.defaultFlag = defaultFlag;
    }

    public boolean getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    /**
     * The codes are distinct, so this works the same as comparing identity; other must not be
     * null.
     */
    public boolean hasSameCode(final FlagState other) {
        return this.getCode() == other.getCode();
    }

    /**
     * Scans all four values in turn. For example, code 7 matches none and returns defaultFlag,
     * which can be null.
     */
    public static FlagState fromCode(final int code,
                                     final FlagState defaultFlag) {
        for (FlagState value: FlagState.values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return defaultFlag;
    }

    public static FlagState fromFlags(final boolean value,
                                      final boolean defaultFlag) {
        if (value) {
            if (defaultFlag) {
                return DEFAULT_TRUE;
            } else {
                return TRUE;
            }
        } else {
            if (defaultFlag) {
                return DEFAULT_FALSE;
            } else {
                return FALSE;
            }
        }
    }

}
