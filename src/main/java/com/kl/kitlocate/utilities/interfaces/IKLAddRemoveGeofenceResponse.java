package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;

/**
 * Result callbacks for adding or removing a geofence. requestId tells the caller which request
 * finished.
 */
@KitLocateInterface
public interface IKLAddRemoveGeofenceResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when the addition or removal of geofence succeed.
     *
     * @param requestId the id of the request
     * @param geofence  the geofence that has been added or removed
     */
    @KitLocateInterface
    void success(final int requestId, KLGeofence geofence);

    /**
     * Called by KitLocate when the addition or removal of geofence fail.
     *
     * @param requestId the id of the request
     * @param geofence  the geofence which failed to be added or removed
     */
    @KitLocateInterface
    void fail(final int requestId, KLGeofence geofence);
}
