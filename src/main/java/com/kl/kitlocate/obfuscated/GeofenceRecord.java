/*
 * Holds one stored geofence (its position and radii, verification counts and times, counters,
 * disposal data, trigger values and flags) and tracks which fields were modified. Each setter
 * stores its value and raises its own change flag. setAllChanged sets every flag at once,
 * including the separate summary flag read by isChanged. The constructor fills all fields and then
 * clears all flags, so the isXxxChanged methods report only modifications made after construction
 * or after the last setAllChanged(false). The row id is kept by BaseEntity.
 */
package com.kl.kitlocate.obfuscated;

public class GeofenceRecord extends BaseEntity {

    /**
     * The fields are the columns of the geofence table, in its order.
     */
    public GeofenceRecord(long idSystem, String serverUniqueId, String userUniqueId, String group, String additionalInfo, int type, float latitude, float longitude, float pushRadius, float nearRadius, int inVerificationsCount, int inVerificationTime, int outVerificationsCount, int outVerificationTime, String inCounter, String outCounter, long intermediateCounter, int disposal, long selfDisposalDate, int trigger, int triggerDefault, int flags, int received) {
        // idSystem is handed to BaseEntity, which keeps the record's id; this class has no field
        // or accessor of its own for it.
        super(idSystem);
        this.serverUniqueId = serverUniqueId;
        this.userUniqueId = userUniqueId;
        this.group = group;
        this.additionalInfo = additionalInfo;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pushRadius = pushRadius;
        this.nearRadius = nearRadius;
        this.inVerificationsCount = inVerificationsCount;
        this.inVerificationTime = inVerificationTime;
        this.outVerificationsCount = outVerificationsCount;
        this.outVerificationTime = outVerificationTime;
        this.inCounter = inCounter;
        this.outCounter = outCounter;
        this.intermediateCounter = intermediateCounter;
        this.disposal = disposal;
        this.selfDisposalDate = selfDisposalDate;
        this.trigger = trigger;
        this.triggerDefault = triggerDefault;
        this.flags = flags;
        this.received = received;

        // Runs last, after every field is assigned, so a freshly built record reports isChanged()
        // false and every isXxxChanged() false until a setter runs.
        setAllChanged(false);
    }

    /**
     * This summary flag is moved only by setAllChanged, and the setters below never touch it:
     * after setLatitude(1f) alone, isChanged() still returns false while isLatitudeChanged()
     * returns true.
     */
    private boolean changed;
    /**
     * Writes the same value into the summary flag and into every per-field flag; type has no flag,
     * so it is never reported as changed. Passing true marks the whole record modified, and
     * passing false forgets all pending modifications.
     */
    public void setAllChanged(boolean val) {
        changed = val;

        inVerificationsCountChanged = val;
        inVerificationTimeChanged = val;
        outVerificationsCountChanged = val;
        outVerificationTimeChanged = val;
        inCounterChanged = val;
        outCounterChanged = val;
        intermediateCounterChanged = val;
        disposalChanged = val;
        selfDisposalDateChanged = val;
        triggerChanged = val;
        triggerDefaultChanged = val;
        receivedChanged = val;
        flagsChanged = val;

        serverUniqueIdChanged = val;
        userUniqueIdChanged = val;
        groupChanged = val;
        additionalInfoChanged = val;

        latitudeChanged = val;
        longitudeChanged = val;
        pushRadiusChanged = val;
        nearRadiusChanged = val;
    }
    /**
     * Reflects only the argument of the last setAllChanged call, not whether any individual setter
     * ran; callers needing per-field detail must check the specific isXxxChanged methods.
     */
    public boolean isChanged() {
        return changed;
    }


    /**
     * Change flags for the verification, counter, disposal, trigger, received and flags fields;
     * each is raised by its setter and reset only through setAllChanged.
     */
    private boolean inVerificationsCountChanged;
    private boolean inVerificationTimeChanged;
    private boolean outVerificationsCountChanged;
    private boolean outVerificationTimeChanged;
    private boolean inCounterChanged;
    private boolean outCounterChanged;
    private boolean intermediateCounterChanged;
    private boolean disposalChanged;
    private boolean selfDisposalDateChanged;
    private boolean triggerChanged;
    private boolean triggerDefaultChanged;
    private boolean receivedChanged;
    private boolean flagsChanged;
    public boolean isInVerificationsCountChanged() {
        return inVerificationsCountChanged;
    }
    public boolean isInVerificationTimeChanged() {
        return inVerificationTimeChanged;
    }
    public boolean isOutVerificationsCountChanged() {
        return outVerificationsCountChanged;
    }
    public boolean isOutVerificationTimeChanged() {
        return outVerificationTimeChanged;
    }
    public boolean isInCounterChanged() {
        return inCounterChanged;
    }
    public boolean isOutCounterChanged() {
        return outCounterChanged;
    }
    public boolean isIntermediateCounterChanged() {
        return intermediateCounterChanged;
    }
    public boolean isDisposalChanged() {
        return disposalChanged;
    }
    public boolean isSelfDisposalDateChanged() {
        return selfDisposalDateChanged;
    }
    public boolean isTriggerChanged() {
        return triggerChanged;
    }
    public boolean isTriggerDefaultChanged() {
        return triggerDefaultChanged;
    }
    public boolean isReceivedChanged() {
        return receivedChanged;
    }
    public boolean isFlagsChanged() {
        return flagsChanged;
    }


    /**
     * Change flags for the identifier and text fields, kept apart from the numeric ones but set
     * and cleared together with them by setAllChanged.
     */
    private boolean serverUniqueIdChanged;
    private boolean userUniqueIdChanged;
    private boolean groupChanged;
    private boolean additionalInfoChanged;
    public boolean isServerUniqueIdChanged() {
        return serverUniqueIdChanged;
    }
    public boolean isUserUniqueIdChanged() {
        return userUniqueIdChanged;
    }
    public boolean isGroupChanged() {
        return groupChanged;
    }
    public boolean isAdditionalInfoChanged() {
        return additionalInfoChanged;
    }


    /**
     * Change flags for position and radii; moving the center shows as latitudeChanged,
     * longitudeChanged or both, depending on which setters were called.
     */
    private boolean latitudeChanged;
    private boolean longitudeChanged;
    private boolean pushRadiusChanged;
    private boolean nearRadiusChanged;
    public boolean isLatitudeChanged() {
        return latitudeChanged;
    }
    public boolean isLongitudeChanged() {
        return longitudeChanged;
    }
    public boolean isPushRadiusChanged() {
        return pushRadiusChanged;
    }
    public boolean isNearRadiusChanged() {
        return nearRadiusChanged;
    }







    /**
     * type, serverUniqueId and received have no setters. Their values come only from the constructor, and
     * serverUniqueIdChanged and receivedChanged move only through setAllChanged.
     */
    private int type;
    private String serverUniqueId;
    private String userUniqueId;
    private String group;
    private String additionalInfo;

    /**
     * Coordinates are floats, so their precision depends on magnitude: for a value between 32 and
     * 64 the float step is 2^-18, about 3.8e-6 degrees or roughly 0.4 m on the ground, which
     * bounds how finely a stored center can be placed.
     */
    private float latitude;
    private float longitude;
    /**
     * pushRadius and nearRadius are plain floats with no range check here; negative or NaN values
     * are stored as given.
     */
    private float pushRadius;
    private float nearRadius;

    /**
     * Verification counts and times are ints with no bounds check in this class.
     */
    private int inVerificationsCount;
    private int inVerificationTime;
    private int outVerificationsCount;
    private int outVerificationTime;

    /**
     * inCounter and outCounter are Strings while intermediateCounter below is a long, so the three
     * cannot be compared or combined without conversion.
     */
    private String inCounter;
    private String outCounter;

    private long intermediateCounter;
    private int disposal;
    private long selfDisposalDate;

    private int trigger;
    private int triggerDefault;
    private int received;
    /**
     * setFlags replaces the whole int, so a caller changing part of it must read getFlags, combine
     * the values, and write the full result back, which marks flagsChanged.
     */
    private int flags;

    /**
     * This getter's field has neither a setter nor a change flag.
     */
    public int getType() {
        return type;
    }

    public int getInVerificationsCount() {
        return inVerificationsCount;
    }

    public int getInVerificationTime() {
        return inVerificationTime;
    }

    public int getOutVerificationsCount() {
        return outVerificationsCount;
    }

    public int getOutVerificationTime() {
        return outVerificationTime;
    }

    public String getInCounter() {
        return inCounter;
    }

    public String getOutCounter() {
        return outCounter;
    }

    public long getIntermediateCounter() {
        return intermediateCounter;
    }

    public int getDisposal() {
        return disposal;
    }

    public long getSelfDisposalDate() {
        return selfDisposalDate;
    }

    public int getTrigger() {
        return trigger;
    }

    public int getTriggerDefault() {
        return triggerDefault;
    }

    public int getReceived() {
        return received;
    }

    public int getFlags() {
        return flags;
    }

    public String getServerUniqueId() {
        return serverUniqueId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public String getGroup() {
        return group;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getPushRadius() {
        return pushRadius;
    }

    public float getNearRadius() {
        return nearRadius;
    }



    /**
     * Every setter follows the same two steps: assign, then raise its own flag. None compares the
     * new value with the old one, so setting a field to its current value still marks it changed.
     */
    public void setInVerificationsCount(int inVerificationsCount) {
        this.inVerificationsCount = inVerificationsCount;
        inVerificationsCountChanged = true;
    }

    public void setInVerificationTime(int inVerificationTime) {
        this.inVerificationTime = inVerificationTime;
        inVerificationTimeChanged = true;
    }

    public void setOutVerificationsCount(int outVerificationsCount) {
        this.outVerificationsCount = outVerificationsCount;
        outVerificationsCountChanged = true;
    }

    public void setOutVerificationTime(int outVerificationTime) {
        this.outVerificationTime = outVerificationTime;
        outVerificationTimeChanged = true;
    }

    /**
     * A null String is stored as given and still marks inCounterChanged.
     */
    public void setInCounter(String inCounter) {
        this.inCounter = inCounter;
        inCounterChanged = true;
    }

    public void setOutCounter(String outCounter) {
        this.outCounter = outCounter;
        outCounterChanged = true;
    }

    public void setIntermediateCounter(long intermediateCounter) {
        this.intermediateCounter = intermediateCounter;
        intermediateCounterChanged = true;
    }

    public void setDisposal(int disposal) {
        this.disposal = disposal;
        disposalChanged = true;
    }

    public void setSelfDisposalDate(long selfDisposalDate) {
        this.selfDisposalDate = selfDisposalDate;
        selfDisposalDateChanged = true;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
        triggerChanged = true;
    }

    public void setTriggerDefault(int triggerDefault) {
        this.triggerDefault = triggerDefault;
        triggerDefaultChanged = true;
    }

    public void setFlags(int flags) {
        this.flags = flags;
        flagsChanged = true;
    }

    /**
     * userUniqueId is settable while serverUniqueId is not, so only the former can show a change
     * through a setter.
     */
    public void setUserUniqueId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
        userUniqueIdChanged = true;
    }

    public void setGroup(String group) {
        this.group = group;
        groupChanged = true;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
        additionalInfoChanged = true;
    }

    /**
     * Latitude and longitude are set independently; changing both takes two calls and raises two
     * flags.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
        latitudeChanged = true;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
        longitudeChanged = true;
    }

    public void setPushRadius(float pushRadius) {
        this.pushRadius = pushRadius;
        pushRadiusChanged = true;
    }

    /**
     * Like every other setter, this one leaves the summary changed flag untouched.
     */
    public void setNearRadius(float nearRadius) {
        this.nearRadius = nearRadius;
        nearRadiusChanged = true;
    }
}
