/*
 * Reports motion-state changes to the client and keeps motion sampling requested while the feature
 * is enabled. Each iteration compares every non-null state in the snapshot's motion map with the
 * last client-visible state stored for that feature, then saves the new value. The map includes
 * DRIVING, which EngineDrivingDetection, added here as a dependency, writes into the snapshot. On
 * any difference it sends one callback holding a map of all features. Enabling stores a
 * motion-update flag that each later iteration turns into a motion request, and disabling removes
 * that flag.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeatureMotionDetection extends FeatureBase {

   private static FeatureMotionDetection instance = null;


   public static synchronized FeatureMotionDetection getInstance() {
      if(instance == null) {
         instance = new FeatureMotionDetection();
      }

      return instance;
   }

   private FeatureMotionDetection() {}


   @Override
   public ConfigKey<String> getResultKey() {
      return KLConstants.MOTION_RESULT;
   }

   @Override
   public ConfigKey<String> getCallbackNameKey() {
      return KLConstants.MOTION_CALLBACK_NAME;
   }

   @Override
   public String getTag() {
      return "FeatureMotionDetection: ";
   }

   @Override
   public FeatureType getFeatureType() {
      return FeatureType.MOTION_DETECTION;
   }

   @Override
   public ConfigKey<FlagState> getEnabledKey() {
      return KLConstants.MOTION_ENABLED;
   }

   @Override
   public void reset(Context context) {}

   @Override
   public List<CounterFeature> addDependencies(List<CounterFeature> engines) {
      // Changes and returns the caller's own list, so the driving engine is included whenever
      // motion detection's dependencies are gathered.
      engines.add(EngineDrivingDetection.getInstance());
      return engines;
   }

   @Override
   protected void onEnable(Context context, boolean enabled) {
      // While motion detection is on, every iteration asks for a motion sampling.
      new StorageAccessor(context).setBooleanPref(KLConstants.MOTION_UPDATE_REQUESTED, true);
      this.enableCommon(context, enabled, "FUN_MOTION");
   }

   @Override
   protected void onDisable(StorageAccessor storage, boolean enabled) {
      // Turning motion detection off drops the motion update request.
      storage.removeKey(KLConstants.MOTION_UPDATE_REQUESTED);
      this.disableCommon(storage, enabled, "FUN_MOTION");
   }

   @Override
   public FeatureParams iterate(Context context, StorageAccessor storage, FeatureContext featureContext, TriggerType trigger, long time) {
      FeatureParams params = null;
      if(this.isEnabled(storage)) {
         params = new FeatureParams(this.getTag(), FeatureType.MOTION_DETECTION);
         // A null motion map skips reporting entirely, but the motion request below can still be
         // made.
         if(featureContext.getSnapshot().getMotionStates() != null) {
            // The map starts with every feature's last reported state, so the callback carries a
            // complete picture; changed entries are overwritten in the loop.
            HashMap changedStates = this.buildMotionStateMap(storage);
            boolean changed = false;
            Iterator iterator = featureContext.getSnapshot().getMotionStates().entrySet().iterator();

            // Report to the client only when a feature's state differs from the last reported one
            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               KLMotionDetection.MotionState state = (KLMotionDetection.MotionState)entry.getValue();
               // Null entries are neither reported nor stored, so that feature keeps its last
               // client state.
               if(state != null) {
                  if(state != KLMotionDetection.MotionState.valueOf(storage.getStringPref(((KLMotionDetection.MotionFeature)entry.getKey()).getLCLClientState()))) {
                     changed = true;
                     changedStates.put(entry.getKey(), state);
                  }

                  // The state is saved even when it is unchanged, so the next comparison is always
                  // against what this iteration saw.
                  storage.setStringPref(((KLMotionDetection.MotionFeature)entry.getKey()).getLCLClientState(), state.name());
               }
            }

            if(changed) {
               // One callback is sent per iteration however many features changed. If only DRIVING
               // moved from NOT_ACTIVE to ACTIVE, the map holds ACTIVE for DRIVING and, for every
               // other feature, the state stored before this loop.
               CallbackDispatcher.sendMotionState(context, changedStates, this.getResultKey());
            }
         }

         if(storage.getBooleanPref(KLConstants.MOTION_UPDATE_REQUESTED)) {
            params.requestMotion(storage, "Motion Feature");
         }
      }

      // Stays null when the feature is disabled.
      return params;
   }

   /**
    * Reads each MotionFeature's last client state from storage; valueOf throws if a stored name is
    * missing or is not a MotionState name.
    */
   private HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> buildMotionStateMap(StorageAccessor storage) {
      HashMap states = new HashMap();
      KLMotionDetection.MotionFeature[] features = KLMotionDetection.MotionFeature.values();
      int count = features.length;

      for(int index = 0; index < count; ++index) {
         KLMotionDetection.MotionFeature feature = features[index];
         states.put(feature, KLMotionDetection.MotionState.valueOf(storage.getStringPref(feature.getLCLClientState())));
      }

      return states;
   }
}
