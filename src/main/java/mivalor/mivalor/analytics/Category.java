/*
 * Lists fixed display names for the app's areas as interface constants, such as Menu, Stages or
 * Player.
 */
package mivalor.mivalor.analytics;

public interface Category {
    String USER = "User info";
    String AUTH = "Authorization";
    String MENU = "Menu";
    String ON_AIR = "On Air";
    String STAGE = "Stages";
    String SEQUENCE = "Sequences";
    String PLAYER = "Player";
    String FAVORITES = "Favorites";
}
