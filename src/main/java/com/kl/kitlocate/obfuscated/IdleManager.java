package com.kl.kitlocate.obfuscated;

/**
 * Gives the idle check, which is the IDLE mode's runner.
 */
public final class IdleManager {

    private static final IdleManager instance = new IdleManager();

    public static IdleManager getInstance() {
        return instance;
    }

    private IdleManager() {
    }

    public AccelerometerLocationTask getIdleChecker() {
        return (AccelerometerLocationTask) LocationMode.IDLE.getRunner();
    }
}
