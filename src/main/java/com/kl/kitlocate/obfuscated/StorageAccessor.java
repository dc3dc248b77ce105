/*
 * Wraps the stores from ManagerRegistry behind methods bound to one Context, converting between
 * KLGeofence or KLLocationValue and the stored GeofenceRecord or LocationData. Every method
 * fetches the registry singleton at call time and passes the held Context, so all accessors share
 * the same store objects and hold no other state. Beyond plain forwarding, it chooses insert or
 * update for geofences, filters location statistics by configuration, and reshapes statistic
 * parameters. It also either fills a caller-supplied KLLocationValue or creates one.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

public class StorageAccessor {

    /**
     * The only state; it is final, so an accessor always works against the Context it was built
     * with.
     */
    private final Context context;

    public Context getContext() {
        return context;
    }

    public StorageAccessor(Context context) {
        this.context = context;
    }

    /**
     * Saves the changes of still-active geofences and deletes the others. Returns true only if every
     * one succeeded, so an empty list gives true (0 == 0). A null list throws
     * NullPointerException.
     */
    public boolean disposeGeofences(ArrayList<KLGeofence> geofences) {
        // Counts successful saves and deletes alike, so the final comparison means every geofence
        // was handled, not that every one was removed.
        int disposed = 0;
        for (KLGeofence klGeofence : geofences) {
            if (klGeofence.isStillActive()) {
                if (ManagerRegistry.getInstance().getGeofenceStore().saveStoredGeofence(getContext(), klGeofence.getData())) {
                    disposed++;
                }
            } else if (ManagerRegistry.getInstance().getGeofenceStore().deleteGeofence(getContext(), klGeofence.getData())) {
                disposed++;
                // A statistic is written only for the delete path. A failed save of an active
                // geofence logs nothing.
                saveStatisticSingle("GEOFENCING_DISPOSED", String.valueOf(klGeofence.getIDPrimary()), KLConstants.STAT_GEOFENCING_DISPOSED);
            } else {
                // A failed delete is still logged, with "FAIL_" before the primary id (for example
                // "FAIL_42" for id 42), and is not counted.
                saveStatisticSingle("GEOFENCING_DISPOSED", "FAIL_" + String.valueOf(klGeofence.getIDPrimary()), KLConstants.STAT_GEOFENCING_DISPOSED);
            }
        }
        return disposed == geofences.size();
    }

    /**
     * Server geofences are inserted and user geofences updated; one that is neither returns -1
     * without touching the store. A geofence reporting both takes the insert path, since
     * isFromServer is tested first.
     */
    public long saveGeofence(KLGeofence geofence) {
        if (geofence.isFromServer())
            return ManagerRegistry.getInstance().getGeofenceStore().insertGeofence(getContext(), geofence.getData());
        else if (geofence.isFromUser())
            return ManagerRegistry.getInstance().getGeofenceStore().updateGeofence(getContext(), geofence.getData());
        else
            return -1L;
    }

    /**
     * Deletes the geofence, the same as the inactive branch of disposeGeofences.
     */
    public boolean deleteGeofence(KLGeofence geofence) {
        return ManagerRegistry.getInstance().getGeofenceStore().deleteGeofence(getContext(), geofence.getData());
    }

    /**
     * Received is turned into its int through getValue before reaching the store.
     */
    public long countReceivedGeofences(KLGeofence.Received type) {
        return ManagerRegistry.getInstance().getGeofenceStore().countReceivedGeofences(getContext(), type.getValue());
    }

    public int deleteReceivedGeofences(KLGeofence.Received type) {
        return ManagerRegistry.getInstance().getGeofenceStore().deleteReceivedGeofences(getContext(), type.getValue());
    }

    /**
     * Converts the stored records to KLGeofence through KLGeofence.fromDtoList, as the list
     * queries below also do.
     */
    public ArrayList<KLGeofence> loadGeofences() {
        ArrayList<GeofenceRecord> lst = ManagerRegistry.getInstance().getGeofenceStore().loadAllGeofences(getContext());
        return KLGeofence.fromDtoList(lst);
    }

    /**
     * Looks up by received type and code through findGeofenceByUserId, then builds the KLGeofence
     * with KLFactory from whatever record comes back.
     */
    public KLGeofence findGeofenceByReceived(KLGeofence.Received type, String code) {
        GeofenceRecord dto = ManagerRegistry.getInstance().getGeofenceStore().findGeofenceByUserId(getContext(), type.getValue(), code);
        return KLFactory.getInstance().createGeofence(dto);
    }

    public KLGeofence findGeofenceByServerId(String code) {
        GeofenceRecord dto = ManagerRegistry.getInstance().getGeofenceStore().findGeofenceByServerId(getContext(), code);
        return KLFactory.getInstance().createGeofence(dto);
    }

    public KLGeofence findGeofenceById(long id) {
        GeofenceRecord dto = ManagerRegistry.getInstance().getGeofenceStore().findGeofenceById(getContext(), id);
        return KLFactory.getInstance().createGeofence(dto);
    }

    /**
     * radius is passed through unchanged; the store applies it against location.getLocationData().
     */
    public ArrayList<KLGeofence> findGeofencesNear(KLLocationValue location, float radius) {
        ArrayList<GeofenceRecord> lst = ManagerRegistry.getInstance().getGeofenceStore().findGeofencesNear(getContext(), location.getLocationData(), radius);
        return KLGeofence.fromDtoList(lst);
    }

    public ArrayList<KLGeofence> findReachedGeofences(KLLocationValue location) {
        ArrayList<GeofenceRecord> lst = ManagerRegistry.getInstance().getGeofenceStore().findReachedGeofences(getContext(), location.getLocationData());
        return KLGeofence.fromDtoList(lst);
    }

    public ArrayList<KLGeofence> findActiveGeofences(KLLocationValue location) {
        ArrayList<GeofenceRecord> lst = ManagerRegistry.getInstance().getGeofenceStore().findActiveGeofences(getContext(), location.getLocationData());
        return KLGeofence.fromDtoList(lst);
    }

    /**
     * Preference setters take a TimedFlag, while the matching getters below take a ConfigKey of
     * the value type.
     */
    public boolean setStringPref(TimedFlag key, String value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setStringPref(getContext(), key, value);
    }

    public boolean setFloatPref(TimedFlag key, float value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setFloatPref(getContext(), key, value);
    }

    public boolean setIntPref(TimedFlag key, int value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setIntPref(getContext(), key, value);
    }

    public boolean setLongPref(TimedFlag key, long value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setLongPref(getContext(), key, value);
    }

    public boolean setBooleanPref(TimedFlag key, boolean value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setBooleanPref(getContext(), key, value);
    }

    public boolean setValuePref(TimedFlag key, FlagState value) {
        return ManagerRegistry.getInstance().getPreferenceStore().setValuePref(getContext(), key, value);
    }

    public boolean removeKey(TimedFlag key) {
        return ManagerRegistry.getInstance().getPreferenceStore().removeKey(getContext(), key);
    }

    public boolean hasKey(TimedFlag key) {
        return ManagerRegistry.getInstance().getPreferenceStore().hasKey(getContext(), key);
    }

    public long getLongPref(ConfigKey<Long> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getLongPref(getContext(), key);
    }

    public float getFloatPref(ConfigKey<Float> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getFloatPref(getContext(), key);
    }

    public String getStringPref(ConfigKey<String> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getStringPref(getContext(), key);
    }

    public boolean getBooleanPref(ConfigKey<Boolean> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getBooleanPref(getContext(), key);
    }

    public FlagState getValuePref(ConfigKey<FlagState> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getValuePref(getContext(), key);
    }

    public int getIntPref(ConfigKey<Integer> key) {
        return ManagerRegistry.getInstance().getPreferenceStore().getIntPref(getContext(), key);
    }

    /**
     * Only the config store is cleared; preferences, geofences, locations and statistics are left
     * alone.
     */
    public boolean deleteAllConfig() {
        return ManagerRegistry.getInstance().getConfigStore().deleteAllConfig(getContext());
    }

    public long getLongConfig(ConfigFlag<Long> flag) {
        return ManagerRegistry.getInstance().getConfigStore().getLongConfig(getContext(), flag);
    }

    public int getIntConfig(ConfigFlag<Integer> flag) {
        return ManagerRegistry.getInstance().getConfigStore().getIntConfig(getContext(), flag);
    }

    public float getFloatConfig(ConfigFlag<Float> flag) {
        return ManagerRegistry.getInstance().getConfigStore().getFloatConfig(getContext(), flag);
    }

    public String getStringConfig(ConfigFlag<String> flag) {
        return ManagerRegistry.getInstance().getConfigStore().getStringConfig(getContext(), flag);
    }

    public boolean getBooleanConfig(ConfigFlag<Boolean> flag) {
        return ManagerRegistry.getInstance().getConfigStore().getBooleanConfig(getContext(), flag);
    }

    public long countStatisticsByFlag(boolean highPriority) {
        return ManagerRegistry.getInstance().getStatisticsStore().countStatisticsByFlag(getContext(), highPriority);
    }

    public boolean saveAppLaunchStatistic(Date date) {
        return ManagerRegistry.getInstance().getStatisticsStore().saveAppLaunchStatistic(getContext(), date);
    }

    /**
     * Returns false without saving when clm is null, when location statistics are off, or when the
     * case below is not enabled. Example: a found, reused location with
     * CONFIG_SAVE_REUSED_LOCATIONS false is skipped, while a found, fresh one is saved whenever
     * the outer config is on.
     */
    public boolean saveLocationValue(KLLocationValue clm) {
        if (clm == null)
            return false;
        if (!getBooleanConfig(KLConstants.CONFIG_SAVE_LOCATION_STATISTICS))
            return false;

        boolean chkSave = false;
        // Found and fresh always qualifies; found and reused needs the reused-locations config;
        // not found needs the not-found config.
        if (clm.isLocationFound()) {
            if (!clm.isReused())
                chkSave = true;
            else if (getBooleanConfig(KLConstants.CONFIG_SAVE_REUSED_LOCATIONS))
                chkSave = true;
        } else if (getBooleanConfig(KLConstants.CONFIG_SAVE_NOT_FOUND_LOCATIONS))
            chkSave = true;
        if (!chkSave)
            return false;

        // The reused flag is forwarded together with the received time and the location data.
        return ManagerRegistry.getInstance().getStatisticsStore().saveLocationStatistic(getContext(), clm.getReceivedTime(), clm.getLocationData(), clm.isReused());
    }

    /**
     * Writes back only sdr.getState(); the type string given to createRecord is not stored.
     */
    public boolean saveRecord(FeatureParams sdr) {
        return ManagerRegistry.getInstance().getRecordStore().insertRecord(getContext(), sdr.getState());
    }

    public boolean updateLocation(long id, KLLocationValue clm) {
        return ManagerRegistry.getInstance().getLocationStore().updateLocation(getContext(), id, clm.getLocationData());
    }

    /**
     * Reuses clm when given, replacing its data, and otherwise creates a new value through
     * KLFactory; either way the returned object is the one holding the loaded data.
     */
    public KLLocationValue getLocation(long id, KLLocationValue clm) {
        LocationData data = ManagerRegistry.getInstance().getLocationStore().getLocation(getContext(), id);
        if (clm == null) clm = KLFactory.getInstance().createLocationValue(data);
        else clm.setLocationData(data);
        return clm;
    }

    /**
     * The date is formatted with GeoMath.toDisplayDate and sent as the single parameter, paired
     * with STAT_DATE_CHECK.
     */
    public boolean saveOpenStatistic(Date date) {
        return ManagerRegistry.getInstance().getStatisticsStore().saveOpenStatistic(getContext(), new String[]{GeoMath.toDisplayDate(date)}, KLConstants.STAT_DATE_CHECK);
    }

    public long deleteAllStatistics() {
        return ManagerRegistry.getInstance().getStatisticsStore().deleteAllStatistics(getContext());
    }

    public int deleteAllLocations() {
        return ManagerRegistry.getInstance().getLocationStore().deleteAllLocations(getContext());
    }

    public boolean deleteLocation(long id) {
        return ManagerRegistry.getInstance().getLocationStore().deleteLocation(getContext(), id);
    }

    public boolean saveLocation(KLLocationValue clm) {
        return ManagerRegistry.getInstance().getLocationStore().insertLocation(getContext(), clm.getLocationData());
    }

    /**
     * Uses the same fill-or-create pattern as getLocation, with the latest stored entry.
     */
    public KLLocationValue getLatestLocation(KLLocationValue clm) {
        LocationData data = ManagerRegistry.getInstance().getLocationStore().getLatestLocation(getContext());
        if (clm == null) clm = KLFactory.getInstance().createLocationValue(data);
        else clm.setLocationData(data);
        return clm;
    }

    /**
     * useDefault is passed to the store's force parameter.
     */
    public boolean saveStatistic(String type, String[] params, boolean useDefault) {
        return ManagerRegistry.getInstance().getStatisticsStore().saveStatistic(getContext(), type, params, useDefault);
    }

    public boolean saveStatisticWithCheck(String type, String[] params, ConfigFlag<Boolean> flag) {
        return ManagerRegistry.getInstance().getStatisticsStore().saveStatisticWithCheck(getContext(), type, params, flag);
    }

    /**
     * Prepends tag to params: tag "t" with {"a","b"} gives {"t","a","b"}, and null or empty params
     * give {"t"}. The caller's array is copied, not modified.
     */
    public boolean saveStatisticWithTag(String type, String tag, String[] params, ConfigFlag<Boolean> flag) {
        String[] combined = new String[1];
        if (params != null && params.length != 0) {
            combined = new String[params.length + 1];
            System.arraycopy(params, 0, combined, 1, params.length);
        }
        combined[0] = tag;
        return ManagerRegistry.getInstance().getStatisticsStore().saveStatisticWithCheck(getContext(), type, combined, flag);
    }

    /**
     * Wraps value in a one-element array, so the statistic has exactly one parameter.
     */
    public boolean saveStatisticSingle(String type, String value, ConfigFlag<Boolean> flag) {
        return ManagerRegistry.getInstance().getStatisticsStore().saveStatisticWithCheck(getContext(), type, new String[]{value}, flag);
    }

    /**
     * Reads the stored state for flag.getId() and bundles it with type and flag; saveRecord later
     * stores that state again through insertRecord.
     */
    public FeatureParams createRecord(String type, FeatureType flag) {
        ActivityFlags state = ManagerRegistry.getInstance().getRecordStore().findRecord(getContext(), flag.getId());
        return new FeatureParams(type, flag, state);
    }
}
