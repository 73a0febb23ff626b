package com.lanvebex.dojobservices;

import static com.lanvebex.derivedoutput.docommonservices.ENODOJobQuery.quote;

import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;
import com.lanvebex.donavservices.ENODOJobCompletionServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates derived format jobs and reports them.
 * <p>
 * A job is an object of type ENODerivedOutputJob, revision 1, named "DOJob-" followed by 32
 * hexadecimal digits, in the vault of ENODOCommon, owned by the creating user, in state and
 * ENOJobStatus Submitted, on the object of its Server Unique Identifier (the model identifier).
 * <p>
 * A rule is an object of type ENODerivedOutputRule, revision 1, in the same vault, named by its
 * numeric rule id, with the attributes ENORuleCategory (CAD origin), ENORuleConverter,
 * ENORuleSourceFormats (source formats, comma separated), ENORuleTarget, ENORuleUnifiedFormat,
 * ENORuleInputStreamId and ENORuleOutputStreamId.
 */
public class PLMDerivedFormatJobServices {

	private static final Logger _log = LoggerFactory.getLogger(PLMDerivedFormatJobServices.class);
	private static final String JOB_TYPE = "ENODerivedOutputJob";
	private static final String RULE_TYPE = "ENODerivedOutputRule";
	private static final String RULE_CATEGORY = "attribute[ENORuleCategory]";
	private static final String RULE_CONVERTER = "attribute[ENORuleConverter]";
	private static final String RULE_SOURCES = "attribute[ENORuleSourceFormats]";
	private static final String RULE_TARGET = "attribute[ENORuleTarget]";
	private static final String RULE_UNIFIED_FORMAT = "attribute[ENORuleUnifiedFormat]";
	private static final String RULE_INPUT_STREAM = "attribute[ENORuleInputStreamId]";
	private static final String RULE_OUTPUT_STREAM = "attribute[ENORuleOutputStreamId]";
	/**
	 * Jobs are tied to their model identifier through this attribute. Both the duplicate check and
	 * getDOJobStatus query on it.
	 */
	private static final String IDENTIFIER = "attribute[Server Unique Identifier]";
	private static final String BATCH_PARAMETERS = "attribute[ENOBatchInputParameters]";
	/**
	 * This one label serves as the ENOJobStatus value, the state name passed to current and the
	 * value compared in where clauses.
	 */
	private static final String SUBMITTED = ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString();

	private final Context _context;

	/**
	 * @param context the context rules are read with
	 */
	public PLMDerivedFormatJobServices(Context context) {
		_context = context;
	}

	private static StringList selects(String... selects) {
		StringList list = new StringList(selects.length);
		list.addAll(Arrays.asList(selects));
		return list;
	}

	private static void add(AttributeList attributes, String name, String value) {
		attributes.add(new Attribute(new AttributeType(name), value));
	}

	/**
	 * @return the objects of the type in the vault that the where expression selects, with the
	 *     selects' values, in store (creation) order
	 */
	private static List<BusinessObjectWithSelect> query(Context context, String type, String where, StringList selects) throws MatrixException {
		Query query = new Query();
		query.setBusinessObjectType(type);
		query.setVaultPattern(new ENODOCommon(context).getVaultName());
		query.setWhereExpression(where);
		List<BusinessObjectWithSelect> found = new ArrayList<>();
		// Results are fetched 100 at a time, but all of them are collected into memory.
		QueryIterator iterator = query.getIterator(context, selects, (short) 100);
		while (iterator.hasNext()) {
			found.add(iterator.next());
		}
		iterator.close();
		return found;
	}

	/**
	 * Creates one job per entry in one transaction (started here when none is active), except for
	 * an entry that already waits as a Submitted job with the same model identifier, target and
	 * conversion inputs.
	 *
	 * @return status (TRUE when a job was created, SKIPPED when every entry already waits, FALSE
	 *     for no entry or a failure, which creates nothing), successJobNames (comma separated),
	 *     countOfJobs, member (per entry: id the requested id, jobName, status Submitted or
	 *     SKIPPED) and totalItems (the number of members)
	 */
	public Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		List<String> created = new ArrayList<>();
		List<Map<String, Object>> members = new ArrayList<>();
		String status = "FALSE";
		boolean started = false;
		try {
			// Only a transaction opened here is committed or aborted here. Inside a caller's
			// transaction, the caller decides what happens to the jobs.
			started = !context.isTransactionActive();
			if (started) {
				context.start(true);
			}
			for (PLMDOJobKeyAttributes job : jobs) {
				String batchParameters = batchParameters(job);
				String jobName = waitingJob(context, job);
				Map<String, Object> member = new HashMap<>();
				member.put("id", job.rootId);
				// A skipped entry reports the waiting job's name instead of a new one.
				member.put("status", (jobName == null) ? SUBMITTED : "SKIPPED");
				if (jobName == null) {
					jobName = createJob(context, job, batchParameters);
					created.add(jobName);
				}
				member.put("jobName", jobName);
				members.add(member);
			}
			if (started) {
				context.commit();
			}
			// A single created job gives TRUE. Otherwise the result is SKIPPED when entries
			// existed and FALSE for an empty list.
			status = !created.isEmpty() ? "TRUE" : (members.isEmpty() ? "FALSE" : "SKIPPED");
		} catch (MatrixException e) {
			_log.error("Cannot create the jobs", e);
			if (started) {
				context.abort();
			}
			// After a failure the result reports FALSE, no names, a count of 0 and no members.
			created.clear();
			members.clear();
		}
		_log.debug("createDerivedFormatJobs: {} created: {}", status, created);
		Map<String, Object> result = new HashMap<>();
		result.put("status", status);
		result.put("successJobNames", String.join(",", created));
		result.put("countOfJobs", created.size());
		result.put("member", members);
		result.put("totalItems", members.size());
		return result;
	}

	/**
	 * @return the name of a Submitted job with the same model identifier, target and conversion
	 *     inputs, null when there is none
	 */
	private String waitingJob(Context context, PLMDOJobKeyAttributes job) throws MatrixException {
		String where = IDENTIFIER + " == " + quote(job.getModelIdentifier()) + " AND attribute[ENOJobTarget] == "
				+ quote(job.target) + " AND attribute[ENOJobStatus] == " + quote(SUBMITTED);
		for (BusinessObjectWithSelect waiting : query(context, JOB_TYPE, where, selects("name", BATCH_PARAMETERS))) {
			// Inputs compare as maps, meaning the same names and values in any order. A stored job
			// with unreadable parameters counts as having no inputs.
			if (conversionInputs(waiting.getSelectData(BATCH_PARAMETERS)).equals(job.conversionInputs)) {
				return waiting.getSelectData("name");
			}
		}
		return null;
	}

	/**
	 * Creates the job, then sets its attributes and moves it to Submitted.
	 *
	 * @return the job's name
	 */
	private String createJob(Context context, PLMDOJobKeyAttributes job, String batchParameters) throws MatrixException {
		String name = "DOJob-" + UUID.randomUUID().toString().replace("-", "");
		BusinessObject bo = new BusinessObject(JOB_TYPE, name, "1", new ENODOCommon(context).getVaultName());
		// The object exists before its attributes and state are set, so the steps below must all
		// succeed for the job to be complete.
		bo.create(context);
		String size = "format[" + job.inputStreamId + "].file.size";
		long bytes = 0;
		// This sums every file of the input stream on the model identifier. A non-numeric size
		// throws NumberFormatException.
		for (String fileSize : new BusinessObject(job.getModelIdentifier()).select(context, selects(size)).getSelectDataList(size)) {
			bytes += Long.parseLong(fileSize);
		}
		String usage = "attribute[PLMEntity.V_usage]";
		// The capacity matches the 13 attributes added below.
		AttributeList attributes = new AttributeList(13);
		add(attributes, "ENOJobStatus", SUBMITTED);
		add(attributes, "ENOJobPriority", String.valueOf(job.priority));
		add(attributes, "ENOJobSource", job.source);
		add(attributes, "ENOJobTarget", job.target);
		add(attributes, "ENOJobCategory", job.category);
		add(attributes, "ENOJobFamily", job.getModelType());
		// The usage comes from the requested object, not from the model identifier.
		add(attributes, "ENOJobUsage", new BusinessObject(job.rootId).select(context, selects(usage)).getSelectData(usage));
		add(attributes, "ENOJobSiteID", job.siteId);
		add(attributes, "ENOBeforeExecuteAction", job.ruleId);
		// Kilobytes are rounded down. For example, 1536 + 2048 bytes gives 3584 / 1024 = 3, and
		// anything under 1024 bytes gives 0.
		add(attributes, "ENOJobDataSize", String.valueOf(bytes / 1024));
		add(attributes, "ENOJobForceUpdate", "false");
		add(attributes, "Server Unique Identifier", job.getModelIdentifier());
		add(attributes, "ENOBatchInputParameters", batchParameters);
		bo.setAttributeValues(context, attributes);
		// The state is moved only after all attributes are written.
		bo.current(context, SUBMITTED);
		_log.info("Job {} created on {} for {}", name, job.getModelIdentifier(), job.target);
		return name;
	}

	/**
	 * @return the batch parameters of the job (version 2.0, stream ids, inputs, convinputs and the
	 *     PostProcessingBatch when there is an after-execute action)
	 */
	private static String batchParameters(PLMDOJobKeyAttributes job) {
		JsonArrayBuilder inputs = Json.createArrayBuilder();
		// Each input becomes {"repId": id, "type": type}, in insertion order.
		job.familyObjects.forEach((id, type) -> inputs.add(Json.createObjectBuilder().add("repId", id).add("type", type)));
		JsonArrayBuilder convinputs = Json.createArrayBuilder();
		// Each conversion input is a one-key object such as {"Quality": "High"}, which
		// conversionInputs reads back into a map.
		job.conversionInputs.forEach((name, value) -> convinputs.add(Json.createObjectBuilder().add(name, value)));
		// With no inputs, the result is
		// {"version":"2.0","inputStreamId":"authoring","outputStreamId":"","inputs":[],"convinputs":[]}.
		JsonObjectBuilder parameters = Json.createObjectBuilder().add("version", "2.0").add("inputStreamId", job.inputStreamId)
				.add("outputStreamId", job.outputStreamId).add("inputs", inputs).add("convinputs", convinputs);
		// The key is left out when there is no after-execute action.
		if (!job.postProcessAction.isEmpty()) {
			parameters.add("PostProcessingBatch", job.postProcessAction);
		}
		return parameters.build().toString();
	}

	/**
	 * @return the convinputs of batch parameters {name: value}, empty when they have none
	 */
	private static Map<String, String> conversionInputs(String batchParameters) {
		Map<String, String> inputs = new LinkedHashMap<>();
		try (JsonReader reader = Json.createReader(new StringReader(batchParameters))) {
			JsonArray convinputs = reader.readObject().getJsonArray("convinputs");
			if (convinputs != null) {
				for (JsonValue convinput : convinputs) {
					// Non-string values keep their JSON text, so 5 becomes "5" and true becomes
					// "true". A name repeated in a later object overwrites the earlier value.
					convinput.asJsonObject().forEach((name, value) -> inputs.put(name,
							(value instanceof JsonString) ? ((JsonString) value).getString() : value.toString()));
				}
			}
		} catch (JsonException e) {
			// Unreadable parameters yield an empty map.
			_log.warn("Unreadable batch parameters {}", batchParameters);
		}
		return inputs;
	}

	/**
	 * Creates the jobs as createDerivedFormatJobs does, in a background thread, on a frame context
	 * of the caller (the context capture3DSpaceSession recorded, else the given one).
	 *
	 * @return status ASYNC and totalItems, the number of entries handed to the thread
	 */
	public Map<String, Object> createDerivedFormatJobsAsync(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		// The frame context is obtained on the calling thread before the request returns, because
		// the background task outlives it.
		Context frameContext = ENODORestServiceManager.takeCaptured3DSpaceSession(context).getFrameContext("createDerivedFormatJobsAsync");
		// The list is copied so that later changes to the caller's list do not reach the thread.
		// The entries themselves are shared.
		List<PLMDOJobKeyAttributes> toCreate = new ArrayList<>(jobs);
		// A new single-thread executor is made per call. shutdown lets the submitted task finish
		// and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(() -> {
			try {
				_log.info("Jobs created asynchronously: {}", createDerivedFormatJobs(frameContext, toCreate));
			} catch (Exception e) {
				// Failures here are only logged, since the caller has already received ASYNC.
				_log.error("Cannot create the jobs asynchronously", e);
			}
		});
		executor.shutdown();
		Map<String, Object> result = new HashMap<>();
		result.put("status", "ASYNC");
		// This counts entries handed over, not jobs created; the creation result is only logged.
		result.put("totalItems", toCreate.size());
		return result;
	}

	/**
	 * Finds the first rule (in creation order) whose category, target and one of whose source
	 * formats (ignoring case) match, and whose converter and unified format match when they are
	 * given. The converter type, object type and conversion inputs take no part.
	 *
	 * @return the rule id, null when no rule matches
	 */
	public String getTheRightRuleId(String category, String converterType, String converter, String objectType, String source, String target, String unifiedFormat, Map<String, String> conversionInputs) throws MatrixException {
		StringBuilder where = new StringBuilder();
		where.append(RULE_CATEGORY).append(" == ").append(quote(category));
		where.append(" AND ").append(RULE_TARGET).append(" == ").append(quote(target));
		// A null or empty converter adds no condition, so any converter matches.
		if (converter != null && !converter.isEmpty()) {
			where.append(" AND ").append(RULE_CONVERTER).append(" == ").append(quote(converter));
		}
		if (unifiedFormat != null && !unifiedFormat.isEmpty()) {
			where.append(" AND ").append(RULE_UNIFIED_FORMAT).append(" == ").append(quote(unifiedFormat));
		}
		for (BusinessObjectWithSelect rule : query(_context, RULE_TYPE, where.toString(), selects("name", RULE_SOURCES))) {
			// Sources are split on commas, trimmed and compared ignoring case, so "STEP, IGES"
			// matches "iges". A null source never matches.
			for (String ruleSource : rule.getSelectData(RULE_SOURCES).split(",")) {
				if (ruleSource.trim().equalsIgnoreCase(source)) {
					_log.debug("Rule {} for {} {} -> {}", rule.getSelectData("name"), category, source, target);
					return rule.getSelectData("name");
				}
			}
		}
		return null;
	}

	/**
	 * Puts the rule's category, converter, target and stream ids on the job, with the rule id, the
	 * after-execute action, the priority (when not null) and as source the source format of the
	 * job's object.
	 *
	 * @throws MatrixException when there is no such rule
	 */
	public void SetRuleOnPLMDOJobKeyAttributes(PLMDOJobKeyAttributes jobAttributes, String ruleId, String postProcessAction, Integer priority) throws MatrixException {
		// Selecting a rule name that does not exist throws MatrixException before anything is set
		// on the job.
		BusinessObjectWithSelect rule = new BusinessObject(RULE_TYPE, ruleId, "1", new ENODOCommon(_context).getVaultName())
				.select(_context, selects(RULE_CATEGORY, RULE_CONVERTER, RULE_TARGET, RULE_INPUT_STREAM, RULE_OUTPUT_STREAM));
		jobAttributes.setRuleId(ruleId);
		jobAttributes.setCategory(rule.getSelectData(RULE_CATEGORY));
		jobAttributes.setConverter(rule.getSelectData(RULE_CONVERTER));
		jobAttributes.setTarget(rule.getSelectData(RULE_TARGET));
		jobAttributes.setInputStreamId(rule.getSelectData(RULE_INPUT_STREAM));
		jobAttributes.setOutputStreamId(rule.getSelectData(RULE_OUTPUT_STREAM));
		// The source format comes from the job's object, not from the rule.
		jobAttributes.setSource(new ENODOJobCompletionServices(_context).getSourceFormat(jobAttributes.getModelIdentifier()));
		jobAttributes.setPostProcessAction(postProcessAction);
		// A null priority keeps the current value, which is 2 unless set earlier.
		if (priority != null) {
			jobAttributes.setJobPriority(priority);
		}
	}

	/**
	 * @return the key attributes of a job on the object, with the rule's values when a rule id is
	 *     given
	 */
	public PLMDOJobKeyAttributes createPLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String ruleId, String postProcessAction) throws MatrixException {
		// Here the requested object and the model identifier are the same.
		PLMDOJobKeyAttributes jobAttributes = new PLMDOJobKeyAttributes(selectedBO, selectedBO.id);
		if (ruleId == null || ruleId.isEmpty()) {
			jobAttributes.setPostProcessAction(postProcessAction);
		} else {
			SetRuleOnPLMDOJobKeyAttributes(jobAttributes, ruleId, postProcessAction, null);
		}
		return jobAttributes;
	}

	/**
	 * @return for each id (a representation, or a reference through its representation), its jobs
	 *     in creation order, keyed by the id as given
	 */
	public Map<String, List<DOJobInfo>> getDOJobStatus(Context context, List<String> ids) throws MatrixException {
		ENODOJobCompletionServices navigation = new ENODOJobCompletionServices(context);
		StringList jobSelects = selects("name", "physicalid", "current", "modified", "attribute[ENOJobTarget]",
				"attribute[ENOBeforeExecuteAction]", "attribute[ENOJobStatus]", "attribute[ENOJobStartTime]",
				"attribute[ENOJobForceUpdate]", BATCH_PARAMETERS);
		String completed = ENODOWebServiceConstants.ENOJobStatus.VAL_COMPLETED.toString();
		Map<String, List<DOJobInfo>> result = new LinkedHashMap<>();
		for (String id : ids) {
			Map<String, String> rep = navigation.getRepresentation(id);
			// Only the first representation found is used. An id without one is queried as given.
			String identifier = rep.isEmpty() ? id : rep.keySet().iterator().next();
			List<DOJobInfo> jobs = new ArrayList<>();
			for (BusinessObjectWithSelect job : query(context, JOB_TYPE, IDENTIFIER + " == " + quote(identifier), jobSelects)) {
				jobs.add(new DOJobInfo(job.getSelectData("name"), job.getSelectData("physicalid"),
						job.getSelectData("attribute[ENOJobTarget]"), job.getSelectData("attribute[ENOBeforeExecuteAction]"),
						job.getSelectData("attribute[ENOJobStatus]"), job.getSelectData("attribute[ENOJobStartTime]"),
						completed.equals(job.getSelectData("current")) ? job.getSelectData("modified") : "",
						"true".equalsIgnoreCase(job.getSelectData("attribute[ENOJobForceUpdate]")),
						conversionInputs(job.getSelectData(BATCH_PARAMETERS))));
			}
			// A repeated id in the list keeps a single key holding the jobs found last.
			result.put(id, jobs);
		}
		return result;
	}

	/**
	 * Sets on each entry the CAD origin (as category) and the source format of its model identifier.
	 */
	public void computeBulkBOAttributes(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		ENODOJobCompletionServices navigation = new ENODOJobCompletionServices(context);
		for (PLMDOJobKeyAttributes job : jobs) {
			job.setCategory(navigation.getCADOrigin(job.getModelIdentifier()));
			job.setSource(navigation.getSourceFormat(job.getModelIdentifier()));
		}
	}

	/**
	 * Sets on each entry of a family, for each member reference, its representation (the reference
	 * itself when it has none) and its configuration name (PLMEntity.V_Name).
	 */
	public void computeBulkFamilyAttributes(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		ENODOJobCompletionServices navigation = new ENODOJobCompletionServices(context);
		String configName = "attribute[PLMEntity.V_Name]";
		for (PLMDOJobKeyAttributes job : jobs) {
			// Entries without a family keep an empty familyMembers.
			if (job.selectedBO.familyIds == null) {
				continue;
			}
			for (Map.Entry<String, String> member : job.selectedBO.familyIds.entrySet()) {
				Map<String, String> rep = navigation.getRepresentation(member.getKey());
				// A member without a representation maps to itself with its type from familyIds.
				Map.Entry<String, String> target = rep.isEmpty() ? member : rep.entrySet().iterator().next();
				String name = new BusinessObject(member.getKey()).select(context, selects(configName)).getSelectData(configName);
				// Running this again overwrites each member's entry.
				job.familyMembers.put(member.getKey(), new PLMDOJobKeyAttributes.FamilyMember(target.getKey(), target.getValue(), name));
			}
		}
	}
}
