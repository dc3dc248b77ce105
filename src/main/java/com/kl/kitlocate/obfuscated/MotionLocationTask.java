package com.kl.kitlocate.obfuscated;

import android.app.Service;
import android.content.Context;

import com.kl.kitlocate.interfaces.KLMotionDetection;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MotionLocationTask extends BaseLocationTask {

    private static final String LOG_TAG = MotionLocationTask.class.getSimpleName() + ": ";

    private final MotionSample sample = new MotionSample();
    // The detector judges the last three samplings.
    private final MotionDetector detector = new MotionDetector(3);

    /**
     * The sensor stays attached between runs and stops when the service lets the mode go.
     */
    @Override
    protected void onServiceReleased(Service service) {
        sample.detach();
    }

    @Override
    protected TaskOutcome fetchLocation(Service service, StorageAccessor storageAccessor, LocationMode locationMode, FeatureParams currentConfig, boolean isOneTimeEnabled) throws InterruptedException {
        // When the checker reports inactive, the task returns NO_PROCESS with no context and never
        // attaches the sensor sample.
        if (!ComponentRegistry.getInstance().getChecker().isActive(service, storageAccessor)) {
            return new TaskOutcome(OutcomeKind.NO_PROCESS, null);
        }
        // Attach the sensor sample and wait for the configured motion time.
        sample.attach(service);
        awaitStartSignal(currentConfig.getMotionTime(), TimeUnit.MILLISECONDS);
        MotionSample.Snapshot snap = sample.getLatest();
        // If no reading arrived during the wait, a zero-valued snapshot is used so the detector
        // always gets input.
        if (snap == null) {
            snap = new MotionSample.Snapshot(0, 0, 0);
        }

        // Driving is never reported by this task.
        HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> detectedMotions = detector.detect(storageAccessor, snap);
        detectedMotions.put(KLMotionDetection.MotionFeature.DRIVING, KLMotionDetection.MotionState.NOT_ACTIVE);

        LocationContext taskContext = new LocationContext(locationMode, null, detectedMotions);

        return new TaskOutcome(OutcomeKind.NORMAL, taskContext);
    }

    /**
     * This task never allows tracking, whatever the arguments.
     */
    @Override
    protected boolean isSufficientResult(Context context, StorageAccessor storageAccessor, boolean isForeground, FeatureParams currentConfig) {
        return false;
    }
}
