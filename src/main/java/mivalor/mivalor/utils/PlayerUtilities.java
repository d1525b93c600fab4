package mivalor.mivalor.utils;

/**
 * Time and progress formatting for the player's labels and progress bars.
 */
public class PlayerUtilities {

    /**
     * Formats a duration as "m:ss", or "h:mm:ss" from one hour up, e.g. 65000 gives "1:05" and
     * 3725000 gives "1:02:05". Negative durations (unknown track lengths) show as "0:00".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        if (milliseconds < 0) {
            milliseconds = 0;
        }
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }

    /**
     * Percent of the track played, 0..100, as the progress bars (max 100) show it. An unknown
     * total (0 or -1) gives 0.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0 || currentDuration <= 0) {
            return 0;
        }
        if (currentDuration >= totalDuration) {
            return 100;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }
}
