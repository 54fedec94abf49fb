package com.synoria.automationcore.utility;

import android.content.Intent;
import android.os.Bundle;

import java.util.Random;

/**
 * The parts of Tasker's plug-in protocol extensions this plug-in uses: the host capability flags
 * the host puts into its intent extras, the variables a condition returns, the relevant-variables
 * check and the message id a requery passes through to the host.
 */
public final class TaskerPlugin {
    private static final String BASE_KEY = "net.dinglisch.android.tasker";
    private static final String EXTRAS_PREFIX = BASE_KEY + ".extras.";

    /**
     * Bit mask of what the host supports, an int in the extras the host sends.
     */
    private static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";

    private static final int EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    private static final int EXTRA_HOST_CAPABILITY_RELEVANT_VARIABLES = 16;

    /**
     * The bundle of %variables a plug-in returns in its result extras.
     */
    private static final String EXTRA_VARIABLES_BUNDLE = EXTRAS_PREFIX + "VARIABLES";

    private TaskerPlugin() {
    }

    /**
     * Whether the editor's host accepts the list of relevant variables in the result bundle.
     */
    public static boolean hostSupportsRelevantVariables(Bundle extrasFromHost) {
        return hostSupports(extrasFromHost, EXTRA_HOST_CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * Puts the variables into the result extras; the host sets a local variable for each key.
     */
    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
    }

    private static boolean hostSupports(Bundle extrasFromHost, int capabilityFlag) {
        return extrasFromHost != null
                && (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & capabilityFlag) != 0;
    }

    public static final class Condition {
        private Condition() {
        }

        /**
         * Whether the host that sent the query reads variables from the query's result extras.
         */
        public static boolean hostSupportsVariableReturn(Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES);
        }
    }

    public static final class Event {
        private static final String PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY = BASE_KEY + ".MESSAGE_ID";
        private static final String EXTRA_REQUEST_QUERY_PASS_THROUGH_DATA = EXTRAS_PREFIX + "PASS_THROUGH_DATA";

        private static final Random sRandom = new Random();

        private Event() {
        }

        /**
         * Puts a random positive message id into the pass-through data
         * of a REQUEST_QUERY intent; the host hands that data back with the query it starts.
         * Returns the id.
         */
        public static synchronized int addPassThroughMessageID(Intent requestQueryIntent) {
            Bundle passThrough = requestQueryIntent.getBundleExtra(EXTRA_REQUEST_QUERY_PASS_THROUGH_DATA);
            if (passThrough == null) {
                passThrough = new Bundle();
            }

            int id = sRandom.nextInt(Integer.MAX_VALUE) + 1;

            passThrough.putInt(PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY, id);
            requestQueryIntent.putExtra(EXTRA_REQUEST_QUERY_PASS_THROUGH_DATA, passThrough);

            return id;
        }
    }
}
