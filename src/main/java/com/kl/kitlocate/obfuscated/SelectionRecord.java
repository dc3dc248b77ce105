package com.kl.kitlocate.obfuscated;

/**
 * A row of the selection table: an app's package, its SDK version, flags and scores, and its
 * location and motion requests.
 */
public class SelectionRecord extends ActivityFlags {

    final String appId;
    final String packageName;
    final String sdkVersion;
    final int flags;
    final int clientScore;
    final int serverScore;

    public SelectionRecord(final long id, final String appId, final String packageName, final String sdkVersion,
                           final int flags, final int clientScore, final int serverScore, final ActivityFlags activity) {
        super(id, activity.locationFlags, activity.locationTime, activity.motionFlags, activity.motionTime);
        this.appId = appId;
        this.packageName = packageName;
        this.sdkVersion = sdkVersion;
        this.flags = flags;
        this.clientScore = clientScore;
        this.serverScore = serverScore;
    }
}
