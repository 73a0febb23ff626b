package com.lanvebex.dojobservices;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The key attributes of one job to create, or of one source object: the model identifier the job
 * is created on (a representation, or a family's model), the object the request named (root) and
 * what the job's attributes and batch parameters are made of.
 */
public class PLMDOJobKeyAttributes {

	/** The representation, type and configuration name of one family member reference. */
	record FamilyMember(String repId, String repType, String configName) {
	}

	final ENODOJobSelectedBO selectedBO;
	final String rootId;
	String category = "";
	String source = "";
	String target = "";
	String converter = "";
	String postProcessAction = "";
	/**
	 * The job converts "authoring" unless a rule sets another stream, and createJob sums the file
	 * sizes of this stream.
	 */
	String inputStreamId = "authoring";
	String outputStreamId = "";
	String siteId = "";
	/**
	 * The default of 2 stays when SetRuleOnPLMDOJobKeyAttributes gets a null priority.
	 */
	Integer priority = 2;
	String ruleId = "";
	String partExtension = "";
	/**
	 * Insertion order is the order of convinputs in the batch parameters, and a repeated name
	 * overwrites the earlier value. The duplicate-job check compares these maps with equals, so
	 * order takes no part there.
	 */
	final Map<String, String> conversionInputs = new LinkedHashMap<>();
	/** The batch parameters' inputs {repId: type}. */
	final Map<String, String> familyObjects = new LinkedHashMap<>();
	/** The family's members by reference id, filled by computeBulkFamilyAttributes. */
	final Map<String, FamilyMember> familyMembers = new LinkedHashMap<>();

	/**
	 * @param selectedBO the object the job is created on
	 * @param rootId the id of the object the request named
	 */
	public PLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String rootId) {
		this.selectedBO = selectedBO;
		// rootId can differ from the model identifier. The job's ENOJobUsage is read from rootId,
		// and it is the id reported for each member of the creation result.
		this.rootId = rootId;
	}

	/**
	 * @return the id of the object the job is created on (its Server Unique Identifier)
	 */
	public String getModelIdentifier() {
		return selectedBO.id;
	}

	/**
	 * @return the type of the object the job is created on
	 */
	public String getModelType() {
		return selectedBO.type;
	}

	/**
	 * @return the family's member reference ids, empty for no family or before
	 *     computeBulkFamilyAttributes
	 */
	public Set<String> getRefPhysicalIds() {
		// The set is a live view: members added later appear in it.
		return familyMembers.keySet();
	}

	/**
	 * @return the representation id of a family member reference
	 */
	public String getRepPhysicalId(String refPhysicalId) {
		// This and the two getters below throw NullPointerException for an id that is not a
		// member, including before computeBulkFamilyAttributes has run.
		return familyMembers.get(refPhysicalId).repId();
	}

	/**
	 * @return the representation type of a family member reference
	 */
	public String getRepType(String refPhysicalId) {
		return familyMembers.get(refPhysicalId).repType();
	}

	/**
	 * @return the configuration name (PLMEntity.V_Name) of a family member reference
	 */
	public String getConfigName(String refPhysicalId) {
		return familyMembers.get(refPhysicalId).configName();
	}

	/**
	 * @return the category (CAD origin) of the job
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category (CAD origin) of the job
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the source format of the job
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source format of the job
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @param target the target format of the job
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * @param converter the converter asked for; it chooses the rule and is not stored on the job
	 */
	public void setConverter(String converter) {
		this.converter = converter;
	}

	/**
	 * @param postProcessAction the after-execute action (PostProcessingBatch), "" for none
	 */
	public void setPostProcessAction(String postProcessAction) {
		this.postProcessAction = postProcessAction;
	}

	/**
	 * @param inputStreamId the stream the job converts (default authoring)
	 */
	public void setInputStreamId(String inputStreamId) {
		this.inputStreamId = inputStreamId;
	}

	/**
	 * @param outputStreamId the stream the job produces (default "")
	 */
	public void setOutputStreamId(String outputStreamId) {
		this.outputStreamId = outputStreamId;
	}

	/**
	 * @param siteId the site that should run the job
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @param priority the job's priority (default 2)
	 */
	public void setJobPriority(Integer priority) {
		this.priority = priority;
	}

	/**
	 * @param ruleId the rule the job follows, "" for none
	 */
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	/**
	 * @param partExtension the interface the rule asks of the representation; not stored on the job
	 */
	public void setPartExtension(String partExtension) {
		this.partExtension = partExtension;
	}

	/**
	 * Adds a conversion input (convinputs of the batch parameters).
	 */
	public void addMapConversionInputs(String name, String value) {
		conversionInputs.put(name, value);
	}

	/**
	 * @return the conversion inputs {name: value}
	 */
	public Map<String, String> getMapConversionInputs() {
		return conversionInputs;
	}

	/**
	 * Adds an input of the batch parameters, up to the selected object's maximum of family objects.
	 */
	public void addMapFamilyObjects(String type, String id) {
		// Once the cap is reached, further objects are dropped without notice. For example, with a
		// cap of 2, adding A, B and C keeps A and B. Below the cap, re-adding an id replaces its
		// type without growing the map.
		if (familyObjects.size() < selectedBO.maxFamilyObjects) {
			familyObjects.put(id, type);
		}
	}
}
