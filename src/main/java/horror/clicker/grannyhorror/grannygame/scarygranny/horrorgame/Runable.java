/*
 * Writes whatever name the caller passes to the Android log at verbose level under a fixed tag.
 */
package horror.clicker.grannyhorror.grannygame.scarygranny.horrorgame;

import android.util.Log;

public class Runable {
    /**
     * Traces the name of the calling method in the log.
     */
    public static void pull(String name)
    {
        Log.v("Runable", name);
    }
}
