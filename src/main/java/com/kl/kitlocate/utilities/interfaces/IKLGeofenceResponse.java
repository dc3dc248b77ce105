package com.kl.kitlocate.utilities.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;

import java.util.ArrayList;

/**
 * Transition callbacks. Each passes a context and the list of geofences involved. The arm
 * callbacks report arm entry or exit, and the plain ones report actual entry or exit.
 */
@KitLocateInterface
public interface IKLGeofenceResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when the geofences arm entry is detected.
     *
     * @param context the context of the geofences arm entry
     * @param armedGeofences the geofences arm with entry transition
     */
    @KitLocateInterface
    void geofenceInArm(Context context, ArrayList<KLGeofence> armedGeofences);

    /**
     * Called by KitLocate when the geofences arm exit is detected.
     *
     * @param context the context of the geofences arm exit
     * @param armedGeofences the geofences arm with exit transition
     */
    @KitLocateInterface
    void geofenceOutArm(Context context, ArrayList<KLGeofence> armedGeofences);

    /**
     * Called by KitLocate when the entry is detected.
     *
     * @param context the context of the entry
     * @param geofences the entered geofences
     */
    @KitLocateInterface
    void geofenceIn(Context context, ArrayList<KLGeofence> geofences);

    /**
     * Called by KitLocate when the exit is detected.
     *
     * @param context the context of the exit
     * @param geofences the exited geofences
     */
    @KitLocateInterface
    void geofenceOut(Context context, ArrayList<KLGeofence> geofences);
}
