package com.synoria.automationcore.receiver;

import android.content.Intent;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.TaskerPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a scheduled task whose tag names the activity to refresh. It broadcasts REQUEST_QUERY so
 * the host queries that condition again.
 */
public class Requery_GSM_Service extends GcmTaskService {
        /**
         * Static and shared by all instances, so every add goes through the synchronized
         * addMessageId. Ids accumulate for the life of the process.
         */
        private static final List<Integer> mMessageIds = new ArrayList<Integer>();

        @Override
        public int onRunTask(TaskParams taskParams) {
            LoggingUtils.debug("Requerying: " + taskParams.getTag());

            String activityToRefresh = taskParams.getTag();


            // Requery class
            Intent intent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                    .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", activityToRefresh);
            addMessageId(TaskerPlugin.Event.addPassThroughMessageID(intent));
            SynoriaApplication.getAppContext().sendBroadcast(intent);

            // 0 is GcmNetworkManager.RESULT_SUCCESS, so the task is not rescheduled.
            return 0;
        }

        private static synchronized void addMessageId(final int messageId) {
            mMessageIds.add(messageId);
        }
}
