/*
 * Holds fixed strings naming player sizes and favorites sections, in two nested constant
 * interfaces.
 */
package mivalor.mivalor.analytics;

public class Label {
    public interface Player {
        String SMALL = "small player";
        String LARGE = "fullscreen player";
    }

    public interface Favorites {
        String TRACKS = "tracks";
        String MIXSHOW = "mixshow";
    }
}
