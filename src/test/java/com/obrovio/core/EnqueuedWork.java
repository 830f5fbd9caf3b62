package com.obrovio.core;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * JobScheduler that keeps the work a JobIntentService's enqueueWork hands it (Robolectric's
 * scheduler only keeps the job), so a test can run that work in the service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

	private static final List<Object[]> sWork = new ArrayList<>();

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem work) {
		synchronized (sWork) {
			sWork.add(new Object[] { job, work });
		}
		return super.enqueue(job, work);
	}

	/** The intent of the oldest work enqueued for that service (removed), or null. */
	public static Intent next(Class<?> service) {
		synchronized (sWork) {
			for (Object[] w : sWork) {
				if (((JobInfo) w[0]).getService().getClassName().equals(service.getName())) {
					sWork.remove(w);
					return ((JobWorkItem) w[1]).getIntent();
				}
			}
		}
		return null;
	}
}
