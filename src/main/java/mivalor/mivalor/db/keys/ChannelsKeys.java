/*
 * String keys used to read and write channel records, one constant per field.
 */
package mivalor.mivalor.db.keys;

public interface ChannelsKeys
{

    public static final String KEY_ID = "id";

    public static final String KEY_PLAY_URL = "play_url";

    public static final String KEY_ALIAS = "alias";

    public static final String KEY_NAME = "name";

    public static final String KEY_IMG = "img";

    public static final String KEY_DESCRIPTION = "description";

    public static final String KEY_COLOR = "color";

    public static final String KEY_POSITION = "position";

    /**
     * The stored name does not follow the constant's name, so always refer to this field through
     * the constant.
     */
    public static final String KEY_IS_IN_SEQUENCE = "in_is";
}
