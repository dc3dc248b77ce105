package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.os.Bundle;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAbstractResponse;
import com.kl.kitlocate.utilities.interfaces.IKLFoundLocation;
import com.kl.kitlocate.utilities.interfaces.IKLGeofenceResponse;
import com.kl.kitlocate.utilities.interfaces.IKLMotionResponse;
import com.kl.kitlocate.utilities.interfaces.IKLParkingResponse;
import com.kl.kitlocate.utilities.interfaces.IKLPeriodicResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal class that is used to dispatch various types of callbacks to the developer.
 */
public class CallbackDispatcher {

	 private static final String	logPrefix	= CallbackDispatcher.class.getSimpleName() + ": ";

	/**
	 * Callback if KitLocate has been initialized successfully
	 * 
	 * @param context
	 * @param errorCode KitLocate error code
	 */
	public static void notifyInitSuccess(Context context, final int errorCode) {
		StorageAccessor storageAccessor = new StorageAccessor(context);

		// save successfully init
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "SuccessInitKitLocate", String.valueOf(errorCode) },
				KLConstants.STAT_CB_START);
		// The callback is only scheduled here, so recordInit below may run before the developer's
		// method does.
		invokeCallbackByName(context, "onSuccessInitKitLocate", errorCode, int.class, "CB_INIT", new String[] { String.valueOf(errorCode) },
				KLConstants.STAT_CB_INIT);
		// set code
		KitLocateCore.getInstance().recordInit(storageAccessor, "granted", String.valueOf(errorCode));

	}

	/**
	 * Callback if KitLocate had an error
	 * 
	 * @param context
	 * @param errorCode KitLocate Error Code
	 */
	public static void notifyInitFailure(Context context, final int errorCode) {
		StorageAccessor storageAccessor = new StorageAccessor(context);
		// save failed init
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "FailInitKitLocate", String.valueOf(errorCode) },
				KLConstants.STAT_CB_START);

		invokeCallbackByName(context, "onFailInitKitLocate", errorCode, int.class, "CB_INIT", new String[] { String.valueOf(errorCode) },
				KLConstants.STAT_CB_INIT);

		// set the error as reason
		KitLocateCore.getInstance().recordInit(storageAccessor, String.valueOf("failed"), String.valueOf(errorCode));

	}

	/**
	 * Callback for foreground location
	 * 
	 * @param context
	 * @param location New location
	 */
	public static void sendForegroundLocation(Context context, KLLocationValue location, IKLFoundLocation locationHandler) {
		// send the location to the developer
		sendLocation(context, location, locationHandler, "gotForegroundOnGoingLocation", "CB_FOREGROUND",
				KLConstants.STAT_CB_FOREGROUND, "Foreground");
	}

	/**
	 * Callback for single location
	 * 
	 * @param context
	 * @param location New location
	 */
	public static void sendSingleLocation(Context context, KLLocationValue location, IKLFoundLocation locationHandler) {
		// send the location to the developer
		sendLocation(context, location, locationHandler, "gotSingleLocation", "CB_SINGLE", KLConstants.STAT_CB_SINGLE,
				"Single");
	}

	/**
	 * Callback for periodic location
	 * 
	 * @param context
	 * @param location New location
	 */
	public static void sendPeriodicLocation(final Context context, final KLLocationValue location,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);

		// save the start of the callback
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "Periodic" }, KLConstants.STAT_CB_START);

		// registered response class
		dispatchResponse(storageAccessor, oclass, IKLPeriodicResponse.class, new CallbackInvoker() {
			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				// A new instance is created for every event, so the response class needs an
				// accessible no-argument constructor and its instance fields do not survive
				// between events.
				IKLPeriodicResponse response = (IKLPeriodicResponse) cls.newInstance();
				try {
					response.onPeriodicLocation(context, location);
				} catch (Exception e) {
					// Wrapping marks the failure as coming from the developer's code;
					// dispatchResponseChecked records it as -9 and may rethrow it.
					throw new CallbackException(e);
				}

			}

			@Override
			public String getMethodName() {
				return "onPeriodicLocation";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_PERIODIC;
			}
		});

		// callback method looked up by name
		invokeCallbackByName(context, "gotPeriodicLocation", location, KLLocationValue.class, "CB_PERIODIC",
				new String[] { getLocationFoundState(location) }, KLConstants.STAT_CB_PERIODIC);

	}

	
	/**
	 * Callback if the user has been changed
	 * 
	 * @param context
	 * @param oldUserId The user ID value
	 */
	public static void notifyUserChanged(Context context, String oldUserId) {
		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "UserChanged", oldUserId }, KLConstants.STAT_CB_START);

		
		invokeCallbackByName(context, "onChangeKitLocateUserID", oldUserId, String.class, "CB_USER_CHANGE",
				new String[] { oldUserId }, KLConstants.STAT_CB_USER_CHANGE);
	}

	/**
	 * Callback for a driving state change
	 * 
	 * @param context Application context
	 * @param states Motion map
	 * @param oclass Response class
	 */
	public static void sendMotionState(final Context context,
			final HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> states,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		// states must not be null, since its size is read before anything is dispatched. The
		// registered response class and a static method of the same name are dispatched
		// independently, so an app providing both gets the event twice.
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "MotionDetection", String.valueOf(states.size()) },
				KLConstants.STAT_CB_START);

		// static/dynamic implementation
		dispatchResponse(storageAccessor, oclass, IKLMotionResponse.class, new CallbackInvoker() {

			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLMotionResponse response = (IKLMotionResponse) cls.newInstance();
				try {
					response.onMotionStateChanged(context, states);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "onMotionStateChanged";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_MOTION;
			}
		});

		// attach the dynamic callback as well
		invokeCallbackByName(context, "onMotionStateChanged", states, HashMap.class, "CB_DRIVING_STATE", null, KLConstants.STAT_CB_MOTION);
	}

	/**
	 * Callback for a parking state detection
	 * 
	 * @param context Application context
	 * @param location Current location
	 * @param oclass Response class
	 */
	public static void sendParkingDetected(final Context context, final KLLocationValue location,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "parkingDetected" }, KLConstants.STAT_CB_START);

		// static/dynamic implementation
		dispatchResponse(storageAccessor, oclass, IKLParkingResponse.class, new CallbackInvoker() {

			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLParkingResponse response = (IKLParkingResponse) cls.newInstance();
				try {
					response.parkingDetected(context, location);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "parkingDetected";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_MOTION;
			}
		});

		// attach the dynamic callback as well
		invokeCallbackByName(context, "parkingDetected", location, KLLocationValue.class, "CB_PARKING_DETECTED", null,
				KLConstants.STAT_CB_MOTION);
	}

	/**
	 * Callback if a device has moved into a geofence.<br>
	 * The list could have multiple geofences.
	 * 
	 * @param context Application context
	 * @param geofences List of all geofences the device is in
	 * @param oclass Response class
	 */
	public static void sendGeofenceIn(final Context context, final ArrayList<KLGeofence> geofences,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		// geofences must not be null: its size is read here and the list is walked again to build
		// the ids.
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "geofenceIn", String.valueOf(geofences.size()) },
				KLConstants.STAT_CB_START);

		// static/dynamic implementation
		dispatchResponse(storageAccessor, oclass, IKLGeofenceResponse.class, new CallbackInvoker() {

			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLGeofenceResponse response = (IKLGeofenceResponse) cls.newInstance();
				try {
					response.geofenceIn(context, geofences);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "geofenceIn";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_GEOFENCE;
			}
		});

		// attach the dynamic callback as well
		invokeCallbackByName(context, "geofenceIn", geofences, ArrayList.class, "CB_GEO_IN",
				getGeofenceIds(geofences), KLConstants.STAT_CB_GEOFENCE);
	}

	/**
	 * Callback if a device has moved out of a geofence.<br>
	 * The list could have multiple geofences.
	 * 
	 * @param context
	 * @param geofences List of all geofences the device is out
	 */
	public static void sendGeofenceOut(final Context context, final ArrayList<KLGeofence> geofences,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "geofenceOut", String.valueOf(geofences.size()) },
				KLConstants.STAT_CB_START);

		// registered response class
		dispatchResponse(storageAccessor, oclass, IKLGeofenceResponse.class, new CallbackInvoker() {
			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLGeofenceResponse response = (IKLGeofenceResponse) cls.newInstance();
				try {
					response.geofenceOut(context, geofences);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "geofenceOut";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_GEOFENCE;
			}
		});

		// also call the dynamic callback
		invokeCallbackByName(context, "geofenceOut", geofences, ArrayList.class, "CB_GEO_OUT", getGeofenceIds(geofences),
				KLConstants.STAT_CB_GEOFENCE);
	}

	/**
	 * Callback for geofences entered in arm mode.<br>
	 * The list could have multiple geofences.
	 * 
	 * @param context
	 * @param geofences List of all geofences to arm
	 * @param oclass Response class
	 */
	public static void sendGeofenceInArm(final Context context, final ArrayList<KLGeofence> geofences,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START",
				new String[] { "geofenceInArm", String.valueOf(geofences.size()) }, KLConstants.STAT_CB_START);

		// registered response class
		dispatchResponse(storageAccessor, oclass, IKLGeofenceResponse.class, new CallbackInvoker() {
			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLGeofenceResponse response = (IKLGeofenceResponse) cls.newInstance();
				try {
					response.geofenceInArm(context, geofences);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "geofenceInArm";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_GEOFENCE_ARM;
			}
		});

		// also the dynamic way
		invokeCallbackByName(context, "geofenceInArm", geofences, ArrayList.class, "CB_GEO_IN_ARM",
				getGeofenceIds(geofences), KLConstants.STAT_CB_GEOFENCE_ARM);

	}

	/**
	 * Callback if a device has pushs received
	 * 
	 * @param context
	 * @param notificationData Notification payload
	 */
	public static void sendPushReceived(final Context context, final Bundle notificationData) {
		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "PushReceived" }, KLConstants.STAT_CB_START);

		// Push events go only to a static method named pushReceived; there is no response class
		// path.
		invokeCallbackByName(context, "pushReceived", notificationData, Bundle.class, "CB_PUSH_RECEIVED", null, KLConstants.STAT_CB_PUSH_RECEIVED);
	}

	/**
	 * Callback for geofences left in arm mode.<br>
	 * The list could have multiple geofences.
	 * 
	 * @param context
	 * @param geofences List of all geofences to disarm
	 * @param oclass Response class
	 */
	public static void sendGeofenceOutArm(final Context context, final ArrayList<KLGeofence> geofences,
			final ConfigKey<String> oclass) {

		// save already here the call
		StorageAccessor storageAccessor = new StorageAccessor(context);
		storageAccessor.saveStatisticWithCheck("CB_START",
				new String[] { "geofenceOutArm", String.valueOf(geofences.size()) }, KLConstants.STAT_CB_START);

		// registered response class
		dispatchResponse(storageAccessor, oclass, IKLGeofenceResponse.class, new CallbackInvoker() {
			@Override
			public void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException,
					CallbackDispatcher.CallbackException {
				IKLGeofenceResponse response = (IKLGeofenceResponse) cls.newInstance();
				try {
					response.geofenceOutArm(context, geofences);
				} catch (Exception e) {
					throw new CallbackException(e);
				}
			}

			@Override
			public String getMethodName() {
				return "geofenceOutArm";
			}

			@Override
			public ConfigFlag<Boolean> getSuccessKey() {
				return KLConstants.STAT_CB_GEOFENCE_ARM;
			}
		});

		// also the dynamic way
		invokeCallbackByName(context, "geofenceOutArm", geofences, ArrayList.class, "CB_GEO_OUT_ARM",
				getGeofenceIds(geofences), KLConstants.STAT_CB_GEOFENCE_ARM);

	}

	/**
	 * "0" when a location was found, "1" otherwise; stored with the callback statistics.
	 */
	private static String getLocationFoundState(KLLocationValue location) {
		return (KLLocationValue.isLocationFound(location) ? "0" : "1");
	}

	/**
	 * User geofences give their primary id as a plain number; server geofences give their server
	 * id prefixed with "S", e.g. server id 12 gives "S12". The array is sized to the whole list,
	 * so geofences of any other origin leave null slots at the end.
	 */
	private static String[] getGeofenceIds(ArrayList<KLGeofence> geofences) {

		// create an string array
		String[] geofenceIds = new String[geofences.size()];

		int i = 0;
		for (KLGeofence geofence : geofences) {
			// geofence.received
			if (geofence.getReceived().equals(KLGeofence.Received.USER)) {
				// primary ID for geofences created by the user
				geofenceIds[i++] = String.valueOf(geofence.getIDPrimary());
			} else if (geofence.getReceived().equals(KLGeofence.Received.SERVER)) {
				// server IDs are prefixed with an S
				geofenceIds[i++] = "S" + String.valueOf(geofence.getIDServer());
			}
		}

		return geofenceIds;
	}

	/**
	 * Keeps method lookup separate from invocation, so invokeCallback treats every parameter type
	 * the same way.
	 */
	interface MethodResolver {
		Object invokeMethod(Method method, Context context, Object locationHandler) throws IllegalArgumentException,
				IllegalAccessException, InvocationTargetException;

		Method findMethod(Class<?> callbackClass) throws NoSuchMethodException;
	}

	/**
	 * Looks up the callback on locationHandler's class, or on the stored static callback class
	 * when locationHandler is null, and runs it on a background thread under a wake lock. Returns
	 * as soon as the call is scheduled; the outcome is recorded when the call completes.
	 */
	private static void invokeCallback(final Context context, final String methodName, Object locationHandler,
			final String errorKey, final String[] errorValue, final ConfigFlag<Boolean> successKey,
			final MethodResolver resolver) {
		boolean result = false;
		boolean foundCallback = false;
		final StorageAccessor storageAccessor = new StorageAccessor(context);

		// set class if not already set
		Class<?> callbackClass = null;
		if (locationHandler != null) {
			// use the parameter
			callbackClass = locationHandler.getClass();
		} else {
			// get the callback class
			callbackClass = resolveStaticCallbackClass(context, storageAccessor);
		}

		// further processing
		if (callbackClass != null) {
			// From here on, a missing method is recorded as "0" rather than "2".
			result = true;
			try {

				// lookup method
				final Class<?> cls = callbackClass;
				final String className = cls.getName();

				Method foundMethod = null;

				// check if method exists
				try {
					foundMethod = resolver.findMethod(cls);
				} catch (NoSuchMethodException e) {
				}

				final Method method = foundMethod;

				// found an existing method
				if (method != null) {

					// run the callback in the background
					final Object finalLocationHandler = locationHandler;
					// The wake lock covers only the background run and is released right after the
					// call.
					KitLocateCore.getInstance().runOnBackground(new Runnable() {

						@Override
						public void run() {

							// wakelock
							StopwatchLog wakeLock = new StopwatchLog(context, methodName,
									KLConstants.STATIC_CALLBACK_WAKE_LOCK);
							// used for setting the callback state
							boolean success = false;

							Throwable error = null;

							// check if we need to catch throwables
							if (storageAccessor.getBooleanPref(KLConstants.CATCH_CALLBACK_THROWABLES)) {
								try {
									// invoke the method
									resolver.invokeMethod(method, context, finalLocationHandler);
									success = true;
								} catch (Throwable e) {
									// log the error to store
									KitLocateCore.getInstance().logErrorToStore(storageAccessor, "158", e);
									// report callback failure
									reportCallbackFailure(context, methodName, finalLocationHandler, cls, className,
											storageAccessor, e);
								}
							} else {
								try {
									// invoke the method
									resolver.invokeMethod(method, context, finalLocationHandler);
									success = true;
								} catch (Throwable e) {
									error = e;
								}
							}

							// save state
							if (errorKey != null) {
								storageAccessor.saveStatisticWithTag(errorKey, (success ? "1" : "0"), errorValue,
										successKey);
							}

							// cleanup
							wakeLock.releaseAfter(0);

							// now throw the error
							if (error != null) {
								// Thrown last so the statistic and the wake lock release above
								// still happen when the callback failed.
								throw new RuntimeException(error);
							}
						}
					}, methodName);
					foundCallback = true;

				}
			} catch (Throwable e) {
				// log the error
				KitLocateCore.getInstance().logError(context, "160", e);
			}
		}

		// log errors
		if (!foundCallback) {
			// save error
			if (errorKey != null) {
				// Reached only when nothing was scheduled. "0" means a callback class existed but
				// had no matching method or failed before scheduling; "2" means no callback class
				// could be resolved. A scheduled call records "1" or "0" itself when it finishes.
				new StorageAccessor(context).saveStatisticWithTag(errorKey, (result ? "0" : "2"), errorValue,
						successKey);
			}

		}
	}

	private static void reportCallbackFailure(final Context context, final String methodName,
			final Object locationHandler, final Class<?> callbackClass, final String className,
			final StorageAccessor storageAccessor, final Throwable receivedError) {

		// write the callback failure to the store
		try {
			storageAccessor.saveStatisticWithCheck(
					"CB_FAILURES",
					new String[] { className, (methodName != null ? methodName : "null"),
							(receivedError != null ? receivedError.getMessage() : "null") }, KLConstants.STAT_CB_FAILURES);
		} catch (Throwable e) {
			// log the error
			KitLocateCore.getInstance().logErrorToStore(storageAccessor, "470", e);
		}

		try {
			// The error callback name comes from the aT preference and must take (Context, String,
			// Throwable). If no such method exists, getMethod throws and the outer catch logs it.
			// It is invoked on locationHandler, which is null on the by-name path, so there it has
			// to be static.
			if (callbackClass != null) {
				// get the error callback
				final Method errorCallback = callbackClass.getMethod(storageAccessor.getStringPref(KLConstants.ERROR_CALLBACK_METHOD),
						Context.class, String.class, Throwable.class);
				// check if the error callback exists
				if (errorCallback != null) {
					// found an existing method as callback
					if (receivedError != null) {
						// Reflection wraps the callback's exception in an
						// InvocationTargetException, so the cause is handed over when there is
						// one.
						try {
							// pass the cause if there is one
							errorCallback
									.invoke(locationHandler, context, methodName,
											receivedError.getCause() != null ? receivedError.getCause() : receivedError);
						} catch (Throwable e) {
							// log the error to store
							KitLocateCore.getInstance().logErrorToStore(storageAccessor, "n64", e);
							try {
								// write the failure to the store
								storageAccessor.saveStatisticWithCheck("CB_FAILURES", new String[] { className,
										errorCallback.getName(), e.getMessage() }, KLConstants.STAT_CB_FAILURES);
							} catch (Throwable e2) {
								KitLocateCore.getInstance().logErrorToStore(storageAccessor, "n65", e2);
							}
						}
					}
				}
			}
		} catch (Throwable e3) {
			// log the error
			KitLocateCore.getInstance().logErrorToStore(storageAccessor, "474", e3);
		}
	}

	/**
	 * Always validates, so every failure to resolve or run the response class ends up in the
	 * statistics.
	 */
	private static void dispatchResponse(StorageAccessor storageAccessor, ConfigKey<String> oclass,
			Class<? extends IKLAbstractResponse> clsInterface, final CallbackInvoker callback) {
		dispatchResponseChecked(storageAccessor, oclass, clsInterface, callback, true);
	}

	/**
	 * Adapts one response interface method for dispatchResponseChecked. invoke instantiates the
	 * class and calls the method, getMethodName names the statistic row, and getSuccessKey selects
	 * the statistic setting.
	 */
	interface CallbackInvoker {

		/**
		 * @param cls The class to invoke the callback from
		 * @throws InstantiationException
		 * @throws IllegalAccessException
		 * @throws CallbackException
		 */
		void invoke(Class<?> cls) throws InstantiationException, IllegalAccessException, CallbackException;

		String getMethodName();

		ConfigFlag<Boolean> getSuccessKey();
	}

	/**
	 * Wraps an exception thrown by the developer's callback so it can be told apart from
	 * reflection failures during instantiation.
	 */
	static class CallbackException extends Exception {

		public CallbackException(Exception e) {
			super(e);
		}

	}

	private static void dispatchResponseChecked(StorageAccessor storageAccessor, ConfigKey<String> responseKey,
			Class<? extends IKLAbstractResponse> clsInterface, CallbackInvoker callback, boolean validate) {
		// Codes recorded under CB_INTERFACE: -1 the class does not implement clsInterface, -3 no
		// class name stored (null or empty), -4 no preference key, -5 ClassCastException, -6 class
		// not found. 0 only means the call was scheduled; its result is written later under the
		// method name.
		int result = 0;
		try {
			// check if callback is registered
			if (responseKey != null) {
				String callbackClassName = storageAccessor.getStringPref(responseKey);
				if (callbackClassName != null && !callbackClassName.equalsIgnoreCase("")) {
					// get name and call method

					Class<?> myClass = Class.forName(callbackClassName);
					// validate the class
					if (clsInterface.isAssignableFrom(myClass)) {
						final Class<?> cls = myClass;
						// no error
						result = 0;

						KitLocateCore.getInstance().runOnBackground(new Runnable() {
							@Override
							public void run() {
								int error = 0;
								CallbackException cbException = null;
								Throwable exception = null;
								StopwatchLog wakeLock = new StopwatchLog(storageAccessor.getContext(),
										clsInterface.getName(), KLConstants.INTERFACE_CALLBACK_WAKE_LOCK);

								// Background failure codes: -7 illegal access, -8 instantiation
								// failed (for example no usable no-argument constructor, or one
								// that throws), -9 the developer's method threw.
								try {
									callback.invoke(cls);
								} catch (IllegalAccessException e) {
									exception = e;
									error = -7;
								} catch (InstantiationException e) {
									exception = e;
									error = -8;
								} catch (RuntimeException | Error e) {
									exception = e;
									error = -8;
								} catch (CallbackException e) {
									exception = e;
									error = -9;
									cbException = e;
								}

								// release lock
								wakeLock.releaseAfter(0);

								// write success
								if (validate) {
									String errorMessage = "";
									if (exception != null) {
										Throwable cause = exception.getCause();
										// Uses the wrapped cause so the developer's own message is
										// stored rather than the wrapper's.
										errorMessage = (cause != null ? cause : exception).getMessage();
									}
									storageAccessor.saveStatisticWithCheck(callback.getMethodName(), new String[] {
											"CB_RESULT", String.valueOf(error), errorMessage }, callback
											.getSuccessKey());
								}

								// rethrow error again
								if (cbException != null) {
									// Only exceptions from the developer's method are rethrown,
									// and only while the fb flag is not set. Access and
									// instantiation failures are recorded and dropped.
									if (storageAccessor.getBooleanPref(KLConstants.CATCH_CALLBACK_THROWABLES) != true) {
										throw new RuntimeException(exception);
									}
								}
							}
						}, callback.getMethodName());
					} else {
						// the class is not valid
						result = -1;
					}
				} else {
					// the class is not registered
					result = -3;
				}
			} else {
				// the responseKey is null
				result = -4;
			}
		} catch (ClassCastException e) {
			// there is no valid interface in the class
			result = -5;
		} catch (ClassNotFoundException e) {
			// the class could not be found
			result = -6;
		}

		// send an error if required
		if (validate && result != 0) {
			// report the error to the statistics
			storageAccessor.saveStatisticWithCheck("CB_INTERFACE", new String[] { String.valueOf(result),
					callback.getMethodName() }, KLConstants.STAT_CB_INTERFACE);
		}
	}

	private static void invokeCallbackByName(final Context context, final String methodName, final Object target,
			final Class<?> paramType, final String errorKey, final String[] errorValue,
			final ConfigFlag<Boolean> successKey) {
		// The callback class comes from the stored service class name, and Method.invoke gets a
		// null target. The named method must therefore be public and static; an instance method
		// fails with a NullPointerException inside the background task.
		invokeCallback(context, methodName, null, errorKey, errorValue, successKey, new MethodResolver() {
			@Override
			public Object invokeMethod(Method method, Context context, Object locationHandler)
					throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
				// invoke the method
				return method.invoke(locationHandler, context, target);
			}

			@Override
			public Method findMethod(Class<?> callbackClass) throws NoSuchMethodException {
				// getMethod matches only public methods, including inherited ones, and needs the
				// exact declared types Context and paramType. For motion states that means
				// HashMap, not Map.
				return callbackClass.getMethod(methodName, Context.class, paramType);
			}
		});
	}

	private static Class<?> resolveStaticCallbackClass(final Context context, StorageAccessor storageAccessor) {
		// try a background service callback
		Class<?> callbackClass = null;

		// Reads the name stored by setBackgroundServicesCallback; each lookup also updates the
		// PER_STATIC_CALLBACK_CLASS state flag.
		final String callbackClassName = storageAccessor.getStringPref(KLConstants.CALLBACK_CLASS_NAME);
		if (callbackClassName != null) {
			try {
				// try to the class
				callbackClass = Class.forName(callbackClassName);

				if (callbackClass == null) {
					// we have an error and an existing class name
					KitLocateCore.getInstance().updateStateFlag(context, "PER_STATIC_CALLBACK_CLASS",
							KLConstants.CALLBACK_CLASS_STATE, false, KLConstants.STAT_CALLBACK_CLASS_ON, KLConstants.STAT_CALLBACK_CLASS_OFF, "1", callbackClassName);
				} else {
					// update the available permission
					KitLocateCore.getInstance().updateStateFlag(context, "PER_STATIC_CALLBACK_CLASS",
							KLConstants.CALLBACK_CLASS_STATE, true, KLConstants.STAT_CALLBACK_CLASS_ON, KLConstants.STAT_CALLBACK_CLASS_OFF, callbackClassName, "0");
				}

			} catch (ClassNotFoundException e) {
				// A stored class that can no longer be loaded yields null without updating the
				// state flag.
				callbackClass = null;
			}
		} else {
			// we have an error and no existing class name
			KitLocateCore.getInstance().updateStateFlag(context, "PER_STATIC_CALLBACK_CLASS", KLConstants.CALLBACK_CLASS_STATE,
					false, KLConstants.STAT_CALLBACK_CLASS_ON, KLConstants.STAT_CALLBACK_CLASS_OFF, "1", "0");
		}

		return callbackClass;
	}

	private static void sendLocation(final Context context, final KLLocationValue location,
			final IKLFoundLocation locationHandler, final String methodName, final String errorKey,
			final ConfigFlag<Boolean> successKey, final String callbackType) {

		// save also the type of the callback
		StorageAccessor storageAccessor = new StorageAccessor(context);

		// store
		storageAccessor.saveStatisticWithCheck("CB_START", new String[] { "sendLocationToDeveloper", callbackType },
				KLConstants.STAT_CB_START);

		// A handler passed by the caller takes precedence; the static method looked up by name is
		// used only when the handler is null.
		if (locationHandler != null) {
			// run the handler in the background
			KitLocateCore.getInstance().runOnBackground(new Runnable() {
				// send the location to the handler
				@Override
				public void run() {
					// Exceptions from the handler are swallowed, and this path writes no result
					// statistic.
					try {
						if (KLLocationValue.isLocationFound(location)) {
							locationHandler.foundLocation(location);
						} else {
							locationHandler.noLocationFound();
						}
					} catch (Throwable e) {
						// errors thrown by the handler are ignored
					}
				}
			}, "sendLocationToDeveloper");
		} else {
			// look up the callback method by name
			invokeCallbackByName(context, methodName, location, KLLocationValue.class, errorKey,
					new String[] { getLocationFoundState(location) }, successKey);
		}
	}

	/**
	 * Registers the service for callbacks
	 * 
	 * @param context The application context
	 * @param classOfService The derived KitLocateIntentService class name
	 */
	public static void setBackgroundServicesCallback(final Context context, final Class<?> classOfService) {
		// process all the service registrations async

		KitLocateCore.getInstance().runAsync(new Runnable() {
			@Override
			public void run() {
				// Runs asynchronously, so callbacks dispatched right after this call may still see
				// the previously stored class.
				StorageAccessor storageAccessor = new StorageAccessor(context);
				// A null or unloadable class removes the stored name, so later by-name callbacks
				// are recorded with status "2".
				if (classOfService != null) {
					// lookup the class
					String serviceClass = classOfService.getName();
					Class<?> cls = null;
					try {
						cls = Class.forName(serviceClass);
					} catch (ClassNotFoundException e) {
					}

					if (cls != null) {
						// store the registered service class
						storageAccessor.setStringPref(KLConstants.CALLBACK_CLASS_NAME, serviceClass);
						return;
					}
				}
				// remove the class
				storageAccessor.removeKey(KLConstants.CALLBACK_CLASS_NAME);
			}
		}, "setKitLocateBackgroundServicesCallbackClass");
	}
}
