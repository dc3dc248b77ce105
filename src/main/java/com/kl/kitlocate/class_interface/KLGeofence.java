package com.kl.kitlocate.class_interface;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.obfuscated.BitFlags;
import com.kl.kitlocate.obfuscated.ConfigFlag;
import com.kl.kitlocate.obfuscated.Clock;
import com.kl.kitlocate.obfuscated.GeofenceRecord;
import com.kl.kitlocate.obfuscated.GeoMath;
import com.kl.kitlocate.obfuscated.KLFactory;
import com.kl.kitlocate.obfuscated.StorageAccessor;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.interfaces.IKLAddRemoveGeofenceResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wraps one GeofenceRecord and stores each geofence setting in its column. The in and out counter
 * columns hold the start times of the in and out timers. Throughout, -1 marks a value as unset.
 */
@KitLocateInterface
public final class KLGeofence implements Serializable
{
	private final GeofenceRecord data;
	private final static int s_nValueUnset = -1;

    public GeofenceRecord getData()
    {
        return this.data;
    }

    public String[] getFieldValues()
    {
        // Values are positional, so changing this order changes what each index means. The in and
        // out counters, server id, intermediate counter, received and flags columns are not included.
        return new String[]
                {
                    String.valueOf(this.data.getId()),
                    this.data.getUserUniqueId(),
                    String.valueOf(this.data.getLatitude()),
                    String.valueOf(this.data.getLongitude()),
                    String.valueOf(this.data.getType()),
                    String.valueOf(this.data.getPushRadius()),
                    String.valueOf(this.data.getNearRadius()),
                    String.valueOf(this.data.getInVerificationsCount()),
                    String.valueOf(this.data.getInVerificationTime()),
                    String.valueOf(this.data.getOutVerificationsCount()),
                    String.valueOf(this.data.getOutVerificationTime()),
                    String.valueOf(this.data.getTrigger()),
                    String.valueOf(this.data.getTriggerDefault()),
                    String.valueOf(this.data.getDisposal()),
                    String.valueOf(this.data.getSelfDisposalDate()),
                    this.data.getGroup(),
                    this.data.getAdditionalInfo()
                };
    }

    public static ArrayList<KLGeofence> fromDtoList(ArrayList<GeofenceRecord> dtos)
    {
        // Geofences the factory returns as null are dropped, so the result can be shorter than the
        // input.
        ArrayList<KLGeofence> kls = new ArrayList();

        for (GeofenceRecord dto : dtos)
        {
            KLGeofence kl = KLFactory.getInstance().createGeofence(dto);
            if (kl != null)
                kls.add(kl);
        }

        return kls;
    }

	/**
	 * Enum type of geofence
	 */
	@KitLocateInterface
	public enum Type
	{
	    /**
        *   An entry geofence - triggers when the user enters the geofence
        */
		IN (1)
		{
		    // The base trigger becomes the initial trigger of a new geofence: IN starts armed with
		    // 1, OUT starts disabled with 0.
		    @Override
		    public int getBaseTrigger()
		    {
		        return 1;
		    }
		},

        /**
        *   An exit geofence - triggers when the user leaves the geofence
        */
		OUT (2)
		{
		    @Override
		    public int getBaseTrigger()
		    {
		        return 0;
		    }
		};

		private int value;

		private Type(int value)
		{
			this.value = value;
		}

		/**
		 * Returns the integer value, for storage in database.
		 * @return               int
		 */
		public int getValue()
		{
			return this.value;
		}

		/**
		 * Returns the boolean result of whether the 2 geofence types are identical
		 * @param type
		 * @return                boolean
		 */
		public boolean equals(Type type)
		{
			// This overloads rather than overrides Object.equals and compares stored values; a
			// null argument throws NullPointerException.
			return type.getValue() == this.getValue();
		}

		/**
		 * Returns the enum type from the numeric value
		 * @param nValue
		 * @return         Type
		 */
		public static Type fromValue(int nValue)
		{
		    for (Type type : Type.values())
		    {
		        if (type.getValue() == nValue)
		            return type;
		    }
		    
	        // An unknown stored value falls back to IN instead of failing.
	        return Type.IN;
		}

		public abstract int getBaseTrigger();
	}

	/**
	 * The sentinel getters below all return -1, the same marker used to mean unset or unlimited in
	 * the record.
	 */
	@KitLocateInterface
	public static int getDisposalNone()
	{
	    return -1;
	}

	@KitLocateInterface
    public static int getTriggerAlways()
    {
        return -1;
    }

	@KitLocateInterface
	public static int getVerificationDefault()
	{
	    return -1;
	}

	@KitLocateInterface
	public static float getRadiusDefault()
	{
	    return -1f;
	}

	/**
	 * Enum type of origin of geofences.
	 */
	@KitLocateInterface
	public enum Received
	{
	    SERVER(1),   //Received from a remote server
	    USER(2);     //Set by the user of the current app

		private int value;

		private Received(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
		    return this.value;
		}

		/**
		 * Returns the boolean result of whether the 2 Received types are identical
		 * @param originType
		 * @return         boolean
		 */
		public boolean equals(Received originType)
		{
			return (this.getValue() == originType.getValue());
		}
			
		/**
		 * Returns the enum type from the numeric value
		 * @param nValue
		 * @return         Received
		 */
		public static Received fromValue(int nValue)
		{
			for (Received originType : Received.values())
			{			
				if (originType.getValue() == nValue)
					return originType;
			}

			// An unknown stored origin falls back to USER.
			return Received.USER;
		}		
	}

    public static int getUnsetValue()
    {
        return s_nValueUnset;
    }


	/**
	 * Creates a new KLGeofence with a set push radius (Type.IN triggers when the user is entering the fence, Type.OUT when leaving)
     * @param latitude
     * @param longitude
	 * @param nRadiusPush         The radius in meters that triggers when a user comes in and out of the fence.
	 * @param Type                The geofence type
	 */
	@KitLocateInterface
	public KLGeofence(float latitude, float longitude, float nRadiusPush, Type Type)
	{
		// The push radius is set after delegation, so a negative radius is stored as the default
		// marker.
		this(latitude, longitude, Type);
		setPushRadius(nRadiusPush);
	}

	/**
	 * Initializes a new KLGeofence using the default radius (Type.IN triggers when the user is entering the fence, Type.OUT when leaving)
	 * @param latitude
	 * @param longitude
	 * @param Type                The geofence type
	 */
	@KitLocateInterface
	public KLGeofence(float latitude, float longitude, Type Type)
	{
	    // Geofences built by the public constructors are always marked as set by the user.
	    this(Received.USER, Type);
		this.data.setLatitude(latitude);
		this.data.setLongitude(longitude);
	}

    public KLGeofence(Received Received, Type Type)
    {
        // The type's value, its base trigger and the origin's value go into the new record; the
        // radii start at the default marker.
        this(new GeofenceRecord(-1, "", "", "", "", Type.getValue(), -6488, -6488, getRadiusDefault(), getRadiusDefault(), -1, -1,
                -1, -1, String.valueOf(-1), String.valueOf(-1), -1L, -1, -1L, Type.getBaseTrigger(), 1, 0, Received.getValue()));

        this.data.setAllChanged(false);
    }
	
    /**
     * Use to transform a data-transfer object into KLGeofence
     * @param dto GeofenceRecord
     */
	public KLGeofence(GeofenceRecord dto)
	{
		// The record is kept, not copied, so every setter here writes straight into the caller's
		// record.
		this.data = dto;
	}
	
	/**
	 * If true, forces onLocationOnNear to be called for this geofence
	 * @param boAlways set true to enable callbacks
	 * @return this current
	 */
	@KitLocateInterface
	public KLGeofence setAlwaysOnLocationOnNear(boolean boAlways)
	{
	    int nState = this.data.getFlags();
	    // Bit index 1 of the state word holds this flag; isAlwaysOnLocationOnNear reads the same
	    // bit.
	    nState = BitFlags.getInstance().assignBit(nState, 1, boAlways);
	    this.data.setFlags(nState);
	    return this;
	}

    public boolean isAlwaysOnLocationOnNear()
    {
        return BitFlags.getInstance().isBitSet(this.data.getFlags(), 1);
    }

    /**
     * Returns the boolean result of whether this geofence has been saved into storage
     * @return             boolean
     */
    @KitLocateInterface
    public boolean isInDB()
    {
        // A geofence counts as stored exactly when its primary id is not -1.
        return this.hasPrimaryId();
    }

    public boolean isStillActive()
    {
        return isActive();
    }

    public static long getCurrentTime()
    {
        return Clock.getInstance().getCurrentTime();
    }

    /**
     * Gets whether the geofence has not expired and is not disabled.
     * @return                     boolean
     */
	@KitLocateInterface
    public boolean isActive()
	{
		// Active means no expiry (-1) or now at or before the expiry, and disposal not 0; an
		// expiry equal to the current time still counts as active.
		return ((this.getExpirationDateInMillisecondsSince1970() == -1) ||
		        (KLGeofence.getCurrentTime() <= this.getExpirationDateInMillisecondsSince1970())) && this.getDisposal() != 0;
    }

    /**
     * Sets the trigger as an int. A positive trigger is decremented each time the geofence fires,
     * a trigger of 0 disables firing, and getTriggerAlways() makes the geofence always fire.
     * @return             KLGeofence
     */
    @KitLocateInterface
    public KLGeofence setTrigger(int Trigger)
    {
        this.data.setTrigger(Trigger);
        return this;
    }

    /**
     * Gets the trigger as an integer.
     * @return int
     */
    public int getTrigger()
    {
        return this.data.getTrigger();
    }

    public boolean applyDefaultTrigger()
    {
        // Only a disabled trigger (0) is re-armed with the default; returns whether it changed.
        if (this.data.getTrigger() == 0) //is this currently disabled?
        {
            setTrigger(getTriggerDefault());
            return true;
        }

        return false;
    }

    /**
     * Checks run before any decrement, so a disabled, inactive or unsaved geofence is never
     * consumed. A negative trigger or disposal (unlimited) is left as it is, but still returns
     * true. For example, trigger 2 and disposal 1 become 1 and 0, and the next isActive then
     * returns false.
     */
    public boolean consumeTrigger()
    {
        if (getTrigger() == 0)
             return false; //NO: currently disabled

        if (!isActive())
        {
            return false; //NO: not active
        }

        if (!isInDB())
        {
            return false; //NO: not in database
        }

        if (getTrigger() > 0)
            setTrigger(getTrigger() - 1);

        if (getDisposal() > 0)
            setDisposal(getDisposal() - 1);

        return true;
    }

	private String longToString(long nValue)
	{
		return String.valueOf(nValue);
	}
	
	private long parseLong(String strValue)
	{
		// A null, empty or non-numeric string reads as -1, the unset marker.
		if (strValue == null || strValue.equalsIgnoreCase(""))
			return -1L;
		else
		{
			try
			{
				return Long.valueOf(strValue);
			}
			catch (NumberFormatException ex)
			{
				return -1L;
			}
		}
	}

    /**
     * Returns the boolean result of whether the geofence has a primary ID
     * @return                     boolean
     */
    public boolean hasPrimaryId()
    {
        return (this.data.getId() != -1);
    }

	public boolean hasIdServer()
	{
		return !(this.getIDServer().equalsIgnoreCase(""));	
	}
	
	/**
	 * Gets the time at which the current in-verification started, or -1 if none
	 * @return           long
	 */
	public long getCounterIn()
	{
		// The in-timer start is kept as a decimal string in the in counter column.
		return parseLong(this.data.getInCounter());
	}
	
	private KLGeofence setCounterIn(long nValue)
	{
		this.data.setInCounter(longToString(nValue));
		return this;
	}
	
	/**
	 * Gets the time at which the current out-verification started, or -1 if none
	 * @return                                long
	 */
	public long getCounterOut()
	{
		return parseLong(this.data.getOutCounter());
	}
	
	private KLGeofence resetCounterOut()
	{
		return setCounterOut(KLGeofence.getUnsetValue());
	}
	
	private KLGeofence resetCounterIn()
	{
		return setCounterIn(KLGeofence.getUnsetValue());
	}
	
	private KLGeofence setCounterOut(long nValue)
	{
		this.data.setOutCounter(longToString(nValue));
		return this;
	}

    /**
     * Gets the time at which the current intermediate state started, or -1 if none
     */
	public long getCounterIntermediate()
	{
		return this.data.getIntermediateCounter();
	}

	private KLGeofence resetCounterIntermediate()
	{
		return setCounterIntermediate(KLGeofence.getUnsetValue());
	}
	

	public KLGeofence setCounterIntermediate(long nTime)
	{
		this.data.setIntermediateCounter(nTime);
		return this;
	}
	
	

	public boolean checkCounterIn(Context context, long nTime, long nTolerable)
	{
		long nValue = this.getCounterIn();
		// The timer starts at the first sample. It restarts if nTime is earlier than the stored
		// start, so a clock moved backwards cannot leave it stuck.
		if (nTime < nValue || nValue == -1)
		{
			nValue = nTime;
			this.setCounterIn(nTime);
		}
		
		// For example, counter 3 at 10 s per step gives 30000 ms; with nTolerable 5000 the window
		// passed on is 25000 ms.
		long nMilliseconds = this.getInDurationMillis(context) - nTolerable;
		return Clock.getInstance().hasElapsed(nTime, nValue, nMilliseconds);
	}
	
	
	public long getInDurationMillis(Context context)
	{	
		return GeoMath.secondsToMillis(this.getInVerificationCounter(context) * this.getInVerificationTime(context));
	}

	
	public long getOutDurationMillis(Context context)
	{
		return GeoMath.secondsToMillis(this.getOutVerificationCounter(context) * this.getOutVerificationTime(context));
	}
	
	public boolean checkCounterOut(Context context, long nTime, long nTolerable)
	{
		long nValue = this.getCounterOut();
		if (nTime < nValue || nValue == -1)
		{
			nValue = nTime;
			this.setCounterOut(nTime);
		}
		
		long nMilliseconds = this.getOutDurationMillis(context) - nTolerable;
		return Clock.getInstance().hasElapsed(nTime, nValue, nMilliseconds);
	}

	public boolean tryEnter(Context context, long nTime, long nTolerable)
	{
		// Any entry attempt clears the intermediate timer. On success the out-timer is cleared so
		// a later exit verification starts fresh, while the in-timer is kept.
		this.resetCounterIntermediate();

        if (this.checkCounterIn(context, nTime, nTolerable))
        {
            this.resetCounterOut();
            return true;
        }
        else
            return false;
	}
	
	public boolean tryExit(Context context, long nTime, long nTolerable)
	{
		// This mirrors tryEnter: on success the in-timer is cleared so the next entry is verified
		// from scratch.
		this.resetCounterIntermediate();

        if (this.checkCounterOut(context, nTime, nTolerable))
        {
            this.resetCounterIn();
            return true;
        }
        else
            return false;
	}


	public long getTimeoutMillis(Context context)
	{
		// The preference is stored in seconds.
		return GeoMath.secondsToMillis(new StorageAccessor(context).getLongPref(KLConstants.INTERMEDIATE_TIMEOUT_SECONDS));
	}

	public boolean checkCounterIntermediate(Context context, long nTime)
	{
		long nValue = this.getCounterIntermediate();
		if (nTime < nValue || nValue == -1)
		{
			nValue = nTime;
			this.setCounterIntermediate(nTime);
		}

		long nMilliseconds = this.getTimeoutMillis(context);

		// With a positive timeout this stays true until the timeout has elapsed since the first
		// intermediate sample. A negative timeout means no limit and zero means never.
		if (nMilliseconds > 0)
		{
			return !Clock.getInstance().hasElapsed(nTime, nValue, nMilliseconds);
		}
		else if (nMilliseconds < 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean checkIntermediate(Context context, long nTime)
	{
		return this.checkCounterIntermediate(context, nTime);
	}

	/**
	 * Returns the ID of this geofence from the server that it was received from
	 * @return           String
	 */
	@KitLocateInterface
	public String getIDServer()
	{
		return this.data.getServerUniqueId();
	}
	
	/**
	 * Returns the primary ID of this geofence.
	 * <br><br>
	 * If geofence has not yet been saved into storage, -1 is returned.
	 * @return             long
	 */
	@KitLocateInterface
	public long getIDPrimary()
	{
		return this.data.getId();
	}
	
	/**
	 * <p>Adds the geofence through KLLocation.addGeofence.</p>
     *
     * <p>Cause the specified callback to be notified of the result of the request</p>
	 */
	@KitLocateInterface
    public void save(Context context, IKLAddRemoveGeofenceResponse callback)
	{	
		KLLocation.addGeofence(context, this, callback);
	}
	
	/**
	 * <p>Adds the geofence through KLLocation.addGeofence, without a callback.</p>
	 */
	@KitLocateInterface
    public void save(Context context)
	{
		save(context, null);
	}
	
	/**
	 * Returns the unique user ID that has been set to identify this particular geofence instance directly within the app.
	 * @return           String
	 */
	@KitLocateInterface
	public String getIDUser()
	{
		return this.data.getUserUniqueId();
	}
	
	/**
	 * Sets the unique user ID of the geofence. 
	 * @param strUniqueID         The user ID
	 * @return                    this Geofence
	 */
	@KitLocateInterface
	public KLGeofence setIDUser(String strUniqueID)
	{
		this.data.setUserUniqueId(strUniqueID);
		return this;
	}
	
	
	/**
	 * Returns enum Geofence.Type indicating whether this instance is an entry geofence or not.
	 * @return                  {@link KLGeofence.Type}
	 */
    @KitLocateInterface
	public Type getType()
	{
		return Type.fromValue(this.data.getType());
	}

	
	/**
	 * Tells where the geofence was pushed from (a geofence received from a server or set by the user locally)
	 * @return           {@link Received}
	 */
	public Received getReceived()
	{
		return Received.fromValue(this.data.getReceived());
	}
	
	/**
	 * Returns the boolean result of whether the KLGeofence came from a server
	 * @return         boolean
	 */
    @KitLocateInterface
	public boolean isFromServer()
	{
		return this.getReceived().equals(Received.SERVER);
	}
	
	/**
	 * Returns the boolean result of whether the KLGeofence is user generated
	 * @return         boolean
	 */
	@KitLocateInterface
	public boolean isFromUser()
	{
		return this.getReceived().equals(Received.USER);
	}
	
	/**
	 * Returns the latitude of the geofence
	 * @return         float 
	 */
    @KitLocateInterface
	public float getLatitude()
	{
		return this.data.getLatitude();
	}

    /**
	 * Returns the longitude of the geofence
	 * @return         float 
	 */
    @KitLocateInterface
	public float getLongitude()
	{
		return this.data.getLongitude();
	}

	/**
	 * Returns the near radius in meters, or the configured default if none is set.
	 * @param context
	 * @return    float
	 */
	public float getNearRadiusInMeters(Context context)
	{
	    // The near radius lives in the accuracy column; the marker -1 selects the configured
	    // default.
	    float fRadius = this.data.getNearRadius();

	    if (this.isRadiusDefault(fRadius))
	    {
	        StorageAccessor accessor = new StorageAccessor(context);
	        fRadius = accessor.getFloatConfig(KLConstants.NEAR_RADIUS_DEFAULT);
        }

        return fRadius;
	}

	public boolean isRadiusDefault(float fRadius)
    {
        // This is an exact float match against -1f. setPushRadius maps every negative value to
        // that exact marker.
        if (fRadius == KLGeofence.getRadiusDefault())
            return true;
        else
            return false;
    }
	
	/**
	 *  Returns the radius in meters which is the distance from the geofence where a user can stand to trigger the enter or exit,
	 *  or the configured default if none is set.
	 *  @param context
	 *  @return float
	 */
    @KitLocateInterface
	public float getPushRadiusInMeters(Context context)
	{
        float fRadius = this.data.getPushRadius();

		if (this.isRadiusDefault(fRadius))
        {
            StorageAccessor accessor = new StorageAccessor(context);
            fRadius = accessor.getFloatConfig(KLConstants.PUSH_RADIUS_DEFAULT);
        }

        return fRadius;
	}
	
	/**
	 *  Sets the radius in meters which is the distance from the geofence where a user can stand to trigger the enter or exit.
	 *  @param radiusPushInMeters The radius in meters. A negative value selects the default value 
	 *  @return this The Geofence
	 */
    @KitLocateInterface
	public KLGeofence setPushRadius(float radiusPushInMeters)
	{
	    // Every negative radius collapses to the single default marker so isRadiusDefault can
	    // match it exactly.
	    if (radiusPushInMeters < 0)
	        radiusPushInMeters = KLGeofence.getRadiusDefault();

	    this.data.setPushRadius(radiusPushInMeters);
		return this;
	}

	
	/**
	 * Sets the default trigger value; 0 is stored as 1.
	 * When the default changes and the given value is not 0, the current trigger is updated as well:
	 * an OUT geofence whose previous default is not getTriggerAlways() gets a trigger of 0.
	 * @param nFireCallback
	 */
    @KitLocateInterface
	public KLGeofence setTriggerDefaultValue(int nFireCallback)
	{
	    // 0 cannot be stored as a default because a default of 0 would leave applyDefaultTrigger
	    // arming a disabled trigger with 0 again.
	    int nDefault = nFireCallback;
	    if (nDefault == 0)
	    {
	        nDefault = 1;
        }


        // getTriggerDefault below still reads the previous default, because the new one is written
        // only at the end. When nFireCallback is 0, only the default changes and the current
        // trigger is left as it is.
        if (nDefault != this.data.getTriggerDefault()) //don't bother unless there is a change
        {
            if (nFireCallback != 0)
                {
                    // For example, an OUT geofence with previous default 1, given 3, gets trigger
                    // 0 and default 3. With previous default -1 it gets trigger 3.
                    if (getType().equals(KLGeofence.Type.OUT) && getTriggerDefault() != KLGeofence.getTriggerAlways())
                    {
                        setTrigger(0);
                    }
                    else
                    {
                        setTrigger(nDefault);
                    }
                }

            this.data.setTriggerDefault(nDefault);
        }
		return this;
	}

    public int getTriggerDefault()
    {
        return this.data.getTriggerDefault();
    }

    /**
     * Gets a client side custom string used to identify this geofence.
     * @return           String
     */
    @KitLocateInterface
    public String getAdditionalInfo()
    {
        return this.data.getAdditionalInfo();
    }

    /**
     * Sets a client side custom string used to identify this geofence.
     */
    @KitLocateInterface
    public KLGeofence setAdditionalInfo(String strValue)
    {
        this.data.setAdditionalInfo(strValue);
        return this;
    }

	/**
	 * Counter used to verify the user has left the geofence before allowing callback to occur.
     * This is used in combination with {@link #getOutVerificationTime} to verify the user is outside the geofence area.
	 * @param context
	 * @return                     int 
	 */
	public int getOutVerificationCounter(Context context)
	{
	    // With the counter unset, an enabled IN geofence returns 0 unless both directions are
	    // verified, so its exit duration becomes 0 ms.
	    if (this.data.getOutVerificationsCount() == -1)
        {
            StorageAccessor storageAccessor = new StorageAccessor(context);
            // unless configured otherwise, an enabled IN geofence skips exit verification
            if (storageAccessor.getBooleanConfig(KLConstants.VERIFY_BOTH_DIRECTIONS) || this.getType().equals(Type.OUT) || this.getTrigger() == 0)
                return  storageAccessor.getIntConfig(KLConstants.OUT_VERIFICATION_COUNTER_DEFAULT);
            else
                return 0;
        }
        else
            return this.data.getOutVerificationsCount();

	}
	
	/**
	 * Counter used to verify the user has left the geofence before allowing callback to occur.
     * This is used in combination with {@link #setOutVerificationTime} to verify the user is outside the geofence area.
	 * @param nCounter (number of times); negative selects the default
	 * @return                			 this KLGeofence
	 */
    @KitLocateInterface
    public KLGeofence setOutVerificationCounter(int nCounter)
	{
		// Every negative counter is stored as -1 so the getter falls back to configuration.
		if (nCounter < 0)
			this.data.setOutVerificationsCount(s_nValueUnset);
		else
			this.data.setOutVerificationsCount(nCounter);
		return this;
	}
	
	/**
	 * Returns the number of seconds per out-verification step.
     * This is used in combination with {@link #getOutVerificationCounter} to verify the user is outside the geofence area.
	 * @param context
	 * @return                      int 
	 */
	public int getOutVerificationTime(Context context)
	{
	    if (this.data.getOutVerificationTime() == -1)
            return new StorageAccessor(context).getIntConfig(KLConstants.OUT_VERIFICATION_TIME_DEFAULT);
        else
            return this.data.getOutVerificationTime();
	}

	
	/**
	 * Sets the number of seconds per out-verification step. This is used in combination with setOutVerificationCounter
	 * to verify the user is outside the geofence area.
	 * @param nTime       The number of seconds; negative selects the default
	 * @return                 this KLGeofence
	 */
    @KitLocateInterface
    public KLGeofence setOutVerificationTime(int nTime)
	{
		if (nTime < 0)
			this.data.setOutVerificationTime(s_nValueUnset);
		else
			this.data.setOutVerificationTime(nTime);

		return this;
	}

	
	/**
	 * Counter used to make sure the user has entered the geofence before allowing callback to occur.
     * This is used in combination with {@link #getInVerificationTime} to verify the user is inside the geofence area.
	 * @return                 int 
	 */
	public int getInVerificationCounter(Context context)
	{
		// The in-counter is stored in the in verifications column and its seconds in the in
		// verification time column; -1 in either
		// falls back to configuration.
		if (this.data.getInVerificationsCount() == -1)
        {
            StorageAccessor storageAccessor = new StorageAccessor(context);
            // unless configured otherwise, an enabled OUT geofence skips entry verification
            if (storageAccessor.getBooleanConfig(KLConstants.VERIFY_BOTH_DIRECTIONS) || this.getType().equals(Type.IN) || this.getTrigger() == 0)
                return  storageAccessor.getIntConfig(KLConstants.IN_VERIFICATION_COUNTER_DEFAULT);
            else
                return 0;
        }
        else
            return this.data.getInVerificationsCount();
	}

	
	/**
	 * Counter used to make sure the user has entered the geofence before allowing callback to occur.
     * This is used in combination with {@link #setInVerificationTime} to verify the user is inside the geofence area.
	 * @param nCounter         Number of times verified; negative selects the default
	 * @return                 this KLGeofence
	 */
    @KitLocateInterface
    public KLGeofence setInVerificationCounter(int nCounter)
	{
		if (nCounter < 0)
			this.data.setInVerificationsCount(s_nValueUnset);
		else
			this.data.setInVerificationsCount(nCounter);

		return this;
	}
	
	
	/**
	 * Returns the number of seconds per in-verification step.
	 * This is used in combination with {@link #getInVerificationCounter} to verify the user is inside the geofence area.
	 * @param                  context
	 * @return                 int 
	 */
	public int getInVerificationTime(Context context)
	{
	    if (this.data.getInVerificationTime() == -1)
    	    return new StorageAccessor(context).getIntConfig(KLConstants.IN_VERIFICATION_TIME_DEFAULT);
    	else
    	    return this.data.getInVerificationTime();
    }

	
	/**
	 * Sets the number of seconds per in-verification step.
     * This is used in combination with {@link #setInVerificationCounter} to verify the user is inside the geofence area.
	 * @param nTime       The number of seconds; negative selects the default
	 * @return                 this KLGeofence
	 */
    @KitLocateInterface
	public KLGeofence setInVerificationTime(int nTime)
	{
		if (nTime < 0)
			this.data.setInVerificationTime(s_nValueUnset);
		else
			this.data.setInVerificationTime(nTime);

		return this;
	}

    /**
     *  <p>Gets the number of times that the in-event or out-event may still take place.
     *   The sign means:
     *    - <b>> 0</b>: the number of times that the geofence can still be triggered.<br>
     *    - <b>-1</b>: means unlimited<br>
     *    - <b>0</b>: means that the geofence is disabled<br>
     *  </p>
     *
     * @return Value can be -1 (default), => 0 for times remaining
     */
    @KitLocateInterface
    public int getDisposal()
    {
        return this.data.getDisposal();
    }

    /**
     * Sets the number of times that the in-event or out-event may still take place.
     * The sign means:
     * - <b>> 0</b>: the number of times that the geofence can still be triggered.<br>
     * - <b>-1</b> or any negative value: means unlimited<br>
     * - <b>0</b>: means that the geofence is disabled<br>
     *
     * @param nDisposal         The disposal number
     * @return                 this KLGeofence
     */
    @KitLocateInterface
    public KLGeofence setDisposal(int nDisposal)
    {
        // Any negative value collapses to -1, meaning unlimited, which isActive treats like any
        // nonzero disposal.
        if (nDisposal < 0)
            this.data.setDisposal(s_nValueUnset);
        else
            this.data.setDisposal(nDisposal);

        return this;
    }


    /**
     * <p>Returns the expiration date in the long format.
     *  The sign means:
     *   - <b>-1</b>: means the date is not set<br>
     *   - <b>0 and above</b>: means the number of milliseconds since 01.01.1970 UTC.
     *  </p>
     *
     * @return the expiration date, or -1 if expiration is disabled
     */
    @KitLocateInterface
    public long getExpirationDateInMillisecondsSince1970()
    {
        return this.data.getSelfDisposalDate();
    }

    /**
     * @return the expiration date, or null if expiration is disabled
     */
    @KitLocateInterface
    public Date getExpirationDate()
    {
        // Any negative stored value yields null rather than a Date before 1970.
        if (this.getExpirationDateInMillisecondsSince1970() != -1 && this.getExpirationDateInMillisecondsSince1970() >= 0)
            return new Date(this.getExpirationDateInMillisecondsSince1970());
        else
            return null;
    }


    /**
     * Sets the expiration date; a negative value removes it.<br>
     * @param dateInMillisecondsSince1970
     * @return
     */
    @KitLocateInterface
    public KLGeofence setExpirationDate(long dateInMillisecondsSince1970)
    {
        // Negative values collapse to -1 so isActive sees no expiry.
        if (dateInMillisecondsSince1970<0)
            this.data.setSelfDisposalDate(-1L);
        else
            this.data.setSelfDisposalDate(dateInMillisecondsSince1970);

        return this;
    }

    /**
     * Sets the expiration date; null removes it.<br>
     * @param date
     * @return
     */
    @KitLocateInterface
    public KLGeofence setExpirationDate(Date date)
    {
        if (date == null)
            setExpirationDate(-1);
        else
            setExpirationDate(date.getTime());

        return this;
    }

    /**
     * Removes the expiration date.
     * @return
     */
    @KitLocateInterface
    public KLGeofence removeExpirationDate()
    {
        setExpirationDate(-1);
        return this;
    }

    /**
     * Gets group ID.
     * @return
     */
    @KitLocateInterface
    public String getGroup()
    {
        return this.data.getGroup();
    }

    /**
     * Sets group ID.
     * @param strGroup
     * @return
     */
    @KitLocateInterface
    public KLGeofence setGroup(String strGroup)
    {
        this.data.setGroup(strGroup);
        return this;
    }

	 /**
     * Returns the string describing the different fields
     * @return                  String
     */
	@Override
	@KitLocateInterface
	public String toString()
	{
		// Radii and verification settings print as stored, showing -1 when unset rather than the
		// configured defaults.
		String strValue
		= "(KLGeofence"
		+ " Primary=" + this.getIDPrimary()
		+ " Server=" + this.getIDServer()
		+ " User=" + this.getIDUser()
        + " Group=" + this.getGroup()
		+ " Type=" + this.getType().name()
		+ " Received=" + this.getReceived().name()
		+ " Latitude=" + String.valueOf(this.getLatitude())
		+ " Longitude=" + String.valueOf(this.getLongitude())
		+ " Push=" + String.valueOf(this.data.getPushRadius())
		+ " Near=" + String.valueOf(this.data.getNearRadius())
		+ " InCounter=" + String.valueOf(this.data.getInVerificationsCount())
		+ " InSeconds=" + String.valueOf(this.data.getInVerificationTime())
		+ " OutCounter=" + String.valueOf(this.data.getOutVerificationsCount())
		+ " OutSeconds=" + String.valueOf(this.data.getOutVerificationTime())
		+ " CounterIn=" + String.valueOf(this.getCounterIn())
		+ " CounterOut=" + String.valueOf(this.getCounterOut())
		+ " CounterIntermediate=" + String.valueOf(this.getCounterIntermediate())
		+ " Trigger=" + String.valueOf(this.getTrigger())
		+ " TriggerDefault=" + String.valueOf(this.getTriggerDefault())
		+ " Disposal=" + String.valueOf(this.getDisposal())
		+ " DisposalDate=" + String.valueOf(this.data.getSelfDisposalDate())
		+ " AdditionalInfo=" + this.getAdditionalInfo() + ")";		
		return strValue;
	}

	/**
	 * This is the result of classify; NONE covers a ratio that falls between the OUT and IN
	 * thresholds but outside the intermediate bounds.
	 */
	public enum Proximity
	{
	    IN,
	    OUT,
	    INTERMEDIATE,
	    NONE
	}

	/**
	 * Classifies the position into one of four categories: IN/OUT/INTERMEDIATE (between the intermediate bounds) and NONE,
	 * based on the overlap ratio between the location and the geofence.
	 * @param fDistancePrecise The geofence radius used for the overlap calculation.
	 * @return
	 */
	public Proximity classify(Context context, StorageAccessor accessor, KLLocationValue location, float fDistancePrecise)
	{
	    Proximity classification;

	    float fLatitude = location.getLatitude();
        float fLongitude = location.getLongitude();

		float fGeofenceAccuracyMeters = location.getAccuracyInMeters(context, true);

        // The ratio compares the location's accuracy circle with a circle of fDistancePrecise
        // around the geofence centre.
        float fRatioOverlap = GeoMath.overlapRatio(fLatitude, fLongitude, fGeofenceAccuracyMeters, this.getLatitude(), this.getLongitude(), fDistancePrecise);

	    ConfigFlag<Float> propertyInDistance;
	    ConfigFlag<Float> propertyOutDistance;
	    ConfigFlag<Float> propertyIntermediateDistanceMax;
	    ConfigFlag<Float> propertyIntermediateDistanceMin;

	    // Cell fixes, or a disabled per-provider setting, use the generic thresholds; otherwise
	    // GPS fixes use GPS thresholds and everything else uses network thresholds.
	    if (location.isProviderCell() || !accessor.getBooleanConfig(KLConstants.PROVIDER_THRESHOLDS_ENABLED))
        {
            propertyInDistance = KLConstants.IN_THRESHOLD;
            propertyOutDistance = KLConstants.OUT_THRESHOLD;
            propertyIntermediateDistanceMax = KLConstants.INTERMEDIATE_MAX;
            propertyIntermediateDistanceMin = KLConstants.INTERMEDIATE_MIN;
        }
        else if (location.isProviderGPS())
	    {
            propertyInDistance = KLConstants.GPS_IN_THRESHOLD;
            propertyOutDistance = KLConstants.GPS_OUT_THRESHOLD;
            propertyIntermediateDistanceMax = KLConstants.GPS_INTERMEDIATE_MAX;
            propertyIntermediateDistanceMin = KLConstants.GPS_INTERMEDIATE_MIN;
        }
        else //network
        {
            propertyInDistance = KLConstants.NETWORK_IN_THRESHOLD;
            propertyOutDistance = KLConstants.NETWORK_OUT_THRESHOLD;
            propertyIntermediateDistanceMax = KLConstants.NETWORK_INTERMEDIATE_MAX;
            propertyIntermediateDistanceMin = KLConstants.NETWORK_INTERMEDIATE_MIN;
        }

        // OUT is tested first, so if the OUT threshold is not below the IN threshold the overlap
        // range resolves to OUT. A ratio equal to the IN threshold is not IN.
        if (fRatioOverlap <= accessor.getFloatConfig(propertyOutDistance))
	        classification = Proximity.OUT;
	    else if (fRatioOverlap > accessor.getFloatConfig(propertyInDistance))
	        classification = Proximity.IN;
	    else
	    {
	        float fIntermediateMax = accessor.getFloatConfig(propertyIntermediateDistanceMax);
	        float fIntermediateMin = accessor.getFloatConfig(propertyIntermediateDistanceMin);
	        // Both intermediate bounds are exclusive; a ratio on either bound is NONE.
	        if (fRatioOverlap < fIntermediateMax && fRatioOverlap > fIntermediateMin)
	            classification = Proximity.INTERMEDIATE;
	        else
	            classification = Proximity.NONE;
	    }

		return classification;
	}
}
