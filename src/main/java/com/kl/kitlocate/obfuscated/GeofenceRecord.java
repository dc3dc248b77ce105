package com.kl.kitlocate.obfuscated;

/**
 * Stored geofence data with one change flag per field, plus a record-wide flag.
 */
public class GeofenceRecord extends BaseEntity {

    /**
     * Parameter names do not match the fields: idServer goes to zoneId, sort to sortOrder, idMap
     * to iconId, subType to state, and state to flags. So getState returns the subType argument
     * and getFlags returns the state argument.
     */
    public GeofenceRecord(long idSystem, String name, String address, String region, String country, int type, float latitude, float longitude, float radius, float accuracy, int priority, int idServer, int status, int version, String title, String description, long createdTime, int retryCount, long expiryTime, int sort, int idMap, int subType, int state) {
        super(idSystem);
        this.name = name;
        this.address = address;
        this.region = region;
        this.country = country;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.accuracy = accuracy;
        this.priority = priority;
        this.zoneId = idServer;
        this.status = status;
        this.version = version;
        this.title = title;
        this.description = description;
        this.createdTime = createdTime;
        this.retryCount = retryCount;
        this.expiryTime = expiryTime;
        this.sortOrder = sort;
        this.iconId = idMap;
        this.state = subType;
        this.flags = state;

        // Fields are assigned directly, not through the setters, and all flags are then cleared,
        // so a new record reports no changes.
        setAllChanged(false);
    }

    /**
     * The setters never touch this flag. isChanged is true only after setAllChanged(true).
     */
    private boolean changed;
    /**
     * Sets the record-wide flag and every per-field flag to the same value.
     */
    public void setAllChanged(boolean val) {
        changed = val;

        priorityChanged = val;
        zoneIdChanged = val;
        statusChanged = val;
        versionChanged = val;
        titleChanged = val;
        descriptionChanged = val;
        createdTimeChanged = val;
        retryCountChanged = val;
        expiryTimeChanged = val;
        sortOrderChanged = val;
        iconIdChanged = val;
        flagsChanged = val;
        stateChanged = val;

        nameChanged = val;
        addressChanged = val;
        regionChanged = val;
        countryChanged = val;

        latitudeChanged = val;
        longitudeChanged = val;
        radiusChanged = val;
        accuracyChanged = val;
    }
    public boolean isChanged() {
        return changed;
    }


    private boolean priorityChanged;
    private boolean zoneIdChanged;
    private boolean statusChanged;
    private boolean versionChanged;
    private boolean titleChanged;
    private boolean descriptionChanged;
    private boolean createdTimeChanged;
    private boolean retryCountChanged;
    private boolean expiryTimeChanged;
    private boolean sortOrderChanged;
    private boolean iconIdChanged;
    private boolean flagsChanged;
    private boolean stateChanged;
    public boolean isPriorityChanged() {
        return priorityChanged;
    }
    public boolean isZoneIdChanged() {
        return zoneIdChanged;
    }
    public boolean isStatusChanged() {
        return statusChanged;
    }
    public boolean isVersionChanged() {
        return versionChanged;
    }
    public boolean isTitleChanged() {
        return titleChanged;
    }
    public boolean isDescriptionChanged() {
        return descriptionChanged;
    }
    public boolean isCreatedTimeChanged() {
        return createdTimeChanged;
    }
    public boolean isRetryCountChanged() {
        return retryCountChanged;
    }
    public boolean isExpiryTimeChanged() {
        return expiryTimeChanged;
    }
    public boolean isSortOrderChanged() {
        return sortOrderChanged;
    }
    public boolean isIconIdChanged() {
        return iconIdChanged;
    }
    public boolean isFlagsChanged() {
        return flagsChanged;
    }
    public boolean isStateChanged() {
        return stateChanged;
    }


    private boolean nameChanged;
    private boolean addressChanged;
    private boolean regionChanged;
    private boolean countryChanged;
    public boolean isNameChanged() {
        return nameChanged;
    }
    public boolean isAddressChanged() {
        return addressChanged;
    }
    public boolean isRegionChanged() {
        return regionChanged;
    }
    public boolean isCountryChanged() {
        return countryChanged;
    }


    private boolean latitudeChanged;
    private boolean longitudeChanged;
    private boolean radiusChanged;
    private boolean accuracyChanged;
    public boolean isLatitudeChanged() {
        return latitudeChanged;
    }
    public boolean isLongitudeChanged() {
        return longitudeChanged;
    }
    public boolean isRadiusChanged() {
        return radiusChanged;
    }
    public boolean isAccuracyChanged() {
        return accuracyChanged;
    }







    /**
     * type, name and flags have no setters. Their values come only from the constructor, and
     * nameChanged and flagsChanged move only through setAllChanged.
     */
    private int type;
    private String name;
    private String address;
    private String region;
    private String country;

    private float latitude;
    private float longitude;
    private float radius;
    private float accuracy;

    private int priority;
    private int zoneId;
    private int status;
    private int version;

    private String title;
    private String description;

    private long createdTime;
    private int retryCount;
    private long expiryTime;

    private int sortOrder;
    private int iconId;
    private int flags;
    private int state;

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getIconId() {
        return iconId;
    }

    public int getFlags() {
        return flags;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getAccuracy() {
        return accuracy;
    }



    /**
     * Each setter sets its flag even when the new value equals the old one.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        priorityChanged = true;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
        zoneIdChanged = true;
    }

    public void setStatus(int status) {
        this.status = status;
        statusChanged = true;
    }

    public void setVersion(int version) {
        this.version = version;
        versionChanged = true;
    }

    public void setTitle(String title) {
        this.title = title;
        titleChanged = true;
    }

    public void setDescription(String description) {
        this.description = description;
        descriptionChanged = true;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
        createdTimeChanged = true;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        retryCountChanged = true;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
        expiryTimeChanged = true;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        sortOrderChanged = true;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
        iconIdChanged = true;
    }

    public void setState(int state) {
        this.state = state;
        stateChanged = true;
    }

    public void setAddress(String address) {
        this.address = address;
        addressChanged = true;
    }

    public void setRegion(String region) {
        this.region = region;
        regionChanged = true;
    }

    public void setCountry(String country) {
        this.country = country;
        countryChanged = true;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
        latitudeChanged = true;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
        longitudeChanged = true;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        radiusChanged = true;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        accuracyChanged = true;
    }
}
