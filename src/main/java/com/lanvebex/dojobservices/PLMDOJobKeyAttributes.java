package com.lanvebex.dojobservices;

import java.util.Map;
import java.util.Set;

/**
 * The key attributes of one job to create, or of one source object.
 */
public class PLMDOJobKeyAttributes {

	public PLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String rootId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getModelIdentifier() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getModelType() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Set<String> getRefPhysicalIds() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getRepPhysicalId(String refPhysicalId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getRepType(String refPhysicalId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getConfigName(String refPhysicalId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getCategory() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setCategory(String category) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public String getSource() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setSource(String source) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setTarget(String target) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setConverter(String converter) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setPostProcessAction(String postProcessAction) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setInputStreamId(String inputStreamId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setOutputStreamId(String outputStreamId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setSiteId(String siteId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setJobPriority(Integer priority) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setRuleId(String ruleId) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void setPartExtension(String partExtension) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void addMapConversionInputs(String name, String value) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public Map<String, String> getMapConversionInputs() {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}

	public void addMapFamilyObjects(String type, String id) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
