/*
 * Wraps an ActivityFlags record describing what one feature asks of the next cycle: a feature id,
 * a location bit mask with the delay until the location request, and a motion bit mask with its
 * delay. Features build one per iteration, set bits through request methods that also log a
 * statistic, and lower the delays. The merging constructor folds a list of these into one
 * FEATURE_MANAGER result. It takes the smallest delays and combines the masks of records that fall
 * inside a merge window. It can also escalate flags when locations keep failing.
 */
package com.kl.kitlocate.obfuscated;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.io.Serializable;
import java.util.ArrayList;

public class FeatureParams implements Serializable {

    private static final String LOG_TAG = FeatureParams.class.getSimpleName() + ": ";

    private final String creator;
    /**
     * Every getter and setter reads and writes this record. A record passed to the constructor is
     * used as is, so changes made here are seen by anyone else holding it.
     */
    private final ActivityFlags state;

    public FeatureParams(String tag, FeatureType id) {
        this(tag, id, null);
    }

    public ActivityFlags getState() {
        return state;
    }

    private int getLocationFlags() {
        return state.locationFlags;
    }

    private int getMotionFlags() {
        return state.motionFlags;
    }

    private void setLocationFlags(int locationFlags) {
        state.locationFlags = locationFlags;
    }

    private void setMotionFlags(int motionFlags) {
        state.motionFlags = motionFlags;
    }

    /**
     * The stored id is narrowed to int and looked up with fromId, so an id with no matching
     * constant reads back as UNKNOWN.
     */
    public FeatureType getFeatureType() {
        return FeatureType.fromId((int) state.getFeatureId());
    }

    public FeatureParams(String tag, FeatureType id, ActivityFlags record) {
        creator = tag;
        // A fresh record has empty masks and both delays at Long.MAX_VALUE, the value
        // hasLocationRequest treats as no request.
        if (record == null) {
            state = new ActivityFlags(
                    id.getId(),
                    BitFlags.getInstance().zero(),
                    Long.MAX_VALUE,
                    BitFlags.getInstance().zero(),
                    Long.MAX_VALUE);
        } else {
            state = record;
        }
    }

    // Merges the given feature parameters into the feature manager parameters
    public FeatureParams(StorageAccessor storage, String creator, boolean forceInnerProblemRequest, ArrayList<FeatureParams> recordEntryList, boolean problems) {
        this(creator, FeatureType.FEATURE_MANAGER);
        // The starting delays come from the configured response and motion times, so merging can
        // only lower the result from there.
        setLocationTime(LocationAlertDialog.getResponseTimeMs(storage));
        setMotionTime(MotionTiming.getMotionTime(storage));

        // Lowest (most responsive) time enabled interval
        for (FeatureParams record : recordEntryList) {
            // Example: a default of 120000 with records at 60000 and Long.MAX_VALUE gives a merged
            // location time of 60000.
            setLocationTime(Math.min(getLocationTime(), record.getLocationTime()));
            setMotionTime(Math.min(getMotionTime(), record.getMotionTime()));
        }

        // Parse parameters
        final long mergeWindowTime = GeoMath.secondsToMillis(storage.getFloatConfig(KLConstants.MERGE_WINDOW_SECONDS));
        for (FeatureParams state : recordEntryList) {
            // Each record is saved to storage, whether or not its masks end up merged.
            saveParams(storage, state);
            // Check basic diff
            boolean add;
            // Sooner in time then the merge window
            if (getLocationTime() >= state.getLocationTime()) {
                // After the first loop the merged time is at most every record's time, so this
                // branch catches the records whose time equals it.
                add = true;
            } else {
                // Within merge window?
                if (mergeWindowTime > 0) {
                    // Later records merge only inside the window. With a merged time of 30000 and
                    // a window of 15000, a record at 40000 merges because it is 10000 apart, and
                    // one at 50000 does not. A record with no location request merges whenever the
                    // window is positive. A negative window merges nothing beyond the first
                    // branch.
                    if (state.getLocationTime() != Long.MAX_VALUE) {
                        add = (state.getLocationTime() - getLocationTime()) <= mergeWindowTime;
                    } else {
                        add = true;
                    }
                    // 0 - all inclusive
                } else add = mergeWindowTime == 0;
            }

            if (add) {
                // Only the masks are combined here; the delays were settled by the first loop.
                setLocationFlags(BitFlags.getInstance().combine(getLocationFlags(), state.getLocationFlags()));
                setMotionFlags(BitFlags.getInstance().combine(getMotionFlags(), state.getMotionFlags()));
            }
        }
        if (problems) {
            handleProblem(storage, forceInnerProblemRequest);
        }
    }

    /**
     * Without the problem bit, a forced request resets the stored counter to 0. Otherwise the bit
     * is set here but the counter is not raised, so the check below uses the stored count. With
     * the bit already present, the counter is raised and saved.
     */
    private FeatureParams handleProblem(StorageAccessor storage, boolean forceInnerProblemRequest) {
        int timeoutCounter = storage.getIntPref(KLConstants.LOCATION_PROBLEM_COUNTER);
        if (!hasProblem()) {
            if (!forceInnerProblemRequest) {
                reportProblem(storage, "HandleProblem no location");
            } else {
                // Reset count
                storage.removeKey(KLConstants.LOCATION_PROBLEM_COUNTER);
                timeoutCounter = 0;
            }
        } else {
            ++timeoutCounter;
            storage.setIntPref(KLConstants.LOCATION_PROBLEM_COUNTER, timeoutCounter);
        }

        // Escalates on the first few counts and then periodically. With a first count of 3 and an
        // interval of 5, counts 1 and 2 act, 3 to 5 do not, and then 6, 11 and 16 act. The
        // interval is only used as a divisor once the counter reaches the first count, and it must
        // be nonzero by then.
        if ((timeoutCounter > 0) && ((timeoutCounter < storage.getIntConfig(KLConstants.PROBLEM_REPORT_FIRST_COUNT)) || ((timeoutCounter % storage.getIntConfig(KLConstants.PROBLEM_REPORT_INTERVAL)) == 1))) {
            String value;
            setAvoid(true, "Inner-Problem");
            // Lower location delay (or leave it)
            long min = storage.getLongConfig(KLConstants.PROBLEM_MIN_LOCATION_TIME);
            // A negative minimum leaves the delay as it is. Otherwise the delay is capped, so
            // 90000 with a minimum of 10000 becomes 10000.
            if (min >= 0) {
                setLocationTime(Math.min(getLocationTime(), min));
            }
            value = "Avoid";
            // The thresholds are nested, so each level adds to the one before. Above the open
            // threshold the GPS and Wi-Fi bits are set, above the critical one the critical bit is
            // added too, and above the longer one the long bit as well. The last level reached
            // names the statistic.
            if (timeoutCounter > storage.getIntConfig(KLConstants.PROBLEM_OPEN_THRESHOLD)) {
                setGps(true);
                setWifi(true);
                value = "Open";
                if (timeoutCounter > storage.getIntConfig(KLConstants.PROBLEM_CRITICAL_THRESHOLD)) {
                    setCritical(true);
                    value = "Critical";
                    if (timeoutCounter > storage.getIntConfig(KLConstants.PROBLEM_LONGER_THRESHOLD)) {
                        setLong(true);
                        value = "Longer";
                    }
                }
            }

            // Save the statistic
            storage.saveStatisticSingle("LOCATION_PROBLEM", value + "(" + timeoutCounter + ")", KLConstants.STAT_LOCATION_PROBLEM);
        }
        return this;
    }

    private FeatureParams saveParams(StorageAccessor storage, FeatureParams state) {
        storage.saveRecord(state);
        return this;
    }

    /**
     * Long.MAX_VALUE is the no-request marker set by the constructor.
     */
    public boolean hasLocationRequest() {
        return getLocationTime() != Long.MAX_VALUE;
    }

    public static long getDefaultTime(StorageAccessor storage) {
        return storage.getLongConfig(KLConstants.DEFAULT_LOCATION_TIME);
    }

    public FeatureParams save(StorageAccessor storage) {
        saveParams(storage, this);
        return this;
    }

    @Override
    public String toString() {
        return "FeatureIterationParameters{" +
                "creator='" + creator + '\'' +
                ", featureId=" + getFeatureType() +
                ", locationFlags=" + getLocationFlags() +
                ", locationTime=" + getLocationTime() +
                ", motionFlags=" + getMotionFlags() +
                ", motionTime=" + getMotionTime() +
                '}';
    }

    /**
     * The location mask used by these accessors is laid out as bit 0 GPS, 1 Wi-Fi, 2 long, 3
     * avoid, 4 critical, 5 read through isLocationFlag5Set, 6 always location and 7 problem.
     */
    public boolean hasProblem() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 7);
    }

    private FeatureParams setProblem(boolean enabled, String debugMessage) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 7, enabled));
        return this;
    }

    public boolean isAlwaysLocation() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 6);
    }

    private FeatureParams setAlwaysLocation(boolean enabled) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 6, enabled));
        return this;
    }

    /**
     * The public request methods log a statistic tagged with the creator, feature type and message
     * before setting their bit. The private setters change the bit without logging, which is how
     * the merge's problem escalation sets its flags.
     */
    public FeatureParams requestLong(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_LONG", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_LONG);
        return setLong(true);
    }

    public boolean isLocationFlag5Set() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 5);
    }

    public boolean isCritical() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 4);
    }

    private FeatureParams setCritical(boolean enabled) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 4, enabled));
        return this;
    }

    public boolean isAvoid() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 3);
    }

    public FeatureParams requestCritical(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_CRITICAL", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_CRITICAL);
        return setCritical(true);
    }

    private FeatureParams setAvoid(boolean enabled, String debugMessage) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 3, enabled));
        return this;
    }

    public boolean isLong() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 2);
    }

    public FeatureParams requestWifi(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_WIFI", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_WIFI);
        return setWifi(true);
    }

    private FeatureParams setLong(boolean enabled) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 2, enabled));
        return this;
    }

    public boolean isWifi() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 1);
    }

    public FeatureParams requestAlwaysLocation(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_ALWAYS_LOCATION", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_ALWAYS_LOCATION);
        return setAlwaysLocation(true);
    }

    private FeatureParams setWifi(boolean enabled) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 1, enabled));
        return this;
    }

    public boolean isGps() {
        return BitFlags.getInstance().isBitSet(getLocationFlags(), 0);
    }

    public FeatureParams requestGps(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_GPS", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_GPS);
        return setGps(true);
    }

    private FeatureParams setGps(boolean enabled) {
        setLocationFlags(BitFlags.getInstance().assignBit(getLocationFlags(), 0, enabled));
        return this;
    }

    // Keeps the provider of the given location requested
    public FeatureParams requestRemainProvider(StorageAccessor storage, KLLocationValue location, String debugMessage) {
        if (KLLocationValue.isLocationFound(location)) {
            if (location.isProviderWifi()) {
                requestWifi(storage, "remain_" + debugMessage);
            }
            if (location.isProviderGPS()) {
                requestGps(storage, "remain_" + debugMessage);
            }
        }
        return this;
    }

    public FeatureParams requestMotion(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_MOTION", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_MOTION);
        return setMotion(true);
    }

    /**
     * Motion bit 0: a motion sampling is asked for.
     */
    public boolean isMotion() {
        return BitFlags.getInstance().isBitSet(getMotionFlags(), 0);
    }

    private FeatureParams setMotion(boolean b) {
        setMotionFlags(BitFlags.getInstance().assignBit(getMotionFlags(), 0, b));
        return this;
    }

    public FeatureParams requestAvoid(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_AVOID", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_AVOID);
        return setAvoid(true, debugMessage);
    }

    /**
     * Marks in the statistics where a squelch (or another pause of the features) starts and ends.
     */
    public FeatureParams markStart(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_START", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_SQUELCH);
        return this;
    }

    public FeatureParams markEnd(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_END", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_SQUELCH);
        return this;
    }

    public long getLocationTime() {
        return state.locationTime;
    }

    /**
     * The value is written into the record, and this is returned so calls can be chained.
     */
    public FeatureParams setLocationTime(long locationTime) {
        state.locationTime = locationTime;
        return this;
    }

    public long getMotionTime() {
        return state.motionTime;
    }

    public FeatureParams setMotionTime(long motionTime) {
        state.motionTime = motionTime;
        return this;
    }

    /**
     * Sets bit 7, which hasProblem reads; when a merge is told to handle problems, that bit raises
     * the location problem counter.
     */
    public FeatureParams reportProblem(StorageAccessor storage, String debugMessage) {
        storage.saveStatisticSingle("PARAMS_PROBLEM", creator + "(" + getFeatureType() + ")" + debugMessage, KLConstants.STAT_PARAMS_PROBLEM);
        return setProblem(true, debugMessage);
    }

    /**
     * Both factories have storage build the record, while the constructors build it in memory.
     */
    public static FeatureParams createManagerParams(StorageAccessor storage, String debugMessage) {
        return storage.createRecord(debugMessage, FeatureType.FEATURE_MANAGER);
    }

    public static FeatureParams create(StorageAccessor storage, String tag, FeatureType id) {
        return storage.createRecord(tag, id);
    }
}
