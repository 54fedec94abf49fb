/*
 * Runs scheduled GCM Network Manager tasks whose tag is an activity class name, broadcasting a
 * request-query intent for that activity so that the host queries the plugin's condition again.
 * Each broadcast carries a pass-through message id that is kept in a static list.
 */
package com.synoria.automationcore.receiver;

import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.TaskerPlugin;

import java.util.ArrayList;
import java.util.List;

import static com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY;
import static com.twofortyfouram.locale.api.Intent.EXTRA_STRING_ACTIVITY_CLASS_NAME;

public class Requery_GSM_Service extends GcmTaskService {
        /**
         * Static, so ids from every run of the service are collected in one list; all additions go
         * through the synchronized addMessageId.
         */
        private static final List<Integer> mMessageIds = new ArrayList<Integer>();

        @Override
        public int onRunTask(TaskParams taskParams) {
            LoggingUtils.debug("Requerying: " + taskParams.getTag());

            String activityToRefresh = taskParams.getTag();


            // Requery class
            Intent intent = new Intent(ACTION_REQUEST_QUERY)
                    .putExtra(EXTRA_STRING_ACTIVITY_CLASS_NAME, activityToRefresh);
            // The id that addPassThroughMessageID attaches to the intent is recorded before the
            // broadcast is sent.
            addMessageId(TaskerPlugin.Event.addPassThroughMessageID(intent));
            SynoriaApplication.getAppContext().sendBroadcast(intent);

            // A successful task is not rescheduled.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        /**
         * Synchronized on the class because the ArrayList itself is not thread-safe.
         */
        private static synchronized void addMessageId(final int messageId) {
            mMessageIds.add(messageId);
        }
}
