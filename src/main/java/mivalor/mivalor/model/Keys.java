package mivalor.mivalor.model;

/**
 * JSON key names of the server's payloads, grouped by the model that reads them.
 */
public interface Keys
{

    /**
     * Keys of a user object (user/current, user/edit).
     */
    public interface UserKeys
    {
        public static final String KEY_ID = "id";

        public static final String KEY_EMAIL = "email";

        public static final String KEY_FIRST_NAME = "first_name";

        public static final String KEY_LAST_NAME = "last_name";

        public static final String KEY_BITRATE = "bitrate";

        public static final String KEY_IS_PRO = "is_pro";

        /**
         * Seconds left of the subscription.
         */
        public static final String KEY_EXPIRES_IN = "expires_in";
    }

    /**
     * Keys of a song object and of its "cover" object.
     */
    public interface SongKeys
    {
        public static final String KEY_SONG = "song";

        public static final String KEY_SINGER = "singer";

        public static final String KEY_YEAR = "year";

        public static final String KEY_COVER = "cover";

        public static final String KEY_COVER_SMALL = "img_100";

        public static final String KEY_COVER_MEDIUM = "img_150";

        public static final String KEY_COVER_LARGE = "img_600";
    }

    /**
     * Keys of a stage programme object. Days run 0 (Sunday) to 6 and times are in UTC.
     */
    public interface ScheduleKeys
    {
        public static final String KEY_ID = "id";

        public static final String KEY_DESCRIPTION = "description";

        public static final String KEY_DAY = "day";

        public static final String KEY_NAME = "name";

        public static final String KEY_AUTHOR = "author";

        public static final String KEY_START_HOUR = "start_hour";

        public static final String KEY_START_MINUTE = "start_minute";

        public static final String KEY_END_HOUR = "end_hour";

        public static final String KEY_END_MINUTE = "end_minute";

        public static final String KEY_PROGRAM_DATE = "program_date";

        public static final String KEY_IS_ON_STAGE = "is_on_stage";

        public static final String KEY_IMG = "img";
    }
}
