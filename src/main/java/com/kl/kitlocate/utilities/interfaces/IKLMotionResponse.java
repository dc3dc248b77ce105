package com.kl.kitlocate.utilities.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.interfaces.KLMotionDetection;

import java.util.HashMap;

/**
 * Receives changes of the detected motion states.
 */
@KitLocateInterface
public interface IKLMotionResponse extends IKLAbstractResponse {
    /**
     * Called by KitLocate when a motion state changes
     */
    @KitLocateInterface
    void onMotionStateChanged(Context context, HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> states);
}
