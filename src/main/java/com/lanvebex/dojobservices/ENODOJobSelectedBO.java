package com.lanvebex.dojobservices;

import java.util.Map;

/**
 * The object a job is created on.
 */
public class ENODOJobSelectedBO {

	public ENODOJobSelectedBO(String type, String id, Map<String, String> familyIds) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public ENODOJobSelectedBO(String type, String id, int maxFamilyObjects) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
