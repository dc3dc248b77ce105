package com.kl.kitlocate.obfuscated;

/**
 * One handler's answer to a service event. Each kind of result merges a list of answers.
 */
public abstract class EventResult {
}
