/*
 * Declares a callback type for the player fragment, with no methods.
 */
package mivalor.mivalor.player;

public interface PlayerFragmentCallback {
}
