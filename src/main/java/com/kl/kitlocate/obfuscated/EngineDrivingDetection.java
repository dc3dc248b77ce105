/*
 * Tracks whether the device is driving from speed readings and publishes a DRIVING motion state
 * into the shared iteration snapshot. Each enabled iteration with a LOCATION trigger moves a
 * stored four-state machine (ACTIVE, NOT_ACTIVE and two suspect states) using the loaded speed
 * package. While that state is unsettled it adds GPS, critical, motion and avoid requests, and it
 * shortens the location interval. Other triggers reuse the last stored location-side state and
 * take the motion-side state from the snapshot. Both sides are then merged through
 * MotionStateTable, unless a skip flag is set, and written back to storage so the next iteration
 * can pair them again.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

public class EngineDrivingDetection extends CounterFeature {
   /**
    * Created lazily by the synchronized getInstance, so every caller shares one detector; the
    * driving state is kept in storage, not in fields.
    */
   private static EngineDrivingDetection instance = null;

   public static synchronized EngineDrivingDetection getInstance() {
      if(instance == null) {
         instance = new EngineDrivingDetection();
      }

      return instance;
   }

   @Override
   public String getTag() {
      return "EngineDrivingDetection: ";
   }

   @Override
   public FeatureType getFeatureType() {
      return FeatureType.INTERNAL_DRIVING_DETECTION;
   }

   @Override
   public ConfigKey<String> getResultKey() {
      // Returning null gives this engine no result key of its own; its output is the DRIVING entry
      // it puts in the snapshot.
      return null;
   }

   @Override
   public ConfigKey<String> getCallbackNameKey() {
      return null;
   }

   @Override
   public ConfigKey<Integer> getCounterKey() {
      return KLConstants.ENGINE_DRIVING_COUNTER;
   }

   @Override
   public ConfigKey<FlagState> getEnabledKey() {
      return KLConstants.ENGINE_DRIVING_ENABLED;
   }

   @Override
   public void reset(Context context) {
   }

   @Override
   protected void onEnable(Context context, boolean enabled) {
      this.enableCommon(context, enabled, "FUN_ENGINE_DRIVING");
   }

   @Override
   protected void onDisable(StorageAccessor storage, boolean enabled) {
      this.disableCommon(storage, enabled, "FUN_ENGINE_DRIVING");
   }

   @Override
   public FeatureParams iterate(Context context, StorageAccessor storage, FeatureContext featureContext, TriggerType trigger, long time) {
      FeatureParams result;
      if(this.isEnabled(storage)) {
         // The params are tagged DRIVING_DETECTION rather than this engine's own
         // INTERNAL_DRIVING_DETECTION type.
         FeatureParams params = new FeatureParams(this.getTag(), FeatureType.DRIVING_DETECTION);
         boolean locationTrigger = false;
         if(trigger == TriggerType.LOCATION) {
            if(!KLLocationValue.isLocationFound(featureContext.getSnapshot().getLocation())) {
               // Without a location fix the iteration stops here and returns base params with a
               // problem report, leaving the stored states and the snapshot as they were.
               return this.createParams(storage, time).reportProblem(storage, "Driving - NO LOCATION");
            }

            locationTrigger = true;
         }

         KLMotionDetection.MotionState locationIterationState;
         KLMotionDetection.MotionState motionIterationState;
         if(locationTrigger) {
            KLSpeedsPackage speeds = KLSpeedsPackage.load(storage);
            if(!speeds.isValid()) {
               // An invalid speed package ends the iteration with base params, so no state,
               // suspect count or snapshot entry is written for this reading.
               return this.createParams(storage, time);
            }

            // Enum valueOf needs the stored string to be an exact MotionState name; it throws for
            // null or for any other text.
            KLMotionDetection.MotionState state = KLMotionDetection.MotionState.valueOf(storage.getStringPref(KLConstants.ENGINE_DRIVING_STATE));
            // suspectCount counts iterations spent in a suspect state; it is set to 1 on every
            // transition and only grows while a suspect state persists.
            int suspectCount = storage.getIntPref(KLConstants.ENGINE_DRIVING_SUSPECT_COUNT);
            int suspectLimit = storage.getIntConfig(KLConstants.ENGINE_DRIVING_SUSPECT_LIMIT);
            float speedInKmPerHour = speeds.getSpeedInKmPerHour();
            boolean stateChanged = false;
            // Speed thresholds (km/h) move the driving state; suspect states settle after the configured number of iterations
            switch(state) {
            case ACTIVE:
               // Leaving ACTIVE starts below 7 km/h but leaving NOT_ACTIVE needs more than 10
               // km/h, so a speed between the two keeps either settled state unchanged.
               if(speedInKmPerHour < 7.0F) {
                  state = KLMotionDetection.MotionState.SUSPECT_NOT_ACTIVE;
                  stateChanged = true;
               }
               break;
            case NOT_ACTIVE:
               if(speedInKmPerHour > 10.0F) {
                  state = KLMotionDetection.MotionState.SUSPECT_ACTIVE;
                  stateChanged = true;
               }
               break;
            case SUSPECT_ACTIVE:
               // With suspectLimit 3, a reading of 15 km/h in NOT_ACTIVE moves to SUSPECT_ACTIVE
               // with the count at 1. Further readings at 15 km/h raise the count to 2 and then 3,
               // and the next one falls back to NOT_ACTIVE, because confirming driving from here
               // needs more than 25 km/h.
               if(speedInKmPerHour > 25.0F) {
                  state = KLMotionDetection.MotionState.ACTIVE;
                  stateChanged = true;
               } else if(suspectCount >= suspectLimit) {
                  state = KLMotionDetection.MotionState.NOT_ACTIVE;
                  stateChanged = true;
               } else {
                  ++suspectCount;
               }
               break;
            case SUSPECT_NOT_ACTIVE:
               // From SUSPECT_NOT_ACTIVE any speed above 7 km/h goes straight back to ACTIVE, a
               // far lower bar than the 25 km/h needed from SUSPECT_ACTIVE.
               if(speedInKmPerHour > 7.0F) {
                  state = KLMotionDetection.MotionState.ACTIVE;
                  stateChanged = true;
               } else if(suspectCount >= suspectLimit) {
                  state = KLMotionDetection.MotionState.NOT_ACTIVE;
                  stateChanged = true;
               } else {
                  ++suspectCount;
               }
            }

            if(stateChanged) {
               // A transition into a non-final state adds GPS, critical and motion requests, plus
               // an avoid request unless the new state is SUSPECT_ACTIVE. A transition into ACTIVE
               // that counts as final only requests critical.
               if(!state.isFinalState()) {
                  if(state != KLMotionDetection.MotionState.SUSPECT_ACTIVE) {
                     params.requestAvoid(storage, "Internal Suspect - Not driving");
                  }

                  params.requestGps(storage, "Internal Suspect");
                  params.requestCritical(storage, "Internal Suspect");
                  params.requestMotion(storage, "Internal Suspect");
               } else if(state == KLMotionDetection.MotionState.ACTIVE) {
                  params.requestCritical(storage, "Internal Driving");
               }

               suspectCount = 1;
            } else if(!state.isFinalState() && suspectCount >= suspectLimit) {
               params.requestAvoid(storage, "Internal Suspect Driving");
            }

            // ACTIVE asks for a location every 30 s and both suspect states every 45 s; NOT_ACTIVE
            // leaves the params' default location time.
            switch(state) {
            case ACTIVE:
               params.setLocationTime(30000L);
               break;
            case SUSPECT_ACTIVE:
            case SUSPECT_NOT_ACTIVE:
               params.setLocationTime(45000L);
            }

            featureContext.getSnapshot().getMotionStates().put(KLMotionDetection.MotionFeature.DRIVING, state);
            storage.setIntPref(KLConstants.ENGINE_DRIVING_SUSPECT_COUNT, suspectCount);
            storage.setStringPref(KLConstants.ENGINE_DRIVING_STATE, state.name());
            locationIterationState = state;
            // Here the motion-side state comes from storage, as the end of the previous iteration
            // of this method wrote it.
            motionIterationState = KLMotionDetection.MotionState.valueOf(storage.getStringPref(KLMotionDetection.MotionFeature.DRIVING.getLCLMotionIterationState()));
         } else {
            locationIterationState = KLMotionDetection.MotionState.valueOf(storage.getStringPref(KLMotionDetection.MotionFeature.DRIVING.getLCLLocationIterationState()));
            // On other triggers the roles swap: the location-side state is the last stored one,
            // and the motion-side state is whatever DRIVING entry the snapshot already holds.
            motionIterationState = (KLMotionDetection.MotionState)featureContext.getSnapshot().getMotionStates().get(KLMotionDetection.MotionFeature.DRIVING);
         }

         // With the skip flag set, the snapshot gets the speed-based state alone; otherwise
         // MotionStateTable combines both sides into the value published for DRIVING.
         if(storage.getBooleanPref(KLConstants.MOTION_SKIP_STATE_TABLE)) {
            featureContext.getSnapshot().getMotionStates().put(KLMotionDetection.MotionFeature.DRIVING, locationIterationState);
         } else {
            KLMotionDetection.MotionState combinedState = MotionStateTable.getInstance().nextMotionState(storage, locationIterationState, motionIterationState);
            featureContext.getSnapshot().getMotionStates().put(KLMotionDetection.MotionFeature.DRIVING, combinedState);
         }

         // Both sides are stored so that the next iteration, whatever its trigger, can read the
         // side it does not compute itself.
         storage.setStringPref(KLMotionDetection.MotionFeature.DRIVING.getLCLLocationIterationState(), locationIterationState.name());
         storage.setStringPref(KLMotionDetection.MotionFeature.DRIVING.getLCLMotionIterationState(), motionIterationState.name());
         result = params;
      } else {
         result = null;
      }

      return result;
   }
}
