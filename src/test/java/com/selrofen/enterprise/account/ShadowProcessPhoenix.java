package com.selrofen.enterprise.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.jakewharton.processphoenix.ProcessPhoenix;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device restarts the app's process: ProcessPhoenix starts its activity with the intents to
 * open after the restart, then exits the process, which here is the test's JVM. As on a device
 * but without the exit; a test plays the new process by starting the restart intents. Set for
 * every test in robolectric.properties.
 */
@Implements(ProcessPhoenix.class)
public class ShadowProcessPhoenix {

    @Implementation
    protected static void triggerRebirth(Context context, Intent... nextIntents) {
        Intent intent = new Intent(context, ProcessPhoenix.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putParcelableArrayListExtra("phoenix_restart_intents", new ArrayList<>(Arrays.asList(nextIntents)));
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
