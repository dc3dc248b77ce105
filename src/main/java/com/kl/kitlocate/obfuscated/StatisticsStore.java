/*
 * Records statistics entries, each a type string with string parameters, and counts, loads and
 * deletes them by a high-priority boolean. Several save methods take a ConfigFlag<Boolean>, which
 * StorageAccessor supplies from KLConstants alongside the data.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public interface StatisticsStore {

    long countStatisticsByFlag(Context context, boolean highPriority);

    boolean saveStatisticWithCheck(Context context, String type, String[] params, ConfigFlag<Boolean> flag);

    boolean saveAppLaunchStatistic(Context context, Date date);

    boolean saveStatistic(Context context, String type, String[] params, boolean force);

    boolean saveOpenStatistic(Context context, String[] values, ConfigFlag<Boolean> flag);

    boolean saveLocationStatistic(Context context, Date date, LocationData data, boolean reused);

    long deleteAllStatistics(Context context);

    boolean deleteStatistics(Context context, ArrayList<StatisticsRecord> records);

    ArrayList<StatisticsRecord> loadStatistics(Context context, boolean highPriority);
}
