package com.lanvebex.derivedoutput.docommonservices;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Query on the derived output jobs.
 */
public class ENODOJobQuery {

	public ENODOJobQuery(Context context) {
	}

	public ENODOJobQuery(Context context, StringList orderBy) {
	}

	public void setFilterOnSiteID(String siteId) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void setFilterOnOwner(String owner) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void setFilterOnMaxDataSize(long maxDataSize) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void setFilterOnStatus(StringList statuses, String failedStatus, StringList states) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void setFilterOnENOJobStatus(StringList statuses) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void setFilterOnObjectWithAttributeKeyAndValue(String select, String value) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public void addSelectAttribute(StringList selects) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public List<String> getJobInfoBulk(int limit) throws MatrixException {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public Map<String, String> getDOJobAttributes(String physicalid) {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}

	public long getQueryCount() throws MatrixException {
		throw new UnsupportedOperationException("Job queue: not implemented yet");
	}
}
