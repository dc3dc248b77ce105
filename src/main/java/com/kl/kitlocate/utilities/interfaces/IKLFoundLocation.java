package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Receives the result of a requested location.
 */
@KitLocateInterface
public interface IKLFoundLocation {
    /**
     * Called by KitLocate when a location is found
     */
    @KitLocateInterface
    void foundLocation(KLLocationValue location);

    /**
     * Called by KitLocate when the request ends without a location
     */
    @KitLocateInterface
    void noLocationFound();
}
