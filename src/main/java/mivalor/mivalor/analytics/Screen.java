/*
 * Names each screen of the app with a fixed readable string, as implicitly static final interface
 * constants grouped by area: auth, user info, On Air, stages, sequences, favorites and the
 * expanded player.
 */
package mivalor.mivalor.analytics;

public interface Screen {
    String AUTH_INTRO = "Auth intro screen";
    String AUTH_SIGN_IN = "Auth sign in screen";
    String AUTH_SIGN_UP_SCREEN = "Auth sign up screen";

    String USER_INFO = "User info screen";
    String USER_INFO_MEMBER = "User info membership screen";
    String USER_INFO_UPGRADE = "User info upgrade screen";
    String USER_INFO_EDITOR = "User info editor screen";

    String ON_AIR_LIST = "On Air list";
    String ON_AIR_CHANNEL_INFO_WEEKLY_TOP = "On Air channel info - weekly top";
    String ON_AIR_CHANNEL_INFO_LAST_PLAYED = "On Air channel info - last played";

    /**
     * The texts use "Impulsive Stages" and "Impulsive Sequences", while the constant names keep
     * the short STAGE and SEQUENCES forms.
     */
    String STAGE_LIST = "Impulsive Stages list";
    String STAGE_INFO = "Stage info - Info screen";
    String STAGE_SCHEDULE = "Stage info - Schedule";
    String STAGE_ON_STAGE = "Stage info - On Stage";

    String SEQUENCES_LIST = "Impulsive Sequences list";
    String SEQUENCES_PAYMENT= "Impulsive Sequences upgrade screen";

    String FAVORITE_MIXSHOWS = "Favorite mixshows screen";
    String FAVORITES_TRACKS = "Favorite tracks screen";
    String PLAYER_EXPANDED = "Player screen";
}
