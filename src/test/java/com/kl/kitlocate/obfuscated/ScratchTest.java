package com.kl.kitlocate.obfuscated;

import android.content.Context;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void scratch() {
        Context context = RuntimeEnvironment.getApplication();
        StorageAccessor storage = new StorageAccessor(context);
        KLGeofence geofence = new KLGeofence(32.0853f, 34.7818f, 100f, KLGeofence.Type.IN);
        System.out.println("SCRATCH user=" + geofence.isFromUser() + " server=" + geofence.isFromServer());
        System.out.println("SCRATCH id=" + storage.getGeofenceTime(geofence));
        System.out.println("SCRATCH all=" + storage.loadGeofences().size());
        System.out.println("SCRATCH pushmax=" + storage.getFloatPref(KLConstants.PUSH_RADIUS_MAX_FLAG) + " min=" + storage.getFloatPref(KLConstants.PUSH_RADIUS_MIN_FLAG));
        System.out.println("SCRATCH nearmax=" + storage.getFloatPref(KLConstants.NEAR_RADIUS_MAX_FLAG) + " min=" + storage.getFloatPref(KLConstants.NEAR_RADIUS_MIN_FLAG));
        KLLocationValue near = StorageAccessorTest.fix(context, 32.0857, 34.7818, 20f);
        System.out.println("SCRATCH reached=" + storage.findReachedGeofences(near).size() + " active=" + storage.findActiveGeofences(near).size());
        GeofenceRecord r = geofence.getData();
        System.out.println("SCRATCH type=" + r.getType() + " trig=" + geofence.getTrigger() + " disp=" + r.getExpiryTime() + " in=" + r.getTitle() + " out=" + r.getDescription());
        System.out.println("SCRATCH near lat=" + near.getLatitude() + " found=" + near.isLocationFound() + " n=" + storage.findGeofencesNear(near, 1000).size());
    }
}
