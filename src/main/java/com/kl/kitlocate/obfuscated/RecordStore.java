/*
 * Saves ActivityFlags and finds stored ActivityFlags by long id.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

public interface RecordStore {

    boolean insertRecord(Context context, ActivityFlags flags);

    ActivityFlags findRecord(Context context, long id);
}
