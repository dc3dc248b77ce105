/*
 * Holds only static members: a version string, four UUIDs, a date format, three boolean switches,
 * one server path, then server configuration rows with codes 1 to 232 and preferences with ids 1
 * to 174, each range without gaps. Nothing here reads or writes storage; other classes pass these
 * keys to StorageAccessor getters, which fall back to the defaults given here. Mode preferences
 * take ids from 1000 upward in LocationMode, clear of the range here.
 */
package com.kl.kitlocate.shared;

import android.os.Build;

import com.kl.kitlocate.obfuscated.ConfigFlag;
import com.kl.kitlocate.obfuscated.ConfigKey;
import com.kl.kitlocate.obfuscated.FlagState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * The library's keys and constants. A ConfigFlag is a row of the server's configuration (its code
 * is the row's key) with the value used while the server sends none. A ConfigKey is a stored
 * preference with the value read while none is stored; settings that the app makes are marked as
 * user settings. Names that stand for one value share one key.
 */
public final class KLConstants {

    /**
     * No instances: every member is static and reached through the class name.
     */
    private KLConstants() {
    }

    /**
     * Builds no state: each call returns the same version text, and the STORED_KITLOCATE_VERSION
     * preference is a separate value that this method neither reads nor writes.
     */
    public static String getKitLocateVersion() {
        return "5.17";
    }

    // Keys that pick a dedicated server for the developer key.
    public static final UUID ANDROID_TEST_API_KEY = UUID.fromString("6f1c2a0e-3b7d-4c52-9e41-0a8d7b5f2c11");
    /**
     * Each UUID is parsed by UUID.fromString when the class initializes; a comparison with these
     * constants has to use a UUID value, since a UUID never equals a String.
     */
    public static final UUID IOS_TEST_API_KEY = UUID.fromString("9a4e7c13-52d8-4f06-b1a3-7e2c9d0f4b62");
    public static final UUID DEDICATED_SERVER_API_KEY = UUID.fromString("c3d85b21-0e9f-4a7c-8d14-5b6a2e7f9c03");
    public static final UUID SECOND_DEDICATED_SERVER_API_KEY = UUID.fromString("e7b1094d-6c2a-4d83-a5f0-1c9e3b8d7a45");

    /**
     * Formats a four-digit year, month and day, a literal T, 24-hour hours, minutes and seconds,
     * then the zone offset as a sign and four digits; Locale.US keeps digits and symbols the same
     * on every device locale.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    // Notification.Builder exists from API 11 and its build() from API 16.
    public static final boolean USE_NOTIFICATION_BUILDER = Build.VERSION.SDK_INT >= 11;
    /**
     * Both switches read SDK_INT once, when the class initializes, giving three combinations: both
     * false below API 11, builder only from 11 to 15, both true from 16.
     */
    public static final boolean USE_NOTIFICATION_BUILD = Build.VERSION.SDK_INT >= 16;

    // Location updates also arrive through the passive provider's broadcast.
    public static final boolean PASSIVE_BROADCAST_UPDATES = true;

    // Path of the text request channel.
    public static final String SERVER_REQUEST_TARGET = "ComConnection/Request";

    // Server configuration.

    // Statistics switches: a statistic is recorded only while its switch and this one are on.
    public static final ConfigFlag<Boolean> STATISTICS_ENABLED = new ConfigFlag<Boolean>(1L, true);
    /**
     * With STATISTICS_ENABLED also defaulting to true, app launch, user event and location
     * statistics are all on until the server sends rows that turn them off.
     */
    public static final ConfigFlag<Boolean> APP_LAUNCH_STATISTICS_ENABLED = new ConfigFlag<Boolean>(2L, true);
    public static final ConfigFlag<Boolean> USER_EVENT_STATISTICS_ENABLED = new ConfigFlag<Boolean>(3L, true);
    public static final ConfigFlag<Boolean> LOCATION_STATISTICS_ENABLED = new ConfigFlag<Boolean>(4L, true);
    /**
     * An Integer row of 1000 by default, with 100 on the overflow row below; they are separate
     * codes and neither default is derived from the other.
     */
    public static final ConfigFlag<Integer> MAX_STATISTICS_ROWS = new ConfigFlag<Integer>(5L, 1000);
    public static final ConfigFlag<Integer> STATISTICS_ROWS_OVERFLOW = new ConfigFlag<Integer>(6L, 100);

    // Rows sent per upload: 0 sends none, a negative size sends all.
    public static final ConfigFlag<Long> STATISTICS_BATCH_SIZE = new ConfigFlag<Long>(7L, 200L);
    /**
     * Off by default, unlike the statistic switches around it.
     */
    public static final ConfigFlag<Boolean> STAT_KEEP_NESTED_ARRAYS = new ConfigFlag<Boolean>(8L, false);
    public static final ConfigFlag<Integer> STAT_MAX_CONTENT_LENGTH = new ConfigFlag<Integer>(9L, 1000);
    /**
     * Both delete switches default to false, so unless the server sends these rows neither
     * deletion is switched on.
     */
    public static final ConfigFlag<Boolean> STAT_DELETE_ON_REJECT = new ConfigFlag<Boolean>(10L, false);
    public static final ConfigFlag<Boolean> STAT_DELETE_ON_SEND_FAILURE = new ConfigFlag<Boolean>(11L, false);
    public static final ConfigFlag<Boolean> STAT_STATISTICS_FAILED = new ConfigFlag<Boolean>(12L, true);
    public static final ConfigFlag<Boolean> STAT_COMBINED_FAILED = new ConfigFlag<Boolean>(13L, true);
    /**
     * Codes 12 to 16 and 18 are all true by default, so failure, date-check, error and battery
     * statistics start recorded.
     */
    public static final ConfigFlag<Boolean> STAT_DATE_CHECK = new ConfigFlag<Boolean>(14L, true);
    public static final ConfigFlag<Boolean> STAT_ERROR = new ConfigFlag<Boolean>(15L, true);
    public static final ConfigFlag<Boolean> STAT_ERROR_DETAIL = new ConfigFlag<Boolean>(16L, true);
    public static final ConfigFlag<String> ERROR_DETAIL_EXCLUDED_CODES = new ConfigFlag<String>(17L, "");
    public static final ConfigFlag<Boolean> STAT_BATTERY = new ConfigFlag<Boolean>(18L, true);

    // Seconds between battery statistics.
    public static final ConfigFlag<Float> BATTERY_LOG_INTERVAL = new ConfigFlag<Float>(19L, 3600f);
    /**
     * Every switch from here to code 67 defaults to true except CONFIG_SAVE_NOT_FOUND_LOCATIONS
     * and CONFIG_SAVE_REUSED_LOCATIONS, so nearly every statistic kind starts recorded while the
     * server sends nothing.
     */
    public static final ConfigFlag<Boolean> STAT_CALLBACKS = new ConfigFlag<Boolean>(20L, true);
    public static final ConfigFlag<Boolean> STAT_FEATURE_ON = new ConfigFlag<Boolean>(21L, true);
    public static final ConfigFlag<Boolean> STAT_FEATURE_OFF = new ConfigFlag<Boolean>(22L, true);
    public static final ConfigFlag<Boolean> STAT_FUN_INIT = new ConfigFlag<Boolean>(23L, true);
    public static final ConfigFlag<Boolean> STAT_GEOFENCING_ADD = new ConfigFlag<Boolean>(24L, true);
    public static final ConfigFlag<Boolean> STAT_GEOFENCING_DELETE_ONE = new ConfigFlag<Boolean>(25L, true);
    public static final ConfigFlag<Boolean> STAT_GEOFENCING_DISPOSED = new ConfigFlag<Boolean>(26L, true);
    public static final ConfigFlag<Boolean> STAT_HB_SERVICE_MANAGER = new ConfigFlag<Boolean>(27L, true);
    public static final ConfigFlag<Boolean> STAT_SERVICE_LIFECYCLE = new ConfigFlag<Boolean>(28L, true);
    public static final ConfigFlag<Boolean> STAT_SERVICE_MANAGER_PROBLEM = new ConfigFlag<Boolean>(29L, true);
    public static final ConfigFlag<Boolean> STAT_ALARM_RTC_WAKELOCK = new ConfigFlag<Boolean>(30L, true);
    public static final ConfigFlag<Boolean> STAT_LOCATION_PROBLEM = new ConfigFlag<Boolean>(31L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_ALWAYS_LOCATION = new ConfigFlag<Boolean>(32L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_AVOID = new ConfigFlag<Boolean>(33L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_CRITICAL = new ConfigFlag<Boolean>(34L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_GPS = new ConfigFlag<Boolean>(35L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_LONG = new ConfigFlag<Boolean>(36L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_MOTION = new ConfigFlag<Boolean>(37L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_PROBLEM = new ConfigFlag<Boolean>(38L, true);
    public static final ConfigFlag<Boolean> STAT_PARAMS_WIFI = new ConfigFlag<Boolean>(39L, true);
    public static final ConfigFlag<Boolean> STAT_PUSH_SENT = new ConfigFlag<Boolean>(40L, true);
    public static final ConfigFlag<Boolean> STAT_SERVER_PUSH = new ConfigFlag<Boolean>(41L, true);
    public static final ConfigFlag<Boolean> STAT_SQUELCH = new ConfigFlag<Boolean>(42L, true);
    public static final ConfigFlag<Boolean> STAT_STATE_ON = new ConfigFlag<Boolean>(43L, true);
    public static final ConfigFlag<Boolean> STAT_STATE_OFF = new ConfigFlag<Boolean>(44L, true);
    public static final ConfigFlag<Boolean> STAT_USER_DELETED = new ConfigFlag<Boolean>(45L, true);
    public static final ConfigFlag<Boolean> STAT_UUSID = new ConfigFlag<Boolean>(46L, true);
    public static final ConfigFlag<Boolean> ALERT_STATISTIC_TYPE = new ConfigFlag<Boolean>(47L, true);
    public static final ConfigFlag<Boolean> BUNDLE_INVALID_STATISTIC = new ConfigFlag<Boolean>(48L, true);
    public static final ConfigFlag<Boolean> KITLOCATE_ENABLED_STATISTIC = new ConfigFlag<Boolean>(49L, true);
    public static final ConfigFlag<Boolean> KITLOCATE_DISABLED_STATISTIC = new ConfigFlag<Boolean>(50L, true);
    public static final ConfigFlag<Boolean> SHUT_STATISTIC = new ConfigFlag<Boolean>(51L, true);
    public static final ConfigFlag<Boolean> IDLE_MODE_STATISTIC = new ConfigFlag<Boolean>(52L, true);
    /**
     * The heartbeat, feature manager and squelch statistic rows are three separate codes, 53 to
     * 55, each on by default.
     */
    public static final ConfigFlag<Boolean> FEATURE_HEARTBEAT = new ConfigFlag<Boolean>(53L, true);
    public static final ConfigFlag<Boolean> FEATURE_MANAGER_STATISTICS_ENABLED = new ConfigFlag<Boolean>(54L, true);
    public static final ConfigFlag<Boolean> SQUELCH_STATISTICS_ENABLED = new ConfigFlag<Boolean>(55L, true);
    /**
     * FORCE_GPS_STATISTIC (56) and STATISTICS_FORCE_GPS (57) are different rows, not aliases, so
     * the server can set them apart and a read of one ignores the other.
     */
    public static final ConfigFlag<Boolean> FORCE_GPS_STATISTIC = new ConfigFlag<Boolean>(56L, true);
    public static final ConfigFlag<Boolean> STATISTICS_FORCE_GPS = new ConfigFlag<Boolean>(57L, true);
    public static final ConfigFlag<Boolean> HB_LOCATION_MANAGER_STATISTIC = new ConfigFlag<Boolean>(58L, true);
    public static final ConfigFlag<Boolean> STATISTICS_STUB_LOCATION = new ConfigFlag<Boolean>(59L, true);
    /**
     * The three log switches, codes 60 to 62, are separate rows that all start on.
     */
    public static final ConfigFlag<Boolean> LOG_APP_UPDATE = new ConfigFlag<Boolean>(60L, true);
    public static final ConfigFlag<Boolean> LOG_COMMUNICATION = new ConfigFlag<Boolean>(61L, true);
    public static final ConfigFlag<Boolean> LOG_GEOFENCES = new ConfigFlag<Boolean>(62L, true);
    public static final ConfigFlag<Boolean> GOOGLE_PLAY_MISSING_CATEGORY = new ConfigFlag<Boolean>(63L, true);
    public static final ConfigFlag<Boolean> GOOGLE_PLAY_MISSING_CODE = new ConfigFlag<Boolean>(64L, true);
    public static final ConfigFlag<Boolean> CONFIG_SAVE_LOCATION_STATISTICS = new ConfigFlag<Boolean>(65L, true);
    /**
     * False by default, as is the reused-locations row below, so both stay off until the server
     * turns them on.
     */
    public static final ConfigFlag<Boolean> CONFIG_SAVE_NOT_FOUND_LOCATIONS = new ConfigFlag<Boolean>(66L, false);
    public static final ConfigFlag<Boolean> CONFIG_SAVE_REUSED_LOCATIONS = new ConfigFlag<Boolean>(67L, false);

    // Callback statistics (start, result and failure of each kind of developer callback), and the
    // wake-lock switches of callbacks.
    public static final ConfigFlag<Boolean> STAT_CB_START = new ConfigFlag<Boolean>(68L, true);
    /**
     * Callback statistic switches take codes 68 to 81 and 84 to 85, all true by default; codes 82
     * and 83 between them are the two callback wake-lock switches.
     */
    public static final ConfigFlag<Boolean> STAT_CB_INIT = new ConfigFlag<Boolean>(69L, true);
    public static final ConfigFlag<Boolean> STAT_CB_FOREGROUND = new ConfigFlag<Boolean>(70L, true);
    public static final ConfigFlag<Boolean> STAT_CB_SINGLE = new ConfigFlag<Boolean>(71L, true);
    public static final ConfigFlag<Boolean> STAT_CB_PERIODIC = new ConfigFlag<Boolean>(72L, true);
    public static final ConfigFlag<Boolean> STAT_CB_GEOFENCE = new ConfigFlag<Boolean>(73L, true);
    public static final ConfigFlag<Boolean> STAT_CB_USER_CHANGE = new ConfigFlag<Boolean>(74L, true);
    public static final ConfigFlag<Boolean> STAT_CB_PUSH_RECEIVED = new ConfigFlag<Boolean>(75L, true);
    public static final ConfigFlag<Boolean> STAT_CB_MOTION = new ConfigFlag<Boolean>(76L, true);
    public static final ConfigFlag<Boolean> STAT_CB_GEOFENCE_ARM = new ConfigFlag<Boolean>(77L, true);
    public static final ConfigFlag<Boolean> STAT_CB_FAILURES = new ConfigFlag<Boolean>(78L, true);
    public static final ConfigFlag<Boolean> STAT_CB_INTERFACE = new ConfigFlag<Boolean>(79L, true);
    public static final ConfigFlag<Boolean> STAT_CALLBACK_CLASS_ON = new ConfigFlag<Boolean>(80L, true);
    public static final ConfigFlag<Boolean> STAT_CALLBACK_CLASS_OFF = new ConfigFlag<Boolean>(81L, true);
    /**
     * Interface and static callbacks have separate wake-lock rows, both on by default, so the
     * server can turn off one kind without the other.
     */
    public static final ConfigFlag<Boolean> INTERFACE_CALLBACK_WAKE_LOCK = new ConfigFlag<Boolean>(82L, true);
    public static final ConfigFlag<Boolean> STATIC_CALLBACK_WAKE_LOCK = new ConfigFlag<Boolean>(83L, true);
    public static final ConfigFlag<Boolean> STAT_PUSH_REGISTRATION = new ConfigFlag<Boolean>(84L, true);
    public static final ConfigFlag<Boolean> STAT_CALLBACK_PUSH = new ConfigFlag<Boolean>(85L, true);

    // Wake locks are taken only while this switch, and the switch given with a lock, are on.
    public static final ConfigFlag<Boolean> WAKE_LOCKS_ENABLED = new ConfigFlag<Boolean>(86L, true);
    /**
     * Held as a Boolean row, not as a duration, and true by default; every row of this group,
     * codes 86 to 90, starts true.
     */
    public static final ConfigFlag<Boolean> WAKE_LOCK_TIMEOUT = new ConfigFlag<Boolean>(87L, true);
    public static final ConfigFlag<Boolean> USER_WAKE_LOCK_ENABLED = new ConfigFlag<Boolean>(88L, true);
    public static final ConfigFlag<Boolean> INIT_TIMER = new ConfigFlag<Boolean>(89L, true);
    public static final ConfigFlag<Boolean> STOPWATCH_NOTIFICATION = new ConfigFlag<Boolean>(90L, true);

    // Init decisions.
    public static final ConfigFlag<Boolean> FORCE_FIRST_INIT = new ConfigFlag<Boolean>(91L, true);
    /**
     * The init rows 91 to 94 all start on; SEND_ON_SHUTDOWN is the only row of this group that
     * starts off.
     */
    public static final ConfigFlag<Boolean> INIT_AFTER_SHUT = new ConfigFlag<Boolean>(92L, true);
    public static final ConfigFlag<Boolean> INIT_ON_API_KEY_CHANGE = new ConfigFlag<Boolean>(93L, true);
    public static final ConfigFlag<Boolean> INIT_ON_PACKAGE_CHANGE = new ConfigFlag<Boolean>(94L, true);
    public static final ConfigFlag<Boolean> SEND_ON_SHUTDOWN = new ConfigFlag<Boolean>(95L, false);

    // Communication cycles, in milliseconds.
    public static final ConfigFlag<Boolean> ALLOW_BACKGROUND_COMMUNICATION = new ConfigFlag<Boolean>(96L, true);
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
     */
    public static final ConfigFlag<Long> SUCCESS_CYCLE_MIN = new ConfigFlag<Long>(97L, 6L * 60 * 60 * 1000);
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour, kept in its own row so the server can change it
     * apart from the minimum.
     */
    public static final ConfigFlag<Long> SUCCESS_CYCLE_RANGE = new ConfigFlag<Long>(98L, 60L * 60 * 1000);
    /**
     * 15 × 60 × 1000 = 900,000 ms, fifteen minutes, against six hours for the success minimum
     * above.
     */
    public static final ConfigFlag<Long> FAIL_CYCLE_MIN = new ConfigFlag<Long>(99L, 15L * 60 * 1000);
    /**
     * Also 900,000 ms by default, equal to the failure minimum but a separate row.
     */
    public static final ConfigFlag<Long> FAIL_CYCLE_RANGE = new ConfigFlag<Long>(100L, 15L * 60 * 1000);
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    public static final ConfigFlag<Long> OPEN_APPLICATION_INTERVAL = new ConfigFlag<Long>(101L, 60L * 60 * 1000);
    /**
     * A count rather than a time, though held as a Long: 500 by default, beside the one-hour
     * interval at code 103.
     */
    public static final ConfigFlag<Long> PENDING_STATISTICS_LIMIT = new ConfigFlag<Long>(102L, 500L);
    public static final ConfigFlag<Long> PENDING_STATISTICS_INTERVAL = new ConfigFlag<Long>(103L, 60L * 60 * 1000);
    /**
     * 5 by default, against 500 for the pending limit at code 102; the interval on the next row is
     * again 3,600,000 ms.
     */
    public static final ConfigFlag<Long> FAILED_STATISTICS_LIMIT = new ConfigFlag<Long>(104L, 5L);
    public static final ConfigFlag<Long> FAILED_STATISTICS_INTERVAL = new ConfigFlag<Long>(105L, 60L * 60 * 1000);
    public static final ConfigFlag<Boolean> DISTANCE_TRIGGER_ENABLED = new ConfigFlag<Boolean>(106L, true);

    // Meters moved since the last synced location.
    public static final ConfigFlag<Float> DISTANCE_TRIGGER_THRESHOLD = new ConfigFlag<Float>(107L, 5000f);
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, half an hour; the meter threshold above is a Float of 5000,
     * five kilometres.
     */
    public static final ConfigFlag<Long> DISTANCE_TRIGGER_INTERVAL = new ConfigFlag<Long>(108L, 30L * 60 * 1000);
    public static final ConfigFlag<Boolean> SKIP_STATISTICS_ON_FAILED_SYNC = new ConfigFlag<Boolean>(109L, true);
    public static final ConfigFlag<Boolean> SKIP_STATISTICS_ON_UNCHANGED_SYNC = new ConfigFlag<Boolean>(110L, false);
    public static final ConfigFlag<Boolean> STATISTICS_AFTER_SYNC = new ConfigFlag<Boolean>(111L, true);
    /**
     * False by default; in this group only this row and SKIP_STATISTICS_ON_UNCHANGED_SYNC start
     * off.
     */
    public static final ConfigFlag<Boolean> TRACK_SERVER_ADDRESS = new ConfigFlag<Boolean>(112L, false);
    /**
     * An Integer of 3 by default, unlike the Long limits above it.
     */
    public static final ConfigFlag<Integer> SYNC_MAX_ATTEMPTS = new ConfigFlag<Integer>(113L, 3);

    // Server geofence count above which the client asks for a full resend; 0 or less never.
    public static final ConfigFlag<Long> GEOFENCES_DELETE_MIN_COUNT = new ConfigFlag<Long>(114L, -1L);

    // Device fields are sent in full once per new positive version, and always when negative.
    public static final ConfigFlag<Integer> PARAMS_INTEGRITY_VERSION = new ConfigFlag<Integer>(115L, 0);

    // The request channel is open only when the server hands out a token and a credential.
    public static final ConfigFlag<String> CONFIG_REQUEST_TOKEN = new ConfigFlag<String>(116L, "");
    /**
     * Two distinct credential rows, 117 and 118, with the same default as the token row.
     */
    public static final ConfigFlag<String> SERVER_CREDENTIAL = new ConfigFlag<String>(117L, "");
    public static final ConfigFlag<String> SERVER_CREDENTIAL_ALT = new ConfigFlag<String>(118L, "");
    /**
     * Both request-channel switches default to false, so neither runs until the server turns it
     * on.
     */
    public static final ConfigFlag<Boolean> CONFIG_SYNC_BEFORE_REQUEST = new ConfigFlag<Boolean>(119L, false);
    public static final ConfigFlag<Boolean> CONFIG_RESET_GEOFENCES_ON_PUSH_FAIL = new ConfigFlag<Boolean>(120L, false);

    // Schedule window (day of week 1-7, minutes of the day); negative values leave it open.
    public static final ConfigFlag<Integer> SCHEDULE_START_DAY = new ConfigFlag<Integer>(121L, -1);
    /**
     * Days run 1 to 7 and times count minutes from midnight, so 540 stands for 09:00 and 1439 for
     * 23:59; all four bounds default to -1.
     */
    public static final ConfigFlag<Integer> SCHEDULE_END_DAY = new ConfigFlag<Integer>(122L, -1);
    public static final ConfigFlag<Integer> SCHEDULE_START_TIME = new ConfigFlag<Integer>(123L, -1);
    public static final ConfigFlag<Integer> SCHEDULE_END_TIME = new ConfigFlag<Integer>(124L, -1);
    /**
     * Off by default; its start and stop times are held as String rows rather than numbers.
     */
    public static final ConfigFlag<Boolean> SQUELCH_ENABLED = new ConfigFlag<Boolean>(125L, false);
    public static final ConfigFlag<String> SQUELCH_START_TIMES = new ConfigFlag<String>(126L, "");
    public static final ConfigFlag<String> SQUELCH_STOP_TIMES = new ConfigFlag<String>(127L, "");
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    public static final ConfigFlag<Long> SQUELCH_DEFAULT_DELAY = new ConfigFlag<Long>(128L, 60L * 60 * 1000);
    /**
     * 10 × 60 × 1000 = 600,000 ms, ten minutes.
     */
    public static final ConfigFlag<Long> SQUELCH_RANDOM_RANGE = new ConfigFlag<Long>(129L, 10L * 60 * 1000);

    // Service scheduling.
    public static final ConfigFlag<Integer> ALARM_WAKEUP_MODE = new ConfigFlag<Integer>(130L, 0);
    /**
     * An Integer count of 5, beside the one-hour span at code 132 and the one-day reset time at
     * code 133.
     */
    public static final ConfigFlag<Integer> MAX_RESTART_COUNT = new ConfigFlag<Integer>(131L, 5);
    public static final ConfigFlag<Long> RESTART_TIME_SPAN = new ConfigFlag<Long>(132L, 60L * 60 * 1000);
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    public static final ConfigFlag<Long> RESTART_RESET_TIME = new ConfigFlag<Long>(133L, 24L * 60 * 60 * 1000);
    /**
     * 5000 ms, five seconds.
     */
    public static final ConfigFlag<Long> START_TOLERANCE_DELAY = new ConfigFlag<Long>(134L, 5000L);
    public static final ConfigFlag<Long> LOCATION_START_DELAY = new ConfigFlag<Long>(135L, 0L);
    /**
     * 60 × 1000 = 60,000 ms, one minute, while the plain location start delay above defaults to 0.
     */
    public static final ConfigFlag<Long> BOOT_LOCATION_DELAY = new ConfigFlag<Long>(136L, 60L * 1000);
    /**
     * 15 × 60 × 1000 = 900,000 ms, fifteen minutes.
     */
    public static final ConfigFlag<Long> DEFAULT_LOCATION_TIME = new ConfigFlag<Long>(137L, 15L * 60 * 1000);
    /**
     * A Float in seconds, unlike the Long milliseconds around it: 60 seconds is 60,000 ms, so
     * comparing it with a millisecond time needs a factor of 1000.
     */
    public static final ConfigFlag<Float> MERGE_WINDOW_SECONDS = new ConfigFlag<Float>(138L, 60f);

    // Location problem escalation.
    public static final ConfigFlag<Long> PROBLEM_MIN_LOCATION_TIME = new ConfigFlag<Long>(139L, 5L * 60 * 1000);
    /**
     * Integer thresholds of 2, 4 and 6 by default, each in a row of its own, so changing one
     * leaves the others as they are.
     */
    public static final ConfigFlag<Integer> PROBLEM_OPEN_THRESHOLD = new ConfigFlag<Integer>(140L, 2);
    public static final ConfigFlag<Integer> PROBLEM_CRITICAL_THRESHOLD = new ConfigFlag<Integer>(141L, 4);
    public static final ConfigFlag<Integer> PROBLEM_LONGER_THRESHOLD = new ConfigFlag<Integer>(142L, 6);
    /**
     * The report counts default to 3 and 10, both Integer rows.
     */
    public static final ConfigFlag<Integer> PROBLEM_REPORT_FIRST_COUNT = new ConfigFlag<Integer>(143L, 3);
    public static final ConfigFlag<Integer> PROBLEM_REPORT_INTERVAL = new ConfigFlag<Integer>(144L, 10);

    // Location providers and the location cache.
    public static final ConfigFlag<Boolean> USE_RECENT_LOCATION = new ConfigFlag<Boolean>(145L, true);
    /**
     * Location sources and the cache mostly start on; only CLEAR_LOCATION_CACHE and
     * STUB_LOCATION_ENABLED in this group start off.
     */
    public static final ConfigFlag<Boolean> USE_NETWORK_PROVIDER = new ConfigFlag<Boolean>(146L, true);
    public static final ConfigFlag<Boolean> USE_GPS_PROVIDER = new ConfigFlag<Boolean>(147L, true);
    public static final ConfigFlag<Boolean> CLEAR_LOCATION_CACHE = new ConfigFlag<Boolean>(148L, false);
    public static final ConfigFlag<Boolean> GPS_ENABLED_KEY = new ConfigFlag<Boolean>(149L, true);
    /**
     * 0 ms by default, so there is no delay before GPS unless the server sends one.
     */
    public static final ConfigFlag<Long> GPS_INITIAL_DELAY = new ConfigFlag<Long>(150L, 0L);
    /**
     * 60 × 1000 = 60,000 ms, one minute; the GPS location wait below has the same default in its
     * own row.
     */
    public static final ConfigFlag<Long> GPS_WAIT_TIMEOUT = new ConfigFlag<Long>(151L, 60L * 1000);
    public static final ConfigFlag<Long> GPS_LOCATION_WAIT = new ConfigFlag<Long>(152L, 60L * 1000);
    /**
     * 20 × 1000 = 20,000 ms, twenty seconds, a third of the GPS waits above.
     */
    public static final ConfigFlag<Long> NETWORK_LOCATION_WAIT = new ConfigFlag<Long>(153L, 20L * 1000);
    public static final ConfigFlag<Integer> GOOGLE_PLAY_POLICY_KEY = new ConfigFlag<Integer>(154L, 0);
    /**
     * The server row defaults to the text SMART, while the GPS_USE_TYPE preference (id 104), a
     * user setting, defaults to null; they are separate keys.
     */
    public static final ConfigFlag<String> GPS_USE_TYPE_DEFAULT = new ConfigFlag<String>(155L, "SMART");
    /**
     * The last-location limit of 200 is a tenth of the general limit of 2000 on the next row; both
     * are Floats.
     */
    public static final ConfigFlag<Float> MAX_LAST_LOCATION_ACCURACY = new ConfigFlag<Float>(156L, 200f);
    public static final ConfigFlag<Float> MAX_LOCATION_ACCURACY = new ConfigFlag<Float>(157L, 2000f);
    public static final ConfigFlag<Float> LOCATION_MATCH_DISTANCE = new ConfigFlag<Float>(158L, 10f);
    /**
     * 5 × 1000 = 5,000 ms, five seconds.
     */
    public static final ConfigFlag<Long> LOCATION_TIME_TOLERANCE = new ConfigFlag<Long>(159L, 5L * 1000);
    /**
     * 2 × 60 × 1000 = 120,000 ms, two minutes, a fifth of the cached limit below, which is 10 × 60
     * × 1000 = 600,000 ms.
     */
    public static final ConfigFlag<Long> RECENT_LOCATION_MAX_AGE = new ConfigFlag<Long>(160L, 2L * 60 * 1000);
    public static final ConfigFlag<Long> CACHED_LOCATION_MAX_AGE = new ConfigFlag<Long>(161L, 10L * 60 * 1000);
    /**
     * The best ratio of 0.8 and the worst of 0.2 enclose the minimum of 0.5 at code 165.
     */
    public static final ConfigFlag<Float> BEST_LOCATION_OVERLAP_RATIO = new ConfigFlag<Float>(162L, 0.8f);
    public static final ConfigFlag<Float> WORST_LOCATION_OVERLAP_RATIO = new ConfigFlag<Float>(163L, 0.2f);
    public static final ConfigFlag<Float> MIN_ACCURACY_IMPROVEMENT = new ConfigFlag<Float>(164L, 10f);
    public static final ConfigFlag<Float> MIN_OVERLAP_RATIO = new ConfigFlag<Float>(165L, 0.5f);
    public static final ConfigFlag<Long> RESPONSE_TIME_OVERRIDE = new ConfigFlag<Long>(166L, -1L);
    public static final ConfigFlag<Boolean> STUB_LOCATION_ENABLED = new ConfigFlag<Boolean>(167L, false);

    // Idle detection with the accelerometer.
    public static final ConfigFlag<Boolean> IDLE_USE_CACHED_LOCATION = new ConfigFlag<Boolean>(168L, false);
    /**
     * Screen-based idle detection starts on while the other idle switches of this group, codes
     * 168, 170 and 171, start off.
     */
    public static final ConfigFlag<Boolean> IDLE_BY_SCREEN_STATE = new ConfigFlag<Boolean>(169L, true);
    public static final ConfigFlag<Boolean> IDLE_MODE_DEFAULT = new ConfigFlag<Boolean>(170L, false);
    public static final ConfigFlag<Boolean> KEEP_IDLE_CANDIDATE_COUNT = new ConfigFlag<Boolean>(171L, false);
    /**
     * 3 candidates by default, with 10 × 60 × 1000 = 600,000 ms, ten minutes, for the candidate
     * time on the next row.
     */
    public static final ConfigFlag<Integer> MIN_IDLE_CANDIDATES = new ConfigFlag<Integer>(172L, 3);
    public static final ConfigFlag<Long> MIN_IDLE_CANDIDATE_TIME = new ConfigFlag<Long>(173L, 10L * 60 * 1000);
    /**
     * 3 by default; the speed limit below is a Float of 2, and MIN_SPEEDS_COUNT asks for 2 speeds.
     */
    public static final ConfigFlag<Integer> MAX_IDLE_REPEATS = new ConfigFlag<Integer>(174L, 3);
    public static final ConfigFlag<Float> MAX_IDLE_OPTIONAL_SPEED = new ConfigFlag<Float>(175L, 2f);
    public static final ConfigFlag<Integer> MIN_SPEEDS_COUNT = new ConfigFlag<Integer>(176L, 2);
    /**
     * 3 is the value of SensorManager.SENSOR_DELAY_NORMAL; MotionSample registers with that
     * constant directly and does not read this row.
     */
    public static final ConfigFlag<Integer> ACCELEROMETER_SENSOR_DELAY = new ConfigFlag<Integer>(177L, 3);
    /**
     * MotionSample counts a reading as walking when its magnitude departs from
     * SensorManager.GRAVITY_EARTH (9.80665) by more than this: a magnitude of 12 departs by about
     * 2.19 and counts as walking, one of 10.5 departs by about 0.69 and counts as unknown.
     */
    public static final ConfigFlag<Float> SHAKE_THRESHOLD = new ConfigFlag<Float>(178L, 1.5f);
    /**
     * MotionSample counts a reading as other when it departs from gravity by less than this: a
     * magnitude of 9.9 departs by about 0.09. With 1.5 and 0.3 the unknown band runs from 0.3 to
     * 1.5, and a departure of exactly either value is unknown, since both tests are strict.
     */
    public static final ConfigFlag<Float> MOTION_NOISE_THRESHOLD = new ConfigFlag<Float>(179L, 0.3f);
    /**
     * A third threshold of 3, separate from the two that MotionSample reads.
     */
    public static final ConfigFlag<Float> MOTION_THRESHOLD = new ConfigFlag<Float>(180L, 3f);
    /**
     * 5 by default, with 10 × 1000 = 10,000 ms, ten seconds, on the next row.
     */
    public static final ConfigFlag<Integer> MOTION_CHECK_ITERATIONS = new ConfigFlag<Integer>(181L, 5);
    public static final ConfigFlag<Long> MOTION_CHECK_INTERVAL = new ConfigFlag<Long>(182L, 10L * 1000);

    // Milliseconds that one motion sampling lasts.
    public static final ConfigFlag<Long> MOTION_DEFAULT_INTERVAL = new ConfigFlag<Long>(183L, 10L * 1000);
    public static final ConfigFlag<Integer> MIN_SHAKE_COUNT = new ConfigFlag<Integer>(184L, 0);

    // Walking detection from accelerometer samples (percentages are 0-100).
    public static final ConfigFlag<Integer> MOTION_STILL_THRESHOLD = new ConfigFlag<Integer>(185L, 2);
    /**
     * A Float percentage of 50, while the two percentages below are Integers, 60 and 30.
     */
    public static final ConfigFlag<Float> MOTION_WALKING_PROBABILITY = new ConfigFlag<Float>(186L, 50f);
    public static final ConfigFlag<Boolean> MOTION_COUNT_UNKNOWN = new ConfigFlag<Boolean>(187L, false);
    public static final ConfigFlag<Integer> MOTION_ACTIVE_PERCENT = new ConfigFlag<Integer>(188L, 60);
    public static final ConfigFlag<Integer> MOTION_SUSPECT_PERCENT = new ConfigFlag<Integer>(189L, 30);
    public static final ConfigFlag<Integer> ENGINE_DRIVING_SUSPECT_LIMIT = new ConfigFlag<Integer>(190L, 2);
    /**
     * The two parking distances, 200 and 100, are Floats, while the search margin of 50 between
     * them is an Integer.
     */
    public static final ConfigFlag<Float> PARKING_POI_DISTANCE = new ConfigFlag<Float>(191L, 200f);
    public static final ConfigFlag<Integer> POI_SEARCH_MARGIN = new ConfigFlag<Integer>(192L, 50);
    public static final ConfigFlag<Float> PARKING_WIFI_CHECK = new ConfigFlag<Float>(193L, 100f);
    public static final ConfigFlag<Boolean> PARKING_SUSPECT_LONG = new ConfigFlag<Boolean>(194L, false);

    // Periodic location: seconds and meters used when the app set no trigger.
    public static final ConfigFlag<Float> PERIODIC_DEFAULT_INTERVAL = new ConfigFlag<Float>(195L, 15f * 60);
    /**
     * 500 by default, paired with the interval above, 15 × 60 = 900 seconds, which is 900,000 ms.
     */
    public static final ConfigFlag<Float> PERIODIC_DEFAULT_DISTANCE = new ConfigFlag<Float>(196L, 500f);
    public static final ConfigFlag<Float> PERIODIC_MAX_ACCURACY = new ConfigFlag<Float>(197L, 100f);
    /**
     * This row and the two after it all default to false.
     */
    public static final ConfigFlag<Boolean> PERIODIC_HALF_DISTANCE_CHECK = new ConfigFlag<Boolean>(198L, false);
    public static final ConfigFlag<Boolean> PERIODIC_IDLE_MODE = new ConfigFlag<Boolean>(199L, false);
    public static final ConfigFlag<Boolean> PERIODIC_LOG_CALCULATION_DEFAULT = new ConfigFlag<Boolean>(200L, false);

    // Geofences: radii in meters, ratios of overlap between a fix and a geofence, times in seconds.
    public static final ConfigFlag<Float> PUSH_RADIUS_DEFAULT = new ConfigFlag<Float>(201L, 100f);
    /**
     * 1000 against 100 for the push radius above, so by default the near radius is ten times the
     * push radius.
     */
    public static final ConfigFlag<Float> NEAR_RADIUS_DEFAULT = new ConfigFlag<Float>(202L, 1000f);
    /**
     * The SETTING radii (203, 204) repeat the DEFAULT radii's values but are rows of their own, so
     * the server can change one pair without the other.
     */
    public static final ConfigFlag<Float> PUSH_RADIUS_SETTING = new ConfigFlag<Float>(203L, 100f);
    public static final ConfigFlag<Float> NEAR_RADIUS_SETTING = new ConfigFlag<Float>(204L, 1000f);
    /**
     * Entry and exit verification each default to a count of 1 and a time of 60 seconds, one
     * minute.
     */
    public static final ConfigFlag<Integer> IN_VERIFICATION_COUNTER_DEFAULT = new ConfigFlag<Integer>(205L, 1);
    public static final ConfigFlag<Integer> IN_VERIFICATION_TIME_DEFAULT = new ConfigFlag<Integer>(206L, 60);
    public static final ConfigFlag<Integer> OUT_VERIFICATION_COUNTER_DEFAULT = new ConfigFlag<Integer>(207L, 1);
    public static final ConfigFlag<Integer> OUT_VERIFICATION_TIME_DEFAULT = new ConfigFlag<Integer>(208L, 60);
    public static final ConfigFlag<Boolean> VERIFY_BOTH_DIRECTIONS = new ConfigFlag<Boolean>(209L, false);
    public static final ConfigFlag<Boolean> PROVIDER_THRESHOLDS_ENABLED = new ConfigFlag<Boolean>(210L, true);
    /**
     * The generic pair is 0.5 in and 0.05 out; in each of the three sets the intermediate maximum
     * equals the in value and the intermediate minimum equals the out value by default.
     */
    public static final ConfigFlag<Float> IN_THRESHOLD = new ConfigFlag<Float>(211L, 0.5f);
    public static final ConfigFlag<Float> OUT_THRESHOLD = new ConfigFlag<Float>(212L, 0.05f);
    public static final ConfigFlag<Float> INTERMEDIATE_MAX = new ConfigFlag<Float>(213L, 0.5f);
    public static final ConfigFlag<Float> INTERMEDIATE_MIN = new ConfigFlag<Float>(214L, 0.05f);
    /**
     * GPS raises the pair to 0.6 and 0.1 and network lowers it to 0.4 and 0.02, so by default the
     * in threshold is highest for GPS and lowest for network.
     */
    public static final ConfigFlag<Float> GPS_IN_THRESHOLD = new ConfigFlag<Float>(215L, 0.6f);
    public static final ConfigFlag<Float> GPS_OUT_THRESHOLD = new ConfigFlag<Float>(216L, 0.1f);
    public static final ConfigFlag<Float> GPS_INTERMEDIATE_MAX = new ConfigFlag<Float>(217L, 0.6f);
    public static final ConfigFlag<Float> GPS_INTERMEDIATE_MIN = new ConfigFlag<Float>(218L, 0.1f);
    public static final ConfigFlag<Float> NETWORK_IN_THRESHOLD = new ConfigFlag<Float>(219L, 0.4f);
    public static final ConfigFlag<Float> NETWORK_OUT_THRESHOLD = new ConfigFlag<Float>(220L, 0.02f);
    public static final ConfigFlag<Float> NETWORK_INTERMEDIATE_MAX = new ConfigFlag<Float>(221L, 0.4f);
    public static final ConfigFlag<Float> NETWORK_INTERMEDIATE_MIN = new ConfigFlag<Float>(222L, 0.02f);
    /**
     * 2000 by default, the same value as MAX_LOCATION_ACCURACY at code 157 but a separate row.
     */
    public static final ConfigFlag<Float> GEOFENCE_MAX_ACCURACY = new ConfigFlag<Float>(223L, 2000f);
    public static final ConfigFlag<Float> GEOFENCE_FALLBACK_RADIUS = new ConfigFlag<Float>(224L, 500f);
    /**
     * A Float in seconds: 60 is one minute.
     */
    public static final ConfigFlag<Float> GEOFENCE_ACCURACY_TIME_LIMIT = new ConfigFlag<Float>(225L, 60f);
    /**
     * Of the four accuracy switches, the two triggered ones default to true and the two
     * not-triggered ones to false.
     */
    public static final ConfigFlag<Boolean> GEOFENCE_ACCURACY_TRIGGERED = new ConfigFlag<Boolean>(226L, true);
    public static final ConfigFlag<Boolean> GEOFENCE_ACCURACY_NOT_TRIGGERED = new ConfigFlag<Boolean>(227L, false);
    public static final ConfigFlag<Boolean> GEOFENCE_ACCURACY_INTERMEDIATE_TRIGGERED = new ConfigFlag<Boolean>(228L, true);
    public static final ConfigFlag<Boolean> GEOFENCE_ACCURACY_INTERMEDIATE_NOT_TRIGGERED = new ConfigFlag<Boolean>(229L, false);
    /**
     * Arm callbacks start off, while near detection and its accuracy check start on.
     */
    public static final ConfigFlag<Boolean> GEOFENCE_ARM_CALLBACKS = new ConfigFlag<Boolean>(230L, false);
    public static final ConfigFlag<Boolean> GEOFENCE_NEAR_ENABLED = new ConfigFlag<Boolean>(231L, true);
    public static final ConfigFlag<Boolean> GEOFENCE_NEAR_ACCURACY = new ConfigFlag<Boolean>(232L, true);

    // Preferences.

    // Identity, server and init state.
    public static final ConfigKey<String> API_KEY = new ConfigKey<String>(1L, null);
    /**
     * DEVELOPER_KEY and APP_KEY are API_KEY itself, id 1; a null read means no key has been stored
     * yet.
     */
    public static final ConfigKey<String> DEVELOPER_KEY = API_KEY;
    public static final ConfigKey<String> APP_KEY = API_KEY;
    /**
     * Package name, server URL, server address and pending address take ids 2 to 5 and all default
     * to null.
     */
    public static final ConfigKey<String> PACKAGE_NAME = new ConfigKey<String>(2L, null);
    public static final ConfigKey<String> SERVER_URL = new ConfigKey<String>(3L, null);
    public static final ConfigKey<String> SERVER_ADDRESS = new ConfigKey<String>(4L, null);
    public static final ConfigKey<String> PENDING_SERVER_ADDRESS = new ConfigKey<String>(5L, null);

    // The server's id of this user; the default means none.
    public static final ConfigKey<String> USER_ID = new ConfigKey<String>(6L, "-1");

    // The app's own id for its user.
    public static final ConfigKey<String> UNIQUE_USER_ID = new ConfigKey<String>(7L, null, true);
    /**
     * UNIQUE_ID is UNIQUE_USER_ID itself, id 7, a user setting; it is unrelated to USER_ID above,
     * whose default is the text -1 rather than null.
     */
    public static final ConfigKey<String> UNIQUE_ID = UNIQUE_USER_ID;
    /**
     * False by default, so until something stores true KitLocate reads as not enabled.
     */
    public static final ConfigKey<Boolean> KITLOCATE_ENABLED = new ConfigKey<Boolean>(8L, false);
    /**
     * Init state and reported init state both start at FlagState.DEFAULT_FALSE but sit under ids 9
     * and 10, so they can differ.
     */
    public static final ConfigKey<FlagState> INIT_STATE = new ConfigKey<FlagState>(9L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> REPORTED_INIT_STATE = new ConfigKey<FlagState>(10L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<String> INIT_DECISION = new ConfigKey<String>(11L, null);
    public static final ConfigKey<String> INIT_TAG = new ConfigKey<String>(12L, null);
    /**
     * 0 by default, as with the other time preferences of this group.
     */
    public static final ConfigKey<Long> LAST_INIT_START_TIME = new ConfigKey<Long>(13L, 0L);

    // Init cool down: 0 always allows init, a negative interval never does.
    public static final ConfigKey<Long> INIT_INTERVAL_WHEN_ENABLED = new ConfigKey<Long>(14L, 60L * 60 * 1000);
    /**
     * 0 while disabled against 3,600,000 ms, one hour, while enabled: by default a disabled
     * library may init at any time, an enabled one not again within the hour.
     */
    public static final ConfigKey<Long> INIT_INTERVAL_WHEN_DISABLED = new ConfigKey<Long>(15L, 0L);

    // Whether the last sync succeeded; the service is active while it did.
    public static final ConfigKey<FlagState> LAST_SYNC_STATE = new ConfigKey<FlagState>(16L, FlagState.DEFAULT_FALSE);
    /**
     * SERVICE_ACTIVE_STATE is LAST_SYNC_STATE itself, id 16; the recent flag, sync time,
     * communication time and cycle that follow are ids 17 to 20.
     */
    public static final ConfigKey<FlagState> SERVICE_ACTIVE_STATE = LAST_SYNC_STATE;
    public static final ConfigKey<Boolean> LAST_SYNC_RECENT = new ConfigKey<Boolean>(17L, false);
    public static final ConfigKey<Long> LAST_SYNC_TIME = new ConfigKey<Long>(18L, 0L);
    public static final ConfigKey<Long> LAST_COMMUNICATION_TIME = new ConfigKey<Long>(19L, 0L);
    public static final ConfigKey<Long> COMMUNICATION_CYCLE = new ConfigKey<Long>(20L, 0L);
    public static final ConfigKey<Integer> SYNC_ATTEMPT_COUNT = new ConfigKey<Integer>(21L, 0);
    /**
     * 60 × 1000 = 60,000 ms, one minute.
     */
    public static final ConfigKey<Long> SYNC_COOLDOWN = new ConfigKey<Long>(22L, 60L * 1000);
    public static final ConfigKey<String> GLB_VERSION = new ConfigKey<String>(23L, null);
    public static final ConfigKey<Boolean> GEOFENCES_DELETE_PENDING = new ConfigKey<Boolean>(24L, false);
    /**
     * The SENT_ preferences, ids 25 to 35, each default to null and each has an id of its own.
     */
    public static final ConfigKey<String> SENT_APP_NAME = new ConfigKey<String>(25L, null);
    public static final ConfigKey<String> SENT_APP_VERSION = new ConfigKey<String>(26L, null);
    public static final ConfigKey<String> SENT_SPECIFIC_PLATFORM = new ConfigKey<String>(27L, null);
    public static final ConfigKey<String> SENT_OS_VERSION = new ConfigKey<String>(28L, null);
    public static final ConfigKey<String> SENT_DEVICE_ID = new ConfigKey<String>(29L, null);
    public static final ConfigKey<String> SENT_MAC_ADDRESS = new ConfigKey<String>(30L, null);
    public static final ConfigKey<String> SENT_PLATFORM = new ConfigKey<String>(31L, null);
    public static final ConfigKey<String> SENT_APP_BUNDLE = new ConfigKey<String>(32L, null);
    public static final ConfigKey<String> SENT_SDK_VERSION = new ConfigKey<String>(33L, null);
    public static final ConfigKey<String> SENT_UNIQUE_ID = new ConfigKey<String>(34L, null);
    public static final ConfigKey<String> SENT_PUSH_TOKEN = new ConfigKey<String>(35L, null);
    /**
     * An Integer starting at 0, the same default as the server's PARAMS_INTEGRITY_VERSION row, so
     * with neither set the two versions are equal.
     */
    public static final ConfigKey<Integer> SENT_PARAMS_INTEGRITY_VERSION = new ConfigKey<Integer>(36L, 0);
    /**
     * Both the stored library version and the stored app version default to null.
     */
    public static final ConfigKey<String> STORED_KITLOCATE_VERSION = new ConfigKey<String>(37L, null);
    public static final ConfigKey<String> STORED_APP_VERSION = new ConfigKey<String>(38L, null);

    // The request channel.
    public static final ConfigKey<Long> PREF_LAST_PUSH_TIME = new ConfigKey<Long>(39L, 0L);
    /**
     * The request channel's time preferences all default to 0.
     */
    public static final ConfigKey<Long> PREF_PUSH_INTERVAL = new ConfigKey<Long>(40L, 0L);
    public static final ConfigKey<Long> PREF_LAST_PUSH_ACK_TIME = new ConfigKey<Long>(41L, 0L);
    public static final ConfigKey<String> PREF_LAST_PUSH_RESPONSE = new ConfigKey<String>(42L, null);
    /**
     * ACK_RESPONSE is PREF_LAST_PUSH_RESPONSE itself, id 42.
     */
    public static final ConfigKey<String> ACK_RESPONSE = PREF_LAST_PUSH_RESPONSE;
    public static final ConfigKey<Long> LAST_PUSH_SENT_TIME = new ConfigKey<Long>(43L, 0L);

    // Developer callbacks: the class with static callback methods and the name of its error method.
    public static final ConfigKey<String> CALLBACK_CLASS_NAME = new ConfigKey<String>(44L, null, true);
    /**
     * Unlike the class name and the throwables switch beside it, the error method name is not a
     * user setting.
     */
    public static final ConfigKey<String> ERROR_CALLBACK_METHOD = new ConfigKey<String>(45L, null);
    public static final ConfigKey<Boolean> CATCH_CALLBACK_THROWABLES = new ConfigKey<Boolean>(46L, false, true);
    public static final ConfigKey<FlagState> CALLBACK_CLASS_STATE = new ConfigKey<FlagState>(47L, FlagState.DEFAULT_FALSE);

    // Push registration: token, app version it was issued for, sender id, response class.
    public static final ConfigKey<String> PUSH_TOKEN = new ConfigKey<String>(48L, null, true);
    /**
     * All four push registration preferences, ids 48 to 51, are user settings; the token's app
     * version starts at 0 and the others at null.
     */
    public static final ConfigKey<Integer> PUSH_TOKEN_APP_VERSION = new ConfigKey<Integer>(49L, 0, true);
    public static final ConfigKey<String> PUSH_SENDER_ID = new ConfigKey<String>(50L, null, true);
    public static final ConfigKey<String> PUSH_CALLBACK_CLASS = new ConfigKey<String>(51L, null, true);

    // States of the setup checks.
    public static final ConfigKey<FlagState> GCM_RECEIVER_STATE = new ConfigKey<FlagState>(52L, FlagState.DEFAULT_FALSE);
    /**
     * Every setup check state from id 52 to 78 defaults to FlagState.DEFAULT_FALSE.
     */
    public static final ConfigKey<FlagState> GCM_SERVICE_STATE = new ConfigKey<FlagState>(53L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> GET_ACCOUNTS_PERMISSION = new ConfigKey<FlagState>(54L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> GCM_RECEIVE_PERMISSION = new ConfigKey<FlagState>(55L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_INTERNET = new ConfigKey<FlagState>(56L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_READ_PHONE_STATE = new ConfigKey<FlagState>(57L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_RECEIVE_BOOT_COMPLETED = new ConfigKey<FlagState>(58L, FlagState.DEFAULT_FALSE);
    /**
     * Three pairs of location permission states live under separate ids, 59 and 60, 66 and 67, 69
     * and 70; none is an alias of another, so each is stored apart.
     */
    public static final ConfigKey<FlagState> PERMISSION_ACCESS_COARSE_LOCATION = new ConfigKey<FlagState>(59L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_ACCESS_FINE_LOCATION = new ConfigKey<FlagState>(60L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_CHANGE_WIFI_STATE = new ConfigKey<FlagState>(61L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_ACCESS_WIFI_STATE = new ConfigKey<FlagState>(62L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_ACCESS_NETWORK_STATE = new ConfigKey<FlagState>(63L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_WAKE_LOCK = new ConfigKey<FlagState>(64L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_WRITE_EXTERNAL_STORAGE = new ConfigKey<FlagState>(65L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_COARSE_LOCATION = new ConfigKey<FlagState>(66L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> PERMISSION_FINE_LOCATION = new ConfigKey<FlagState>(67L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> INTERNET_PERMISSION_STATISTIC = new ConfigKey<FlagState>(68L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> COARSE_LOCATION_PERMISSION_FLAG = new ConfigKey<FlagState>(69L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> FINE_LOCATION_PERMISSION_FLAG = new ConfigKey<FlagState>(70L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> WAKE_LOCK_PERMISSION = new ConfigKey<FlagState>(71L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> USER_ENABLED_GPS_FLAG = new ConfigKey<FlagState>(72L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> USER_ENABLED_NETWORK_FLAG = new ConfigKey<FlagState>(73L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> GOOGLE_PLAY_SERVICES_FLAG = new ConfigKey<FlagState>(74L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> BROADCAST_RECEIVER_STATE = new ConfigKey<FlagState>(75L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> LOCATION_SERVICE_STATE = new ConfigKey<FlagState>(76L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> ACCELEROMETER_SERVICE_STATE = new ConfigKey<FlagState>(77L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<FlagState> IDLE_SERVICE_FEATURE = new ConfigKey<FlagState>(78L, FlagState.DEFAULT_FALSE);
    /**
     * -1 by default, below the SIM states that TelephonyManager reports, which start at 0.
     */
    public static final ConfigKey<Integer> LAST_SIM_STATE = new ConfigKey<Integer>(79L, -1);
    public static final ConfigKey<Long> LAST_BATTERY_LOG_TIME = new ConfigKey<Long>(80L, 0L);

    // Notifications of the services.
    public static final ConfigKey<Boolean> FOREGROUND_ENABLED = new ConfigKey<Boolean>(81L, false, true);
    /**
     * All notification preferences here are user settings; the two switches default to false and
     * the texts and icon to null.
     */
    public static final ConfigKey<String> FOREGROUND_TITLE = new ConfigKey<String>(82L, null, true);
    public static final ConfigKey<String> FOREGROUND_TEXT = new ConfigKey<String>(83L, null, true);
    public static final ConfigKey<String> FOREGROUND_ICON = new ConfigKey<String>(84L, null, true);
    public static final ConfigKey<Boolean> SHOW_SERVICE_NOTIFICATION = new ConfigKey<Boolean>(85L, false, true);

    // Service groups.
    public static final ConfigKey<Boolean> LOCATION_GROUP_ENABLED = new ConfigKey<Boolean>(86L, false);
    /**
     * The location group (ids 86 to 89) and the communication group (90 to 93) mirror each other
     * in kind and default, four ids apart.
     */
    public static final ConfigKey<Long> LOCATION_RESTART_TIME = new ConfigKey<Long>(87L, 0L);
    public static final ConfigKey<Integer> LOCATION_RESTART_COUNT = new ConfigKey<Integer>(88L, 0);
    public static final ConfigKey<Long> LOCATION_LAST_START = new ConfigKey<Long>(89L, 0L);
    public static final ConfigKey<Boolean> COMMUNICATION_GROUP_ENABLED = new ConfigKey<Boolean>(90L, false);
    public static final ConfigKey<Long> COMMUNICATION_RESTART_TIME = new ConfigKey<Long>(91L, 0L);
    public static final ConfigKey<Integer> COMMUNICATION_RESTART_COUNT = new ConfigKey<Integer>(92L, 0);
    public static final ConfigKey<Long> COMMUNICATION_LAST_START = new ConfigKey<Long>(93L, 0L);
    /**
     * The only two preferences of this group that default to DEFAULT_TRUE.
     */
    public static final ConfigKey<FlagState> STOP_IDLE_SERVICES = new ConfigKey<FlagState>(94L, FlagState.DEFAULT_TRUE);
    public static final ConfigKey<FlagState> ALLOW_FORCED_RESTART = new ConfigKey<FlagState>(95L, FlagState.DEFAULT_TRUE);

    // Broadcasts and the location cache.
    public static final ConfigKey<Long> LAST_SAFE_EVENT_TIME = new ConfigKey<Long>(96L, 0L);
    /**
     * 0 for boot and 15 × 60 × 1000 = 900,000 ms, fifteen minutes, for other broadcasts.
     */
    public static final ConfigKey<Long> BOOT_COMPLETED_EVENT_INTERVAL = new ConfigKey<Long>(97L, 0L);
    public static final ConfigKey<Long> BROADCAST_EVENT_INTERVAL = new ConfigKey<Long>(98L, 15L * 60 * 1000);
    public static final ConfigKey<Boolean> IGNORE_BROADCAST_LOCATION = new ConfigKey<Boolean>(99L, false);
    /**
     * -1 by default, a value below zero.
     */
    public static final ConfigKey<Long> LAST_LOCATION_INDEX = new ConfigKey<Long>(100L, -1L);
    public static final ConfigKey<Boolean> STUB_LOCATION_ACTIVE = new ConfigKey<Boolean>(101L, false);
    /**
     * A Long of 0, with its own Boolean flag at id 103.
     */
    public static final ConfigKey<Long> CACHED_LOCATION = new ConfigKey<Long>(102L, 0L);
    public static final ConfigKey<Boolean> CACHED_LOCATION_FLAG = new ConfigKey<Boolean>(103L, false);
    public static final ConfigKey<String> GPS_USE_TYPE = new ConfigKey<String>(104L, null, true);
    /**
     * Both the GPS use type and the response time are stored as text and are user settings.
     */
    public static final ConfigKey<String> RESPONSE_TIME = new ConfigKey<String>(105L, null, true);

    // Features.
    public static final ConfigKey<Long> LAST_FEATURE_MANAGER_RUN = new ConfigKey<Long>(106L, 0L);
    /**
     * False by default, and the location problem counter below starts at 0.
     */
    public static final ConfigKey<Boolean> SQUELCHED = new ConfigKey<Boolean>(107L, false);
    public static final ConfigKey<Integer> LOCATION_PROBLEM_COUNTER = new ConfigKey<Integer>(108L, 0);
    public static final ConfigKey<FlagState> GEOFENCE_ENABLED = new ConfigKey<FlagState>(109L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<String> GEOFENCE_RESULT = new ConfigKey<String>(110L, null, true);
    public static final ConfigKey<String> GEOFENCE_CALLBACK_NAME = new ConfigKey<String>(111L, null, true);
    /**
     * The four radius limits default to -1, below any radius, while the server's own radius
     * defaults are 100 and 1000.
     */
    public static final ConfigKey<Float> PUSH_RADIUS_MAX_FLAG = new ConfigKey<Float>(112L, -1f);
    public static final ConfigKey<Float> PUSH_RADIUS_MIN_FLAG = new ConfigKey<Float>(113L, -1f);
    public static final ConfigKey<Float> NEAR_RADIUS_MAX_FLAG = new ConfigKey<Float>(114L, -1f);
    public static final ConfigKey<Float> NEAR_RADIUS_MIN_FLAG = new ConfigKey<Float>(115L, -1f);

    // Seconds a geofence may stay intermediate: negative is no limit.
    public static final ConfigKey<Long> INTERMEDIATE_TIMEOUT_SECONDS = new ConfigKey<Long>(116L, -1L);
    /**
     * Periodic state starts at DEFAULT_FALSE, and its result and callback name are user settings
     * defaulting to null.
     */
    public static final ConfigKey<FlagState> PERIODIC_ENABLED = new ConfigKey<FlagState>(117L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<String> PERIODIC_RESULT = new ConfigKey<String>(118L, null, true);
    public static final ConfigKey<String> PERIODIC_CALLBACK_NAME = new ConfigKey<String>(119L, null, true);

    // Periodic triggers set by the app (milliseconds, meters); negative means unset.
    public static final ConfigKey<Long> PERIODIC_TIME_TRIGGER = new ConfigKey<Long>(120L, -1L, true);
    /**
     * Both triggers are user settings; the app's time trigger is in milliseconds while the
     * server's PERIODIC_DEFAULT_INTERVAL is in seconds, so its 900 seconds equal 900,000 ms.
     */
    public static final ConfigKey<Float> PERIODIC_DISTANCE_TRIGGER = new ConfigKey<Float>(121L, -1f, true);
    public static final ConfigKey<Long> PERIODIC_LAST_REQUEST_TIME = new ConfigKey<Long>(122L, 0L);
    public static final ConfigKey<FlagState> PERIODIC_LOG_CALCULATION = new ConfigKey<FlagState>(123L, FlagState.DEFAULT_FALSE);

    // Idle detection.
    public static final ConfigKey<FlagState> IDLE_MODE_STATE = new ConfigKey<FlagState>(124L, FlagState.DEFAULT_FALSE);
    /**
     * PERIODIC_IDLE_STATE is IDLE_MODE_STATE itself, id 124; it is not the server's
     * PERIODIC_IDLE_MODE row, code 199.
     */
    public static final ConfigKey<FlagState> PERIODIC_IDLE_STATE = IDLE_MODE_STATE;
    public static final ConfigKey<Boolean> IS_IDLE = new ConfigKey<Boolean>(125L, false);
    /**
     * Idle is allowed with the screen on and off by default, while the screen-off idle state at id
     * 133 starts false.
     */
    public static final ConfigKey<Boolean> IDLE_ALLOWED_SCREEN_ON = new ConfigKey<Boolean>(126L, true);
    public static final ConfigKey<Boolean> IDLE_ALLOWED_SCREEN_OFF = new ConfigKey<Boolean>(127L, true);
    /**
     * Candidate count, candidate start time and repeat count all start at 0, while the server rows
     * MIN_IDLE_CANDIDATES and MAX_IDLE_REPEATS default to 3 each.
     */
    public static final ConfigKey<Integer> IDLE_CANDIDATE_COUNT = new ConfigKey<Integer>(128L, 0);
    public static final ConfigKey<Long> IDLE_CANDIDATE_START_TIME = new ConfigKey<Long>(129L, 0L);
    public static final ConfigKey<Integer> IDLE_REPEAT_COUNT = new ConfigKey<Integer>(130L, 0);
    public static final ConfigKey<Boolean> IDLE_GPS_OFF = new ConfigKey<Boolean>(131L, false);
    public static final ConfigKey<Boolean> IDLE_NETWORK_OFF = new ConfigKey<Boolean>(132L, false);
    public static final ConfigKey<Boolean> IDLE_SCREEN_OFF = new ConfigKey<Boolean>(133L, false);

    // Motion and parking detection.
    public static final ConfigKey<FlagState> MOTION_ENABLED = new ConfigKey<FlagState>(134L, FlagState.DEFAULT_FALSE);
    /**
     * Motion result and callback name are user settings, as is the accelerometer switch, the only
     * Boolean of this group that defaults to true.
     */
    public static final ConfigKey<String> MOTION_RESULT = new ConfigKey<String>(135L, null, true);
    public static final ConfigKey<String> MOTION_CALLBACK_NAME = new ConfigKey<String>(136L, null, true);
    public static final ConfigKey<Boolean> MOTION_DETECTION_ALLOW_ACCELEROMETER = new ConfigKey<Boolean>(137L, true, true);
    public static final ConfigKey<Boolean> MOTION_UPDATE_REQUESTED = new ConfigKey<Boolean>(138L, false);
    public static final ConfigKey<Boolean> MOTION_SKIP_STATE_TABLE = new ConfigKey<Boolean>(139L, false);
    public static final ConfigKey<FlagState> ENGINE_DRIVING_ENABLED = new ConfigKey<FlagState>(140L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<Integer> ENGINE_DRIVING_COUNTER = new ConfigKey<Integer>(141L, 0);
    /**
     * States are stored as text: the engine driving state starts as NOT_ACTIVE and the parking
     * state as NONE, so a renamed state value no longer matches text that an earlier run stored.
     */
    public static final ConfigKey<String> ENGINE_DRIVING_STATE = new ConfigKey<String>(142L, "NOT_ACTIVE");
    public static final ConfigKey<Integer> ENGINE_DRIVING_SUSPECT_COUNT = new ConfigKey<Integer>(143L, 0);
    public static final ConfigKey<FlagState> PARKING_ENABLED = new ConfigKey<FlagState>(144L, FlagState.DEFAULT_FALSE);
    public static final ConfigKey<String> PARKING_RESULT = new ConfigKey<String>(145L, null, true);
    public static final ConfigKey<String> PARKING_CALLBACK_NAME = new ConfigKey<String>(146L, null, true);
    public static final ConfigKey<String> PARKING_STATE = new ConfigKey<String>(147L, "NONE");
    /**
     * The six walking and driving states, ids 148 to 153, each start as the text NOT_ACTIVE.
     */
    public static final ConfigKey<String> LCL_WALKING_MOTION_ITERATION_STATE = new ConfigKey<String>(148L, "NOT_ACTIVE");
    public static final ConfigKey<String> LCL_WALKING_LOCATION_ITERATION_STATE = new ConfigKey<String>(149L, "NOT_ACTIVE");
    public static final ConfigKey<String> LCL_WALKING_CLIENT_STATE = new ConfigKey<String>(150L, "NOT_ACTIVE");
    public static final ConfigKey<String> LCL_DRIVING_MOTION_ITERATION_STATE = new ConfigKey<String>(151L, "NOT_ACTIVE");
    public static final ConfigKey<String> LCL_DRIVING_LOCATION_ITERATION_STATE = new ConfigKey<String>(152L, "NOT_ACTIVE");
    public static final ConfigKey<String> LCL_DRIVING_CLIENT_STATE = new ConfigKey<String>(153L, "NOT_ACTIVE");

    // User settings of earlier versions, marked by the settings table migration.
    public static final ConfigKey<String> p = new ConfigKey<String>(154L, null, true);
    /**
     * These user settings continue the ids without a gap from 154 to 174, each a String with a
     * null default.
     */
    public static final ConfigKey<String> t = new ConfigKey<String>(155L, null, true);
    public static final ConfigKey<String> u = new ConfigKey<String>(156L, null, true);
    public static final ConfigKey<String> v = new ConfigKey<String>(157L, null, true);
    public static final ConfigKey<String> C = new ConfigKey<String>(158L, null, true);
    public static final ConfigKey<String> I = new ConfigKey<String>(159L, null, true);
    public static final ConfigKey<String> J = new ConfigKey<String>(160L, null, true);
    public static final ConfigKey<String> K = new ConfigKey<String>(161L, null, true);
    public static final ConfigKey<String> L = new ConfigKey<String>(162L, null, true);
    public static final ConfigKey<String> M = new ConfigKey<String>(163L, null, true);
    public static final ConfigKey<String> N = new ConfigKey<String>(164L, null, true);
    public static final ConfigKey<String> P = new ConfigKey<String>(165L, null, true);
    public static final ConfigKey<String> Q = new ConfigKey<String>(166L, null, true);
    public static final ConfigKey<String> R = new ConfigKey<String>(167L, null, true);
    public static final ConfigKey<String> al = new ConfigKey<String>(168L, null, true);
    public static final ConfigKey<String> an = new ConfigKey<String>(169L, null, true);
    public static final ConfigKey<String> ao = new ConfigKey<String>(170L, null, true);
    public static final ConfigKey<String> ap = new ConfigKey<String>(171L, null, true);
    public static final ConfigKey<String> r = new ConfigKey<String>(172L, null, true);
    public static final ConfigKey<String> s = new ConfigKey<String>(173L, null, true);
    /**
     * 174 is the last preference id in this class; LocationMode's keys begin at 1000, so the two
     * ranges never meet.
     */
    public static final ConfigKey<String> aO = new ConfigKey<String>(174L, null, true);
}
