package com.lanvebex.dojobservices;

import java.util.Map;
import java.util.Set;

/**
 * What getJobsInformation reports of one job.
 */
public class DOJobInfo {

	private final String jobName;
	private final String physicalId;
	private final String targetType;
	private final String alias;
	private final String status;
	private final String startTime;
	private final String endTime;
	private final boolean forceUpdate;
	private final Map<String, String> converterAttrs;

	/**
	 * The constructor is package-private, so instances come from getDOJobStatus in this package.
	 */
	DOJobInfo(String jobName, String physicalId, String targetType, String alias, String status, String startTime,
			String endTime, boolean forceUpdate, Map<String, String> converterAttrs) {
		this.jobName = jobName;
		this.physicalId = physicalId;
		this.targetType = targetType;
		this.alias = alias;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.forceUpdate = forceUpdate;
		// The map is stored as given, and the three getters below read it live, so it must not be
		// null.
		this.converterAttrs = converterAttrs;
	}

	/**
	 * @return the job's name
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * @return the job's physicalid
	 */
	public String getPhysicalId() {
		return physicalId;
	}

	/**
	 * @return the job's target format (ENOJobTarget)
	 */
	public String getTargetType() {
		return targetType;
	}

	/**
	 * @return the job's format alias: its rule id (ENOBeforeExecuteAction), "" for none
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the job's ENOJobStatus
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return when the job started running (ENOJobStartTime), "" when it has not
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @return when the job was completed (its last modification once in state Completed), "" before
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * @return the job's ENOJobForceUpdate
	 */
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	/**
	 * @return how many conversion inputs the job has
	 */
	public int getNbConverterAttr() {
		return converterAttrs.size();
	}

	/**
	 * @return the names of the job's conversion inputs
	 */
	public Set<String> getConverterAttrsNameSet() {
		// The set is a view of the stored map's keys, not a copy.
		return converterAttrs.keySet();
	}

	/**
	 * @return the value of a conversion input
	 */
	public String getConverterAttrValue(String name) {
		// This returns null for a name the job does not have.
		return converterAttrs.get(name);
	}
}
