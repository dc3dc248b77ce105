package com.kl.kitlocate.obfuscated;

import android.app.Service;

import java.util.HashMap;

/**
 * Binds a service instance to the number of pending starts of each mode it handles.
 * Used by ServiceManager to decide when the service can be stopped.
 */
public final class ServicePackage {

    private final Service service;
    /**
     * Only positive counts are stored. A mode whose count reaches zero is removed.
     */
    private final HashMap<LocationMode, Integer> counts;


    /**
     * Creates a new instance.
     */
    public ServicePackage(Service service) {
        this.service = service;
        counts = new HashMap<LocationMode, Integer>();
    }


    /**
     * Called for each start intent of a mode addressed to this service.
     */
    public void increment(LocationMode serviceType) {
        if (counts.containsKey(serviceType)) {
            int last = counts.get(serviceType);
            counts.put(serviceType, last+1);
        } else {
            counts.put(serviceType, 1);
        }
    }

    /**
     * @return whether any mode still has pending starts.
     */
    public boolean decrement(LocationMode serviceType) {
        // Decrementing a mode without a count changes nothing, but the result still reflects the
        // other modes.
        if (counts.containsKey(serviceType)) {
            int count = counts.get(serviceType) - 1;
            if (count > 0) {
                counts.put(serviceType, count);
            } else {
                counts.remove(serviceType);
            }
        }
        return hasActiveTasks();
    }

    public boolean hasActiveTasks() {
        for (int count : counts.values()) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the service.
     */
    public Service getService() {
        return service;
    }

    /**
     * @return the count of the given mode in brackets, followed by the counts of the other modes.
     */
    public String describeCounts(LocationMode serviceType) {
        String mainTasks = "";
        String otherTasks = "";
        // HashMap order is unspecified, so the order of the other modes varies. Example: LOCATION
        // 2 and COMMUNICATION 1, asked for LOCATION, gives [LOCATION-2](COMMUNICATION-1). A mode
        // without a count gives [].
        for (LocationMode key : counts.keySet()) {
            if (serviceType.equals(key)) {
                mainTasks += key.name() + "-" + counts.get(key);
            } else {
                otherTasks += "(" + key.name() + "-" + counts.get(key) + ")";
            }
        }
        return "[" + mainTasks + "]" + otherTasks;
    }

}
