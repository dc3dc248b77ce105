/*
 * Binds each service mode to its group, trigger type and hosting service class, and derives from
 * the constant's position both its preference ids and its notification id. Callers reach a mode's
 * runner through getRunner, which builds it on first use with the constant's own createRunner and
 * returns that same object afterwards. LOCATION, ALWAYS_LOCATION and COMMUNICATION share
 * KLLocationService, while IDLE and MOTION run in KLAccelerometerService.
 */
package com.kl.kitlocate.obfuscated;

import android.app.Service;

import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;

/**
 * The modes in which the library's services run. Each has its group, the trigger of its runs,
 * the service that hosts it, one runner, and the preferences that track its schedule. The name is
 * the action of the intents that start it.
 */
public enum LocationMode {
    LOCATION(ServiceGroup.LOCATION, TriggerType.LOCATION, KLLocationService.class) {
        @Override
        ServiceRunner createRunner() {
            return new NetworkLocationTask();
        }
    },
    ALWAYS_LOCATION(ServiceGroup.LOCATION, TriggerType.LOCATION, KLLocationService.class) {
        @Override
        ServiceRunner createRunner() {
            return new GpsLocationTask();
        }
    },
    IDLE(ServiceGroup.LOCATION, TriggerType.LOCATION, KLAccelerometerService.class) {
        @Override
        ServiceRunner createRunner() {
            return new AccelerometerLocationTask();
        }
    },
    MOTION(ServiceGroup.LOCATION, TriggerType.MOTION, KLAccelerometerService.class) {
        @Override
        ServiceRunner createRunner() {
            return new MotionLocationTask();
        }
    },
    COMMUNICATION(ServiceGroup.COMMUNICATION, TriggerType.COMMUNICATION, KLLocationService.class) {
        @Override
        ServiceRunner createRunner() {
            // Unlike the other modes, which build a new task, COMMUNICATION hands out the
            // CommunicationManager singleton, so its runner is the object any other getInstance
            // caller also gets.
            return CommunicationManager.getInstance();
        }
    };

    // Preference ids of the modes' keys start here, ten for each mode.
    private static final long KEY_BASE = 1000L;

    private final ServiceGroup group;
    private final TriggerType triggerType;
    private final Class<? extends Service> serviceClass;
    private final ConfigKey<Long> startTimeKey;
    private final ConfigKey<Long> stopTimeKey;
    private final ConfigKey<Long> lastBootKey;
    private final ConfigKey<Long> alarmTimeKey;
    private final ConfigKey<Boolean> activeKey;
    private final ConfigKey<Integer> restartCountKey;
    private ServiceRunner runner;

    LocationMode(final ServiceGroup group, final TriggerType triggerType, final Class<? extends Service> serviceClass) {
        this.group = group;
        this.triggerType = triggerType;
        this.serviceClass = serviceClass;
        // Ids follow the ordinal: LOCATION (0) gets 1000 to 1005 and COMMUNICATION (4) gets 1040
        // to 1045, six of each block of ten. Reordering or inserting constants moves later modes'
        // ids, so their stored schedules would be read under another mode.
        long id = KEY_BASE + 10L * ordinal();
        this.startTimeKey = new ConfigKey<Long>(id, 0L);
        this.stopTimeKey = new ConfigKey<Long>(id + 1, 0L);
        this.lastBootKey = new ConfigKey<Long>(id + 2, 0L);
        this.alarmTimeKey = new ConfigKey<Long>(id + 3, 0L);
        this.activeKey = new ConfigKey<Boolean>(id + 4, false);
        this.restartCountKey = new ConfigKey<Integer>(id + 5, 0);
    }

    abstract ServiceRunner createRunner();

    /**
     * Synchronized so that two threads asking at once cannot both call createRunner; the first
     * runner stays in the field for the life of the constant.
     */
    public synchronized ServiceRunner getRunner() {
        if (runner == null) {
            runner = createRunner();
        }
        return runner;
    }

    public ServiceGroup getGroup() {
        return group;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public Class<? extends Service> getServiceClass() {
        return serviceClass;
    }

    /**
     * The id of the mode's service notification.
     */
    public int getNotificationId() {
        // Position plus one: LOCATION gets 1 and COMMUNICATION 5, so ids stay distinct and none is
        // 0.
        return ordinal() + 1;
    }

    public ConfigKey<Long> getStartTimeKey() {
        return startTimeKey;
    }

    public ConfigKey<Long> getStopTimeKey() {
        return stopTimeKey;
    }

    public ConfigKey<Long> getLastBootKey() {
        return lastBootKey;
    }

    public ConfigKey<Long> getAlarmTimeKey() {
        return alarmTimeKey;
    }

    public ConfigKey<Boolean> getActiveKey() {
        return activeKey;
    }

    public ConfigKey<Integer> getRestartCountKey() {
        return restartCountKey;
    }
}
