/*
 * Background job that receives the intents queued by DSIBroadcastReciever; handling each one
 * consists only of reading its extras.
 */
package com.brinetia.mobileclient.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class DSIIntentService extends JobIntentService {

	/**
	 * Every enqueue uses this one id, as JobIntentService expects a single id for each service
	 * class.
	 */
	private static final int JOB_ID = 99;

	public static void enqueue(Context context, Intent work) {
		enqueueWork(context, DSIIntentService.class, JOB_ID, work);
	}

	protected void readExtras(Intent intent) {
		intent.getExtras();
	}

	@Override
	protected void onHandleWork(Intent intent) {
		readExtras(intent);
	}
}
