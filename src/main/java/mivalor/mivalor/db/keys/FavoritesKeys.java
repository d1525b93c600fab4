/*
 * String keys for favorite-song records: identity, channel, a stage-channel flag, three cover
 * image sizes, singer and song.
 */
package mivalor.mivalor.db.keys;

public interface FavoritesKeys
{

    public static final String KEY_ID = "id";

    public static final String KEY_CHANNEL = "channel";

    /**
     * FavoritesMixShowFragment filters on this same name written as a literal, so changing it here
     * would not change that query.
     */
    public static final String KEY_IS_STAGE_CHANNEL = "is_stage_channel";

    public static final String KEY_COVER_SMALL = "img_100";

    public static final String KEY_COVER_MEDIUM = "img_150";

    public static final String KEY_COVER_LARGE = "img_600";

    public static final String KEY_SINGER = "singer";

    public static final String KEY_SONG = "song";

}
