/*
 * Checks the geofence rules that detection relies on, calling KLGeofence directly with no server:
 * timed verification of an entry, default verification counters, trigger use and re-arming, and
 * how a fix is classified against the radius. Each test builds its own geofence at the same centre
 * with a 100 m radius. Trigger tests save the geofence through StorageAccessor first, because
 * consumeTrigger only succeeds for a stored geofence.
 */
package com.kl.kitlocate.class_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kl.kitlocate.Host;
import com.kl.kitlocate.obfuscated.StorageAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The verification timers, triggers and proximity rules that geofence detection rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class KLGeofenceTest {

    private final Context context = Host.app();

    @Test
    public void entryIsVerifiedOverItsCountedTimeWithTolerance() {
        // The entry needs two counted periods of 10 s, so 20 s must pass between the first sample
        // and the one that verifies.
        KLGeofence geofence = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.OUT)
                .setInVerificationCounter(2).setInVerificationTime(10);
        long start = 1_000_000L;
        // The second argument is the sample time in milliseconds and the third is the tolerance in
        // milliseconds; the first sample only records the start.
        assertFalse("the first sample starts the timer", geofence.tryEnter(context, start, 0));
        // After 15 s with no tolerance, 15 000 ms is still short of the 20 000 ms needed.
        assertFalse(geofence.tryEnter(context, start + 15_000, 0));
        // At the same 15 s, a 5 000 ms tolerance lowers the requirement to 20 000 − 5 000 = 15 000
        // ms, which is met.
        assertTrue("2 x 10 s less 5 s of tolerance", geofence.tryEnter(context, start + 15_000, 5_000));
    }

    @Test
    public void unsetCountersVerifyTheCrossingThatFires() {
        // With no counters set, the counter for the crossing that fires the geofence defaults to 1
        // and the other one to 0.
        KLGeofence entry = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN);
        assertEquals(1, entry.getInVerificationCounter(context));
        assertEquals(0, entry.getOutVerificationCounter(context));
        KLGeofence exit = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.OUT).setTrigger(1);
        assertEquals(0, exit.getInVerificationCounter(context));
        assertEquals(1, exit.getOutVerificationCounter(context));
    }

    @Test
    public void triggersAreConsumedOnlyWhenArmedAndStoredAndRearmedWhenSpent() {
        // Trigger 1 means a single use.
        KLGeofence geofence = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN).setTrigger(1);
        // The geofence has not been saved yet, so the trigger is not consumed even though it is
        // armed.
        assertFalse("an unsaved geofence is not consumed", geofence.consumeTrigger());
        new StorageAccessor(context).saveGeofence(geofence);
        assertTrue(geofence.consumeTrigger());
        assertEquals(0, geofence.getTrigger());
        assertFalse("a spent trigger does not fire", geofence.consumeTrigger());
        // applyDefaultTrigger re-arms only a spent trigger (0 back to 1) and returns whether it
        // changed anything.
        assertTrue(geofence.applyDefaultTrigger());
        assertEquals(1, geofence.getTrigger());
        assertFalse("an armed trigger is left as it is", geofence.applyDefaultTrigger());

        // With the always-trigger, consuming never spends it, so two consumptions in a row both
        // succeed.
        KLGeofence always = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN).setTrigger(KLGeofence.getTriggerAlways());
        new StorageAccessor(context).saveGeofence(always);
        assertTrue(always.consumeTrigger() && always.consumeTrigger());
    }

    @Test
    public void fixesAreClassifiedByHowMuchTheyOverlapTheGeofence() {
        KLGeofence geofence = new KLGeofence(32.1f, 34.8f, 100f, KLGeofence.Type.IN);
        StorageAccessor storage = new StorageAccessor(context);
        // The centre fix lies on the geofence centre with 20 m accuracy, so it is wholly inside.
        KLLocationValue centre = new KLLocationValue(context, Host.fix("network", 32.1, 34.8, 20f), false);
        // A latitude step of 0.01° is about 1.1 km, far beyond the 100 m radius even with 20 m
        // accuracy.
        KLLocationValue far = new KLLocationValue(context, Host.fix("network", 32.11, 34.8, 20f), false);
        // 0.00125° of latitude is about 139 m, so the 50 m accuracy circle spans 89–189 m from the
        // centre and straddles the 100 m edge.
        KLLocationValue edge = new KLLocationValue(context, Host.fix("network", 32.10125, 34.8, 50f), false);
        assertEquals(KLGeofence.Proximity.IN, geofence.classify(context, storage, centre, 100f));
        assertEquals(KLGeofence.Proximity.OUT, geofence.classify(context, storage, far, 100f));
        assertEquals(KLGeofence.Proximity.INTERMEDIATE, geofence.classify(context, storage, edge, 100f));
    }
}
