/*
 * Returns wall-clock time in whole seconds by truncating: 12,345 ms gives 12.
 */
package app.state;

public class TimeUtils {
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() * .001);
    }

}
