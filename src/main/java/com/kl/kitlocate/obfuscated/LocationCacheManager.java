package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.location.KLRequestedLocation;
import com.kl.kitlocate.obfuscated.Events.EventType;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLFoundLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton that selects, stores and hands out the current location. Synchronized
 * methods lock the instance. storeLocation and requestLocation also share a separate lock and
 * condition, so a waiting requester wakes when a location is stored.
 */
public class LocationCacheManager
{
    final static String LOG_TAG = LocationCacheManager.class.getSimpleName() + ": ";

    private static LocationCacheManager instance = null;

    private final LocationCache cache = new LocationCache(3, 2, 2);
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    private LocationCacheManager() {
    }

    public LocationCache getCache() {
        return cache;
    }

    /**
     * Created lazily under the class lock, so concurrent first calls all get the same instance.
     */
    public synchronized static LocationCacheManager getInstance() {
        if (instance == null) instance = new LocationCacheManager();
        return instance;
    }

    /**
     * Returns true if a stub location is set and stub locations are enabled.
     */
    public synchronized boolean isStubLocationValid(StorageAccessor preferences) {
        // Returns true only when both the preference flag and the config switch are set.
        if (preferences.getBooleanPref(KLConstants.STUB_LOCATION_ACTIVE)) {
            if (preferences.getBooleanConfig(KLConstants.STUB_LOCATION_ENABLED)) {
                return true;
            } else {
                clearStubLocation(preferences, false);
            }
        }
        return false;
    }

    public synchronized void storeStubLocation(Context context, StorageAccessor preferences, KLLocationValue location) {
        // Nothing happens when location is null, when stub locations are disabled, or when it
        // equals the stub already held under 3009L. A repeated identical stub is therefore neither
        // recounted nor logged.
        if (location != null && preferences.getBooleanConfig(KLConstants.STUB_LOCATION_ENABLED) && !location.isEqual(preferences.getLocation(3009L, null))) {
            preferences.setBooleanPref(KLConstants.STUB_LOCATION_ACTIVE, true);
            preferences.deleteAllLocations();
            // A zero or negative accuracy is stored as 10 metres, so the stub never carries a
            // non-positive radius.
            if (location.getAccuracyInMeters(context, false) <= 0.f) {
                location.setAccuracy(10.f);
            }
            preferences.updateLocation(3009L, location);
            preferences.saveStatisticWithCheck("STUB_LOCATION", new String[] { String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracyInMeters(context, false)) }, KLConstants.STATISTICS_STUB_LOCATION);
        }
    }

    public synchronized void clearStubLocation(StorageAccessor preferences, boolean writeStatistics) {
        // The stub flag is always cleared. The statistic and the wipe of the stored locations are
        // left out while stub locations are disabled by config.
        preferences.setBooleanPref(KLConstants.STUB_LOCATION_ACTIVE, false);
        if (preferences.getBooleanConfig(KLConstants.STUB_LOCATION_ENABLED)) {
            if (writeStatistics) {
                preferences.saveStatisticSingle("STUB_LOCATION", "CLEAR", KLConstants.STATISTICS_STUB_LOCATION);
            }
            preferences.deleteAllLocations();
        }
    }

    /**
     * Walks candidates in list order. If best is not a found location, the first candidate seeds
     * it. A later candidate replaces it only when it is strictly more accurate and its overlap
     * ratio with the current best exceeds acceptProbabilityBorder, so a tighter fix elsewhere is
     * not taken. Because of the strict test, the earlier of two equally accurate candidates wins.
     * An empty list returns best unchanged.
     */
    private KLLocationValue pickBestLocation(Context context, ArrayList<KLLocationValue> candidates, KLLocationValue best, float acceptProbabilityBorder) {
        for (KLLocationValue candidate : candidates) {
            if (!KLLocationValue.isLocationFound(best)) { // init best location
                best = candidate;
            } else if (best.getAccuracyInMeters(context, false) > candidate.getAccuracyInMeters(context, false)) { // compare by acc.
                if (GeoMath.locationOverlapRatio(context, candidate, best) > acceptProbabilityBorder) { // comparison by overlap
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Groups candidates by how many of the three sources (last, network, forced) agree within
     * LOCATION_MATCH_DISTANCE. It then picks from the highest group that yields a location. The
     * match flags of the passed candidates are changed. When all three lists are empty it returns
     * null.
     */
    private synchronized KLLocationValue chooseLocation(Context context, StorageAccessor preferences, ArrayList<LocationCandidate> lastCandidates, ArrayList<LocationCandidate> netCandidates, ArrayList<LocationCandidate> forceCandidates) {
        // locations matched by all 3 sources
        ArrayList<KLLocationValue> bestCategory = new ArrayList<KLLocationValue>();
        // locations matched by 2 sources
        ArrayList<KLLocationValue> midCategory = new ArrayList<KLLocationValue>();
        // locations found by one source only
        ArrayList<KLLocationValue> worstCategory = new ArrayList<KLLocationValue>();

        // maximal distance for two locations to count as the same one
        float allowedLocationDiffernce = preferences.getFloatConfig(KLConstants.LOCATION_MATCH_DISTANCE);
        // match the last locations against the network and forced ones
        for (LocationCandidate tempLast : lastCandidates) {
            // compare last and net
            for (LocationCandidate tempNet : netCandidates) {
                // Each last candidate is matched to at most the first network and the first forced
                // candidate in range. A network or forced candidate can still be marked by several
                // last candidates.
                if (GeoMath.distanceWithAccuracy(context, tempNet.getLocation(), tempLast.getLocation(), true, true) <= allowedLocationDiffernce) {
                    tempLast.markMatchedNetwork();
                    tempNet.markMatchedLast();
                    break;
                }
            }
            // compare last and forced
            for (LocationCandidate tempForce : forceCandidates) {
                if (GeoMath.distanceWithAccuracy(context, tempForce.getLocation(), tempLast.getLocation(), true, true) <= allowedLocationDiffernce) {
                    tempLast.markMatchedForced();
                    tempForce.markMatchedLast();
                    break;
                }
            }
            // put the last location into its category
            if (tempLast.isMatchedForced()) {
                if (tempLast.isMatchedNetwork()) { // found by all 3
                    bestCategory.add(tempLast.getLocation());
                } else { // found by last and forced
                    midCategory.add(tempLast.getLocation());
                }
            } else {
                if (tempLast.isMatchedNetwork()) { // found by last and net
                    midCategory.add(tempLast.getLocation());
                } else { // found by last only
                    worstCategory.add(tempLast.getLocation());
                }
            }
        }

        // compare network and forced
        for (LocationCandidate tempNet : netCandidates) {
            // compare net and forced
            for (LocationCandidate tempForce : forceCandidates) {
                if (GeoMath.distanceWithAccuracy(context, tempForce.getLocation(), tempNet.getLocation(), true, true) <= allowedLocationDiffernce) {
                    tempNet.markMatchedForced();
                    tempForce.markMatchedNetwork();
                    break;
                }
            }
            // put the network location into its category
            if (tempNet.isMatchedForced()) {
                if (tempNet.isMatchedLast()) { // found by all 3
                    bestCategory.add(tempNet.getLocation());
                } else { // found by net and forced
                    midCategory.add(tempNet.getLocation());
                }
            } else {
                if (tempNet.isMatchedLast()) { // found by net and last
                    midCategory.add(tempNet.getLocation());
                } else { // found by net only
                    worstCategory.add(tempNet.getLocation());
                }
            }
        }

        // put the forced locations into their categories
        for (LocationCandidate temp : forceCandidates) {
            if (temp.isMatchedNetwork()) {
                if (temp.isMatchedLast()) { // found by all 3
                    bestCategory.add(temp.getLocation());
                } else { // found by forced and net
                    midCategory.add(temp.getLocation());
                }
            } else {
                if (temp.isMatchedLast()) { // found by forced and last
                    midCategory.add(temp.getLocation());
                } else { // found by forced only
                    worstCategory.add(temp.getLocation());
                }
            }
        }

        // sort each category in descending order
        Collections.sort(bestCategory, new Comparator<KLLocationValue>()
        {
            @Override
            public int compare(KLLocationValue lhs, KLLocationValue rhs) {
                return rhs.compareAge(lhs);
            }
        });
        Collections.sort(midCategory, new Comparator<KLLocationValue>()
        {
            @Override
            public int compare(KLLocationValue lhs, KLLocationValue rhs) {
                return rhs.compareAge(lhs);
            }
        });
        Collections.sort(worstCategory, new Comparator<KLLocationValue>()
        {
            @Override
            public int compare(KLLocationValue lhs, KLLocationValue rhs) {
                return rhs.compareAge(lhs);
            }
        });

        // parameter for choosing a new location out
        float bestCategoryLocationDiffernceProbablity = preferences.getFloatConfig(KLConstants.BEST_LOCATION_OVERLAP_RATIO);
        float worstCategoryLocationDiffernceProbablity = preferences.getFloatConfig(KLConstants.WORST_LOCATION_OVERLAP_RATIO);

        // looking what was found in the best category
        KLLocationValue klLocationValue = null;
        if (!bestCategory.isEmpty()) {
            klLocationValue = pickBestLocation(context, bestCategory, null, bestCategoryLocationDiffernceProbablity);
        }

        // looking what was found in midcategory
        if (!KLLocationValue.isLocationFound(klLocationValue) && !midCategory.isEmpty()) {
            // Reuses the best-group overlap ratio. klLocationValue is not a found location here,
            // so the first middle candidate seeds the search.
            klLocationValue = pickBestLocation(context, midCategory, klLocationValue, bestCategoryLocationDiffernceProbablity);
        }

        // looking what was found in the worst category, if not found before
        if (!KLLocationValue.isLocationFound(klLocationValue) && !worstCategory.isEmpty()) {
            // Provider checks come before the accuracy check. For example, a 50 m GPS fix replaces
            // a 20 m fix that is neither GPS nor wifi, with no overlap test.
            for (KLLocationValue temp : worstCategory) {
                if (!KLLocationValue.isLocationFound(klLocationValue)) { // just throw one in
                    klLocationValue = temp;

                } else if (klLocationValue.isProviderWifi() && !temp.isProviderWifi()) { // prefer a non-wifi location
                    klLocationValue = temp;
                } else if (!klLocationValue.isProviderGPS() && temp.isProviderGPS()) { // prefer a gps location
                    klLocationValue = temp;   
                } else if (klLocationValue.getAccuracyInMeters(context, false) > temp.getAccuracyInMeters(context, false)) { // new accuracy
                    if (GeoMath.locationOverlapRatio(context, temp, klLocationValue) > worstCategoryLocationDiffernceProbablity) {
                        klLocationValue = temp;
                    }
                }
            }
        }
        return klLocationValue;
    }

    /**
     * The fresh location is used when nothing is saved, when it lies apart from the saved one, or
     * when isBetterLocation prefers it. Otherwise the saved one is used only if useCaches is set.
     * Whatever is returned is saved again. With useCaches false and nothing better found, the
     * result is null.
     */
    public synchronized KLLocationValue getLocation(Context context, StorageAccessor preferences, boolean forceLocation, boolean useCaches) {
        // use the recent location if there is no saved one, if it differs from the saved one or if it is better
        KLLocationValue last = LocationCacheManager.getLastLocation(context);
        boolean noSavedLocation = !KLLocationValue.isLocationFound(last);
        // With no saved location, any result is saved, even an empty one. Otherwise only a found
        // location within MAX_LOCATION_ACCURACY is saved, and null comes back beyond it.
        KLLocationValue location = getRecentLocation(context, preferences, forceLocation, noSavedLocation);
        boolean saveLocation = false;
        KLLocationValue result = null;
        if (KLLocationValue.isLocationFound(location)) {
            if (noSavedLocation) {
                result = location;
                saveLocation = true;
            } else {
                // Any positive accuracy-adjusted distance counts as a different place. Only 0 or
                // less goes to the better-location comparison.
                if (GeoMath.distanceWithAccuracy(context, location, last, true, true) > 0) { // location differs from the saved one
                    result = location;
                    saveLocation = true;
                } else { // location is nearly the same as the saved one, keep the better one
                    if (LocationAlertDialog.isBetterLocation(context, preferences, last, location)) { // is it better
                        result = location;
                        saveLocation = true;
                    }
                }
            }
        }
        if (!saveLocation && useCaches) {
            // fall back to the saved location
            result = last;
            result.renew();
            result.setSelected(true);
            saveLocation = true;
        }
        if (saveLocation) {
            saveLocation(context, preferences, result);
        }
        return result;
    }

    public synchronized KLLocationValue getRecentLocation(Context context, StorageAccessor preferences, boolean forceNewProviders, boolean save) {
        // Locations older than now minus RECENT_LOCATION_MAX_AGE, widened by the time tolerance,
        // are ignored.
        return findLocation(context, preferences, Clock.getInstance().getCurrentTime() - preferences.getLongConfig(KLConstants.RECENT_LOCATION_MAX_AGE), forceNewProviders, save);
    }

    /**
     * Always asks the foreground providers and always saves, even an empty result.
     */
    public synchronized KLLocationValue getLocationSince(Context context, StorageAccessor preferences, long time) {
        return findLocation(context, preferences, time, true, true);
    }

    /**
     * The window runs from time minus LOCATION_TIME_TOLERANCE to now plus the same tolerance. For
     * example, time 100000, tolerance 5000 and now 200000 give 95000 to 205000.
     */
    public synchronized KLLocationValue getCachedLocation(Context context, StorageAccessor preferences, long time) {
        long klfd = preferences.getLongConfig(KLConstants.LOCATION_TIME_TOLERANCE);
        long minTime = time - klfd;
        long maxTime = Clock.getInstance().getCurrentTime() + klfd;
        long maxAge = preferences.getLongConfig(KLConstants.CACHED_LOCATION_MAX_AGE);
        LocationSources s = this.getCache().snapshotFor(preferences);
        ArrayList<LocationCandidate> lastList = s.getLastLocations().findInRange(minTime, maxTime);
        // check age
        if (maxAge >= 0 && lastList.size() > 0) {
            // sort
            Collections.sort(lastList, new Comparator<LocationCandidate>()
            {
                @Override
                public int compare(LocationCandidate lhs, LocationCandidate rhs) {
                    return rhs.getLocation().compareAge(lhs.getLocation());
                }
            });
            // return the first one if it is not older than the maximal age
            if (!Clock.getInstance().hasElapsed(Clock.getInstance().getCurrentTime(), lastList.get(0).getLocation().getTimestamp(), maxAge)) {
                return lastList.get(0).getLocation();
            }
        }
        KLLocationValue location = chooseLocation(context, preferences, lastList, s.getNetworkLocations().findInRange(minTime, maxTime), s.getForcedLocations().findInRange(minTime, maxTime));
        // Never returns null. When nothing is chosen, an empty value is saved and returned.
        if (location == null) {
            location = new KLLocationValue();
        }
        this.saveLocation(context, preferences, location);
        return location;
    }

    /**
     * A fresh foreground location wins if it is found inside the window; otherwise the caches are
     * used. With save set, the result is always stored, or an empty one if nothing was found.
     * Without save, only a found location within MAX_LOCATION_ACCURACY is stored, and anything
     * else returns null.
     */
    private synchronized KLLocationValue findLocation(Context context, StorageAccessor preferences, long time, boolean forceNewProviders, boolean save) {

        long klfd = preferences.getLongConfig(KLConstants.LOCATION_TIME_TOLERANCE);
        long minTime = time - klfd;
        long maxTime = Clock.getInstance().getCurrentTime() + klfd;

        KLLocationValue location = null;

        // if allowed check foreground location
        if (forceNewProviders) {
            KLLocationValue tmpLoc = new KLLocationValue(context, true);
            // found location was in the given period
            if (KLLocationValue.isLocationFound(tmpLoc) && isWithinRange(tmpLoc, minTime, maxTime)) {
                location = tmpLoc;
                location.setSelected(true);
            }
        }
        // check caches
        if (location == null) {
            LocationSources s = this.getCache().snapshotFor(preferences);
            location = chooseLocation(context, preferences, s.getLastLocations().findInRange(minTime, maxTime), s.getNetworkLocations().findInRange(minTime, maxTime), s.getForcedLocations().findInRange(minTime, maxTime));
        }
        // if should save always or not
        if (save) {
            if (location == null) {
                location = new KLLocationValue(); // empty one
            }
            saveLocation(context, preferences, location);
        } else {
            if (KLLocationValue.isLocationFound(location)) {
                float maxAcc = preferences.getFloatConfig(KLConstants.MAX_LOCATION_ACCURACY);
                // A negative limit disables the check. With a limit of 50, a 40 m fix is kept and
                // a 60 m fix is rejected.
                if (maxAcc < 0 || location.getAccuracyInMeters(context, false) <= maxAcc) {
                    saveLocation(context, preferences, location);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return location;
    }

    /**
     * The cache store runs first, which wakes waiting requesters and fires the found event, then
     * the preferences write. Speeds and the 3001L slot change only for a found location, so an
     * empty value never overwrites them.
     */
    private void saveLocation(Context context, StorageAccessor preferences, KLLocationValue location) {
        // save internally
        getInstance().storeLocation(preferences, location);
        // save in the preferences
        preferences.saveLocationValue(location);
        // update speeds and the actual location
        if (KLLocationValue.isLocationFound(location)) {
            KLSpeedsPackage.updateSpeeds(context, preferences, location);
            preferences.updateLocation(3001L, location);
        }
    }

    private boolean isWithinRange(KLLocationValue location, long minTime, long maxTime) {
        // Both ends of the range are inclusive.
        return (location.getTimestamp() >= minTime) && (location.getTimestamp() <= maxTime);
    }

    /**
     * Returns the latest stored location or an empty one. Unless forceToAlwaysReturnObject is set, an expired location
     * is replaced by an empty one.
     */
    public synchronized static KLLocationValue resolveLocation(Context context, KLLocationValue defaultOne, boolean forceToAlwaysReturnObject) {
        // Falls back to the value under 3001L when no latest location is found. The result is
        // never null.
        StorageAccessor preferences = new StorageAccessor(context);
        defaultOne = preferences.getLatestLocation(defaultOne);
        if (!KLLocationValue.isLocationFound(defaultOne)) {
            defaultOne = preferences.getLocation(3001L, defaultOne);
        }
        if (defaultOne != null) {
            if (!forceToAlwaysReturnObject && defaultOne.isLocationFound() && defaultOne.isExpired(preferences)) {
                defaultOne = new KLLocationValue(); // age check if not desired old location 
            }
        } else {
            defaultOne = new KLLocationValue();
        }
        return defaultOne;
    }

    public synchronized static KLLocationValue getLastLocation(Context context) {
        StorageAccessor preferences = new StorageAccessor(context);
        return preferences.getLatestLocation(null);
    }

    /**
     * A null or empty location is not persisted but still wakes waiters, so requestLocation stops
     * waiting. The event fires only after a successful save, while the lock is still held.
     */
    public synchronized boolean storeLocation(StorageAccessor preferences, KLLocationValue location) {
        lock.lock();
        boolean isStored = false;
        try {
            if (location == null) {
                location = new KLLocationValue();
            }
            if (location.isLocationFound()) {
                isStored = preferences.saveLocation(location);
            }
            condition.signalAll();
            // fire event, after a new location is set
            if (isStored) {
                Dispatcher.getInstance(preferences.getContext()).dispatchAppEvent(preferences.getContext(), EventType.KL_LOCATION_VALUE_FOUND, new LocationFoundPayload(location));
            }
        } finally {
            lock.unlock();
        }
        return isStored;
    }

    /**
     * Does not lock the instance, only the shared lock. Without forceRequestFreshLocation, or when
     * any stored location exists, it returns immediately. Otherwise it waits up to 20 seconds for
     * a location.
     */
    public KLLocationValue requestLocation(StorageAccessor preferences, boolean forceRequestFreshLocation) {
        lock.lock();
        try {
            long maxLockTimeMS = 20000;
            // forceToAlwaysReturnObject keeps even an expired stored location, which then counts
            // as found and skips the fresh request. The value is never null.
            final KLLocationValue cached = LocationCacheManager.resolveLocation(preferences.getContext(), null, true);
            if (!KLLocationValue.isLocationFound(cached) && forceRequestFreshLocation) { //  forceRequest needs to be set TRUE, otherwise old one is returned
                if (!ServiceManager.getInstance().isCategoryEnabled(preferences, ServiceGroup.LOCATION)) {
                    // location category is not enabled: request a single new location and wait for it
                    KLRequestedLocation.getNewSingleLocation().setObjectCallBack(new IKLFoundLocation()
                    {
                        @Override
                        public void foundLocation(KLLocationValue location) {
                            lock.lock();
                            try {
                                condition.signalAll();
                                // update the object the waiting caller returns
                                cached.updateFrom(location);
                            } finally {
                                lock.unlock();
                            }
                        }

                        @Override
                        public void noLocationFound() {
                            lock.lock();
                            try {
                                condition.signalAll();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }).start(preferences.getContext());
                    try {
                        // Ends on a signal, on the 20 s timeout or spuriously. The caller gets
                        // whatever cached holds at that point.
                        condition.await(maxLockTimeMS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    // location category is enabled: wait for a new location to be stored
                    try {
                        condition.await(maxLockTimeMS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    LocationCacheManager.resolveLocation(preferences.getContext(), cached, true);
                }
            }
            return cached;
        } finally {
            lock.unlock();
        }
    }
}
