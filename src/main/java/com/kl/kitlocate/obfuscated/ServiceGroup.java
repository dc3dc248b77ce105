/*
 * Describes the two groups of services, LOCATION and COMMUNICATION, that ServiceManager starts,
 * restarts and stops together. Each constant ties its group to one LocationMode and reads that
 * mode's runner stop flag. It also gives a default start delay and a request code for the group's
 * alarms. Finally it names the preference keys for the enabled flag, the start of the restart
 * window, the restart count within it and the time of the last group start.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.shared.KLConstants;

/**
 * Groups of services that are started and stopped together.
 */
public enum ServiceGroup {

    /**
     * The category of LOCATION service
     */
    LOCATION {
        @Override
        boolean isStopRequested() {
            // True while this mode's runner has a stop requested, as setAlarm does before an
            // immediate start; ServiceManager then skips starting the group until a run ends.
            return getService().getRunner().getStopRequested();
        }

        @Override
        LocationMode getService() {
            return LocationMode.LOCATION;
        }

        @Override
        long getRestartWindow(StorageAccessor storage) {
            // Used as the start delay only when neither an explicit nor a tolerance delay applies.
            return LocationAlertDialog.getResponseTimeMs(storage);
        }

        @Override
        ConfigKey<Boolean> getEnabledKey() {
            return KLConstants.LOCATION_GROUP_ENABLED;
        }

        @Override
        int getPriority() {
            return 1;
        }

        @Override
        ConfigKey<Long> getTimeKey() {
            return KLConstants.LOCATION_RESTART_TIME;
        }

        @Override
        ConfigKey<Integer> getCountKey() {
            return KLConstants.LOCATION_RESTART_COUNT;
        }

        @Override
        ConfigKey<Long> getLastStartKey() {
            return KLConstants.LOCATION_LAST_START;
        }

    },

    /**
     * The category of COMMUNICATION service
     */
    COMMUNICATION {
        @Override
        boolean isStopRequested() {
            return getService().getRunner().getStopRequested();
        }

        @Override
        LocationMode getService() {
            return LocationMode.COMMUNICATION;
        }

        @Override
        long getRestartWindow(StorageAccessor storage) {
            // Zero makes setAlarm start COMMUNICATION at once when no other delay applies, because
            // only delays above 2000 ms get an alarm.
            return 0;
        }

        @Override
        ConfigKey<Boolean> getEnabledKey() {
            return KLConstants.COMMUNICATION_GROUP_ENABLED;
        }

        @Override
        int getPriority() {
            return 2;
        }

        @Override
        ConfigKey<Long> getTimeKey() {
            return KLConstants.COMMUNICATION_RESTART_TIME;
        }

        @Override
        ConfigKey<Integer> getCountKey() {
            return KLConstants.COMMUNICATION_RESTART_COUNT;
        }

        @Override
        ConfigKey<Long> getLastStartKey() {
            return KLConstants.COMMUNICATION_LAST_START;
        }
    };

    abstract boolean isStopRequested();

    abstract LocationMode getService();

    /**
     * @param storage storage to read settings from.
     * @return the default delay before the group's service is started.
     */
    abstract long getRestartWindow(StorageAccessor storage);

    abstract ConfigKey<Boolean> getEnabledKey();

    /**
     * @return the request code used for the group's alarms.
     */
    abstract int getPriority();

    abstract ConfigKey<Long> getTimeKey();

    abstract ConfigKey<Integer> getCountKey();

    abstract ConfigKey<Long> getLastStartKey();
}
