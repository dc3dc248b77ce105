package com.kl.kitlocate.obfuscated;

/**
 * The type of a statistics row, stored as its code. Types from the high-priority threshold up are
 * the important updates that ride along with each sync; the others are uploaded in batches.
 * Codes from the custom range start up are custom statistics of other versions.
 */
public enum EventType {
    CUSTOM(0),
    APP_LAUNCH(1),
    IMM_OPEN(2),
    LOCATION(3),
    USER_EVENT(4),
    USER_EVENT_FORCE(10);

    private static final int HIGH_PRIORITY_THRESHOLD = 10;
    private static final int CUSTOM_RANGE_START = 1000;

    private final int code;

    EventType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isHighPriority() {
        return code >= HIGH_PRIORITY_THRESHOLD;
    }

    public static int getHighPriorityThreshold() {
        return HIGH_PRIORITY_THRESHOLD;
    }

    public static int getCustomRangeStart() {
        return CUSTOM_RANGE_START;
    }
}
