package com.kl.kitlocate.utilities.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Receives detected parkings.
 */
@KitLocateInterface
public interface IKLParkingResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when a parking is detected, with the location of the parking
     */
    @KitLocateInterface
    void parkingDetected(Context context, KLLocationValue location);
}
