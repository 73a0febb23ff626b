package com.lanvebex.donavservices;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Navigation in the product structure for the job services.
 */
public class ENODOJobCompletionServices {

	public ENODOJobCompletionServices(Context context) {
	}

	public boolean isPartSupplyComponent(String id) throws Exception {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public boolean IsPartOfFamily(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public boolean IsFamilyAlreadyProcessed(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public <V> Map<String, V> GetModelIdentifier(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Map<String, String> GetFamilyIds(String modelId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public <V> Map<String, V> getRepresentation(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getCADOrigin(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getSourceFormat(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Set<String> getRepInterfaces(String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
