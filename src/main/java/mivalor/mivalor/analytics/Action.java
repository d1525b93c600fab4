/*
 * Holds fixed, human-readable descriptions of user actions as interface constants, grouped by app
 * area in nested interfaces so a call site picks one as Action.Menu.OPEN_FAVORITES or similar.
 * Every field is implicitly public, static and final, and the outer class has no state or methods
 * of its own. Several groups reuse field names such as CLICK_ITEM, SHOW_MORE and SHARE, so the
 * enclosing interface name is what tells them apart.
 */
package mivalor.mivalor.analytics;

public class Action {

    /**
     * Quoted button names are escaped with backslashes so the stored text holds literal double
     * quotes, giving for example: clicking on "Sign In".
     */
    public interface Auth {
        String SIGN_IN_CLICK_INTRO = "clicking on \"Sign In\" on Intro screen";
        String SIGN_IN_CLICK = "clicking on \"Sign In\"";
        String SIGN_UP_CLICK_INTRO = "clicking on \"Sign Up\" on Intro screen";
        String SIGN_UP_CLICK = "clicking on \"Sign Up\"";
        String FORGOT_PASSWORD = "clicking on \"Forgot password\"";
        String FACEBOOK = "signing in with Facebook";
    }

    public interface Menu {
        String OPEN_ON_AIR = "open On Air from menu";
        String OPEN_STAGE = "open Impulsive Stages from menu";
        String OPEN_SEQUENCES = "open Impulsive Sequences from menu";
        String OPEN_FAVORITES = "open Favorites from menu";
        String OPEN_USER = "open profile settings from menu";
    }

    public interface User {
        String CLICK_ON_LOGOUT = "user clicks on logout";
        String CLICK_ON_MEMBER = "user clicks on membership";
        String CLICK_ON_UPGRADE = "upgrade account";
        String CLICK_ON_RESTORE_PASSWORD = "user wants to restore password";
        String CLICK_ON_TERMS = "open terms of use";
        String CLICK_ON_PRIVACY = "open privacy policy";
        String CLICK_ON_SHARE = "share app";
        String CLICK_ON_SAVE_CHANGES = "save profile changes";
    }

    public interface OnAir {
        String CLICK_ITEM = "click on station";
        String CLICK_WEEKLY_TOP = "click on weekly top";
        String ADD_TO_SEQUENCE = "add station to sequences";
        String CLICK_LAST_PLAYED = "click on last played";
        String SHOW_MORE = "show station info";
    }

    public interface Stage {
        String CLICK_ITEM = "click on stage";
        String CLICK_ON_SCHEDULE = "show schedule";
        String CLICK_ON_STAGE = "show current program";
        String SCHEDULE_MORE = "show program info from schedule";
        String MAKE_NOTIFICATION = "make notification";
        String REMOVE_NOTIFICATION = "remove notification";
        String SHOW_MORE = "show stage info";
    }

    public interface Sequence {
        String CLICK_ITEM = "click on channel";
        String CLICK_PLAY = "click on a big play button";
        String CLICK_UPGRADE = "click on upgrade";
    }

    /**
     * Texts for swiped list items and the info-screen play button, kept apart from the per-area
     * groups.
     */
    public interface Common {
        String SWIPE_ITEM = "swipe station";
        String DELETE = "remove station from sequences";
        String CANCEL = "click on \"Cancel\" in swiped item";
        String CLICK_ON_SMALL_PLAY = "click on play in info screen";
    }

    public interface Favorites {
        String CLICK_TRACKS = "open tracks section";
        String CLICK_MIXSHOW = "open mixshow section";
        String SHARE = "share favorites";
    }

    /**
     * Player and Favorites both declare SHARE with different texts; the qualifying interface
     * decides which string is used.
     */
    public interface Player {
        String PLAY_PAUSE = "toggle play/pause";
        String ADD_TO_FAVORITES = "add/remove from favorites";
        String SHARE = "share track";
    }
}
