package com.lanvebex.derivedoutput.analytics;

import com.lanvebex.dowebservices.utils.ENODerivedOutputJob;

/**
 * Sends the usage record of a completed job to the analytics service.
 */
public class ENODOUsageAnalyticsRequestManager {

	public void insertData(ENODerivedOutputJob job, String tenant) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}
}
