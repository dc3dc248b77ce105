package com.kl.kitlocate.obfuscated;

/**
 * What drives a mode's runs: location fixes, motion sampling, or communication with the server.
 */
public enum TriggerType {
    LOCATION,
    MOTION,
    COMMUNICATION
}
