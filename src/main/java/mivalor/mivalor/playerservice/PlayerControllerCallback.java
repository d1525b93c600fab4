/*
 * PlayerController keeps a list of these and passes most PlayerListener events on to each.
 */
package mivalor.mivalor.playerservice;

public interface PlayerControllerCallback extends PlayerListener {

}
