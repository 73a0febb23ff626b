package com.lanvebex.dojobservices;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Creates derived format jobs and reports them.
 */
public class PLMDerivedFormatJobServices {

	public PLMDerivedFormatJobServices(Context context) {
	}

	public Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void createDerivedFormatJobsAsync(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getTheRightRuleId(String category, String converterType, String converter, String objectType, String source, String target, String unifiedFormat, Map<String, String> conversionInputs) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void SetRuleOnPLMDOJobKeyAttributes(PLMDOJobKeyAttributes jobAttributes, String ruleId, String postProcessAction, Integer priority) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public PLMDOJobKeyAttributes createPLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String ruleId, String postProcessAction) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Map<String, List<DOJobInfo>> getDOJobStatus(Context context, List<String> ids) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void computeBulkBOAttributes(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void computeBulkFamilyAttributes(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
