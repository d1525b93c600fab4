/*
 * Lets the small player forward play/pause and favorite taps.
 */
package mivalor.mivalor.player;

public interface PlayerInteractionCallback {
    void togglePlayPause();

    void changeFavoritesState();
}
