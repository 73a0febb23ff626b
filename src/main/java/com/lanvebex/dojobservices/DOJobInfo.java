package com.lanvebex.dojobservices;

import java.util.Set;

/**
 * What getJobsInformation reports of one job.
 */
public class DOJobInfo {

	public String getJobName() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getPhysicalId() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getTargetType() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getAlias() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getStatus() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getStartTime() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getEndTime() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public boolean isForceUpdate() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public int getNbConverterAttr() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Set<String> getConverterAttrsNameSet() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getConverterAttrValue(String name) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
