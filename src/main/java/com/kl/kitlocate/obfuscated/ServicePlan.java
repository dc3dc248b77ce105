package com.kl.kitlocate.obfuscated;

import java.util.ArrayList;
import java.util.List;

/**
 * What follows a run of a mode: the starts to schedule, and the filters of the modes to reset.
 */
public class ServicePlan {

    private final LocationMode mode;
    private final List<ScheduledStart> scheduled = new ArrayList<ScheduledStart>();
    private final List<LocationFilter> filters = new ArrayList<LocationFilter>();

    public ServicePlan(final LocationMode mode) {
        this.mode = mode;
    }

    public LocationMode getMode() {
        return mode;
    }

    public void addSchedule(final ScheduledStart start) {
        scheduled.add(start);
    }

    public List<ScheduledStart> getScheduled() {
        return scheduled;
    }

    public void addFilter(final LocationFilter filter) {
        filters.add(filter);
    }

    public List<LocationFilter> getFilters() {
        return filters;
    }
}
