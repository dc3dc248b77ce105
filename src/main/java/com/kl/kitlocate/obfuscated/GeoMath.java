/*
 * Computes distances, speeds, circle overlaps and bounding boxes from latitude/longitude pairs,
 * and converts between units of distance, angle and time. It also formats and parses dates,
 * booleans and percentages. Every distance goes through distanceMeters. The accuracy-aware
 * variants then pass the result through subtractAccuracy, which takes off the location's accuracy
 * radius and clamps the result at zero. overlapRatio joins distanceMeters with the circle area
 * helpers. createBounds and degreesToKilometers both use a spherical earth radius of 6378.1 km.
 */
package com.kl.kitlocate.obfuscated;

import android.content.Context;
import android.location.Location;
import android.text.format.DateFormat;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.Date;

public class GeoMath {
    /**
     * Returns the distance in meters that Location.distanceBetween writes into results[0]. The
     * array has length 1, so that is the branch taken.
     */
    public static float distanceMeters(final float latitude1, final float longitude1, final float latitude2, final float longitude2) {
        float distance = 0;
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        if (results.length == 1) {
            distance = results[0];
        } else if (results.length == 2) {
            distance = results[1];
        } else if (results.length > 2) {
            distance = results[2];
        } else {
            distance = -6488.0F;
        }
        return distance;
    }

    /**
     * Returns -1 when the location is not found. Otherwise it returns the center-to-center
     * distance, or, with include_accuracy, that distance minus the location's accuracy, floored at
     * 0.
     */
    public static float distanceToGeofence(final Context context, final KLGeofence geofence, final KLLocationValue location, final boolean include_accuracy) {
        if (KLLocationValue.isLocationFound(location)) {
            float distance = distanceMeters(geofence.getLatitude(), geofence.getLongitude(), location.getLatitude(), location.getLongitude());
            return subtractAccuracy(distance, location.getAccuracyInMeters(context, true), include_accuracy);
        }
        return -1;
    }

    public static float distanceBetweenGeofences(final KLGeofence geofence1, final KLGeofence geofence2) {
        return distanceMeters(geofence1.getLatitude(), geofence1.getLongitude(), geofence2.getLatitude(), geofence2.getLongitude());
    }

    /**
     * The accuracies of the chosen locations are summed and taken off the raw distance, with a
     * floor of 0. For example, points 150 m apart with accuracies of 30 m and 20 m, both included,
     * give 150 - 50 = 100 m. With both flags false, the raw distance comes back.
     */
    public static float distanceWithAccuracy(final Context context, final KLLocationValue location1, final KLLocationValue location2, final boolean include_accuracy1, final boolean include_accuracy2) {
        float accuracy = 0;
        if (include_accuracy1) {
            accuracy += location1.getAccuracyInMeters(context, true);
        }
        if (include_accuracy2) {
            accuracy += location2.getAccuracyInMeters(context, true);
        }
        return subtractAccuracy(distanceMeters(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude()), accuracy, true);
    }

    public static float distanceFromPoint(final Context context, final float latitude, final float longitude, final KLLocationValue location, final boolean include_accuracy) {
        if (KLLocationValue.isLocationFound(location)) {
            return subtractAccuracy(distanceMeters(location.getLatitude(), location.getLongitude(), latitude, longitude), location.getAccuracyInMeters(context, true), include_accuracy);
        }
        return -1;
    }

    /**
     * Returns -1 if either location is missing and 0 if the accuracy-reduced distance is not
     * positive. It returns Float.MAX_VALUE when both timestamps are equal, and meters per second
     * otherwise. For example, 100 m over timestamps 20000 ms apart gives 100 / 20 = 5 m/s.
     */
    public static float speedBetween(final Context context, final KLLocationValue location1, final KLLocationValue location2, final boolean include_accuracy1, final boolean include_accuracy2) {
        float res = 0;
        if (KLLocationValue.isLocationFound(location1) && KLLocationValue.isLocationFound(location2)) {
            float distance = distanceWithAccuracy(context, location1, location2, include_accuracy1, include_accuracy2);
            if (distance > 0) {
                // Without a time difference the speed is treated as unbounded
                res = Float.MAX_VALUE;
                // Math.abs makes the result independent of which location is older.
                float diff_time = millisToSecondsFloat(Math.abs(location1.getTimestamp() - location2.getTimestamp()));
                if (diff_time > 0) {
                    res = distance / diff_time;
                }
            }
        } else {
            res = -1;
        }
        return res;
    }

    public static String formatDateTime(final long millis) {
        String res = "none";
        // The value -6488L gives "none", the same value distanceMeters uses as its fallback.
        if (millis != -6488L) {
            res = DateFormat.format("dd/MM/yyyy kk:mm:ss.mmm", millis).toString();
        }
        return res;
    }

    public static String formatTime(final long millis, final boolean include_millis) {
        String res = "none";
        if (millis != -6488L) {
            res = DateFormat.format("kk:mm:ss" + (include_millis ? ".mmm" : ""), millis).toString();
        }
        return res;
    }

    /**
     * The check !(res > 0) also turns a NaN result into 0, because NaN fails every comparison.
     * With to_subtract false, the distance is returned unchanged.
     */
    private static float subtractAccuracy(final float distance, final float accuracy, final boolean to_subtract) {
        float res = distance;
        if (to_subtract) {
            res -= accuracy;
            if (!(res > 0)) {
                res = 0;
            }
        }
        return res;
    }

    // Area of the lens shaped intersection of two circles whose centers are the given distance apart
    private static float circleIntersectionArea(float radius1, float radius2, float distance) {
        // Orders the radii so that radius1 is the smaller one. The callers only reach this when
        // |r1 - r2| < distance < r1 + r2, which keeps both acos arguments within [-1, 1].
        if (radius2 < radius1) {
            float temp = radius1;
            radius1 = radius2;
            radius2 = temp;
        }
        return (float) (radius1 * radius1 * Math.acos((distance * distance + radius1 * radius1 - radius2 * radius2) / (2 * distance * radius1)))
                + (float) (radius2 * radius2 * Math.acos((distance * distance + radius2 * radius2 - radius1 * radius1) / (2 * distance * radius2)))
                - (float) (.5 * Math.sqrt((-distance + radius1 + radius2) * (distance + radius1 - radius2) * (distance - radius1 + radius2) * (distance + radius1 + radius2)));
    }

    public static float circleArea(final float radius) {
        return (float) (Math.PI * radius * radius);
    }

    /**
     * The ratio is measured against the first circle's area. Disjoint circles give 0. When one
     * circle lies inside the other, the result is the smaller area over the first: radius 10
     * around radius 5 at the same center gives 78.5 / 314.2 = 0.25, and equal concentric circles
     * give 1. Partial overlaps use the lens area.
     */
    public static float overlapRatio(final float first_latitude, final float first_longitude, final float first_radius, final float second_latitude, final float second_longitude, final float second_radius) {
        float ratio = 0;
        float distance = distanceMeters(first_latitude, first_longitude, second_latitude, second_longitude);
        if (distance >= (first_radius + second_radius)) {
            return ratio;
        }
        float first_area = circleArea(first_radius);
        if (distance <= Math.abs(first_radius - second_radius)) {
            ratio = Math.min(first_area, circleArea(second_radius)) / first_area;
        } else {
            float intersection_area = circleIntersectionArea(first_radius, second_radius, distance);
            ratio = intersection_area / first_area;
        }
        return ratio;
    }

    /**
     * Each location is treated as a circle whose radius is its accuracy in meters.
     */
    public static float locationOverlapRatio(final Context context, final KLLocationValue location1, final KLLocationValue location2) {
        return overlapRatio(location1.getLatitude(), location1.getLongitude(), location1.getAccuracyInMeters(context, true), location2.getLatitude(), location2.getLongitude(), location2.getAccuracyInMeters(context, true));
    }

    // Bounding box around a point, using an earth radius of 6378.1 km
    public static BoundingBox createBounds(float latitude, float longitude, final float radius) {
        BoundingBox result = new BoundingBox();
        // The radius is converted to an angle in radians. For example, 1000 m gives about 1.568e-4
        // rad, or about 0.00898 degrees of latitude.
        float radDist = radius / 6.3781E06F;
        float maxLat = (latitude + (float) radiansToDegrees(radDist));
        float minLat = (latitude - (float) radiansToDegrees(radDist));
        result.setMaxLatitude(maxLat);
        result.setMinLatitude(minLat);
        float deltaLon = 1.0f;
        // The longitude span widens by 1 / cos(latitude). At 60 degrees, 1000 m gives about 0.018
        // degrees. When the cosine is exactly zero, a span of 1 degree is used.
        final double cosLat = Math.cos(degreesToRadians(latitude));
        if (cosLat != 0.0) {
            deltaLon = (float) radiansToDegrees((radius / 6.3781E06F) / cosLat);
        }
        result.setMaxLongitude(longitude + deltaLon);
        result.setMinLongitude(longitude - deltaLon);
        return result;
    }

    public static float metersToKilometers(final float meters) {
        return meters / 1000;
    }

    public static float kilometersToMeters(final float kilometers) {
        return kilometers * 1000;
    }

    public static float arcsecondsToDegrees(final float arcseconds) {
        return arcseconds / 3600;
    }

    public static float degreesToArcseconds(final float degrees) {
        return degrees * 3600;
    }

    // An arc of the earth's radius of 6378.1 km, as in createBounds: one degree is about 111.3 km.
    public static float degreesToKilometers(final float degrees) {
        return (float) (degreesToRadians(degrees) * 6378.1);
    }

    /**
     * One arcsecond is 1/3600 degree, which gives about 0.0309 km, or about 30.9 m.
     */
    public static float arcsecondsToMeters(final float arcseconds) {
        return kilometersToMeters(degreesToKilometers(arcsecondsToDegrees(arcseconds)));
    }

    public static double radiansToDegrees(final double radian) {
        return radian * 180 / Math.PI;
    }

    public static double degreesToRadians(final double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * The cast truncates toward zero, so 1.9999 s becomes 1999 ms.
     */
    public static long secondsToMillis(final float seconds) {
        return (long) (seconds * 1000);
    }

    public static long millisToSeconds(final long millis) {
        return millis / 1000;
    }

    public static float millisToSecondsFloat(final long millis) {
        return millis / 1000f;
    }

    /**
     * Returns the epoch milliseconds as a decimal string, or an empty string for null. parseDate
     * reads that format back.
     */
    public static String dateToMillisString(final Date date) {
        String ret = "";
        if (date != null) {
            ret = String.valueOf(date.getTime());
        }
        return ret;
    }

    /**
     * Returns null for null, an empty string or non-numeric text. "1000" gives the Date 1000 ms
     * after the epoch.
     */
    public static Date parseDate(final String date_str) {
        Date deploy_date = null;
        if ((date_str != null) && (!date_str.equalsIgnoreCase(""))) {
            try {
                Long deploy_date_long = Long.valueOf(date_str);
                deploy_date = new Date(deploy_date_long.longValue());
            } catch (NumberFormatException ignored) {
            }
        }
        return deploy_date;
    }

    public static String formatIsoDate(final Date date) {
        String res = "";
        if (date != null) {
            res = KLConstants.DATE_FORMAT.format(date);
        }
        return res;
    }

    public static String toDisplayDate(final Date date) {
        return formatIsoDate(date);
    }

    /**
     * Numeric strings count as true when they are non-zero, so "1" and "-3" are true and "0" is
     * false. Any other text goes to Boolean.valueOf, so "TRUE" is true and "yes" is false. Null
     * fails integer parsing and then gives false.
     */
    public static boolean parseBoolean(final String bool_str) {
        boolean res;
        try {
            res = Integer.valueOf(bool_str) != 0;
        } catch (NumberFormatException e) {
            res = Boolean.valueOf(bool_str);
        }
        return res;
    }

    /**
     * A zero divisor gives 0. Otherwise the result is truncated, so 2 / 3 gives 66.
     */
    public static int percentageOf(final int value, final float divide_by) {
        int res;
        if (divide_by == 0) {
            res = 0;
        } else {
            res = (int) ((value / divide_by) * 100);
        }
        return res;
    }
}
