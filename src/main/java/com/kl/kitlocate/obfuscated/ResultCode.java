package com.kl.kitlocate.obfuscated;

/**
 * The outcome of init and of a sync, as the app receives it. The code is the constant's position,
 * so SUCCESS is 0, which merged results treat as no code.
 */
public enum ResultCode {
    SUCCESS,
    UNKNOWN,
    NO_DEVELOPER_KEY,
    DEVELOPER_KEY_INVALID,
    INVALID_JSON_FIELDS_FROM_SERVER,
    INVALID_JSON_OBJECT_FROM_SERVER,
    NO_PERMISSION,
    SERVER_UNKNOWN,
    USER_HACK,
    REST_CLIENT_FAILURE,
    FAILURE_CREATING_CONNECTION_PARAMETERS,
    NO_INTERNET_CONNECTION,
    NO_COMMUNICATION_IN_BACKGROUND,
    COOL_DOWN;

    public int getCode() {
        return ordinal();
    }
}
