/*
 * Turns user selections and a list of format rules into derived-format job records and submits
 * them. expandAndCreateJobsUtilsCV2 initializes the service and reads a payload holding
 * "selections" and "formatList", then chooses a path by its "context". For ENOWSES_AP,
 * createJobFromBaseObjects takes the last id of each selected path as the object to convert. Any
 * other context sends roots and filters to a cloud-view expand (ProceedExpandAllUsingIndexCV2),
 * then walks the returned nodes (retrieveNodesOnExpandResultsCV2). Both paths match each
 * qualifying node against each format rule, build job attributes in createJobFromInfo and submit
 * them through createJobList using the shared _jobSvc. FinalizeService runs on every exit from the
 * entry method.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.RepDOinCV.ENODOCVAccess2;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.dojobservices.ENODOJobSelectedBO;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.lanvebex.donavservices.ENODOJobCompletionServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ENODOWebServiceExpdCreateJobs extends ENODOWebServiceBase
{
	/* Usage attribute of PLMEntity */
	public static final String V_USAGE = "bo.PLMEntity.V_usage";
	/**
	 * Thrown by createJobFromBaseObjects when a selection's last path id is null or holds anything
	 * other than hex digits and dots; the catch there wraps it in an "Issue while retrieving
	 * object info" message.
	 */
	private static final String ERR_TARGETPHYSICALID_NULL = "{error:\"Bad request - target physicalId not valid\"}";


	/**
	 * Built once from the constructor's context; createJobList submits every batch through it and
	 * createJobFromInfo uses it to build each job's key attributes.
	 */
	PLMDerivedFormatJobServices _jobSvc = null;
	
	public ENODOWebServiceExpdCreateJobs(Context context)
	{ 
		super(context);
    	_jobSvc = new PLMDerivedFormatJobServices(context); 
	}

	/**
	 * Answers 401 when InitializeService returns a nonzero code. Answers 400 when the payload
	 * can't be parsed or lacks "selections" or "formatList", and 400 when job creation fails. Any
	 * other exception gives 500, and success gives 200 with a JSON body.
	 */
	public Response expandAndCreateJobsUtilsCV2(HttpServletRequest request) throws Exception {
		Response response = null;
		
		JsonObject jsonInput = null;
		
		_log.debug(" expandAndCreateJobsUtils - entering");
		
		// Any nonzero code is treated as an authorization failure, and the call ends before the
		// payload is read.
		int rc = InitializeService(request, false);
		if (rc != 0) {
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
			_log.warn("ERROR 401 : Failure initializing service");
			
			FinalizeService();
			
			return response;
		}
		
		jsonInput = parseInputPayload(request);
		//Nothing there to list
		if (jsonInput == null)
		{
			response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			FinalizeService();
			return response;
		}
		
		// Get the Cloud view query and execute it
		int nbJobs = 0;
		// A request without a "context" key defaults to ENOPSTE_AP, which falls into the expand
		// branch like every value other than ENOWSES_AP.
		String context = "";
		try {
			if(jsonInput.containsKey("context"))
				context = jsonInput.getString("context");
			else
				context =  "ENOPSTE_AP";
			// This return sits inside the try, so the finally block still calls FinalizeService
			// before the 400 goes out.
			if(!jsonInput.containsKey("selections") || !jsonInput.containsKey("formatList")) {
				response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
				return response;
			}	
			JsonArray selections = jsonInput.getJsonArray("selections");
			JsonArray formatList = jsonInput.getJsonArray("formatList");
			// Matched ignoring case; here the selections are used as given with no expand, and the
			// body is the object built by createJobFromBaseObjects, e.g.
			// {"jobsCreated":2,"listOfJobs":[...]}.
			if (context.equalsIgnoreCase("ENOWSES_AP")) // SW / my session case
		    {
				_log.debug(" -- expandAndCreateJobs -- Solidworks / My session case : no expand requested");
				try {
					JsonObject res = createJobFromBaseObjects(selections, formatList);
					response = Response.ok(res.toString(), MediaType.APPLICATION_JSON).build();
				} catch (Exception e) {
					_log.error("ERROR 400 : Failed creating jobs on the selection", e);
					response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
				}
		    } else { // expand
		    	_log.debug(" -- expandAndCreateJobs -- PSE, XEN, 3Dsearch case : Cloud view expand V2 requested");
				ENODOCVAccess2 cvAccess = new ENODOCVAccess2(_Context);								
				JsonObject jsonResp = ProceedExpandAllUsingIndexCV2 (cvAccess, selections);
				nbJobs =retrieveNodesOnExpandResultsCV2(cvAccess,jsonResp, formatList );
				// -1 comes back from createJobList or for a malformed expand answer.
				if (nbJobs <0) { // job creation failed, return an error
					_log.warn("ERROR 400 : Failed creating jobs on the selection");
					response = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
				}
				else {
					// The body carries only the count, e.g. {"jobsCreated": 3}; a count of zero
					// (no rule matched, or the service answered SKIPPED) still returns 200.
					String sbOut = "{\"jobsCreated\": "+nbJobs+"}";
					response = Response.ok(sbOut, MediaType.APPLICATION_JSON).build();
				}
		    }   
		} catch (Exception e) {
			// Reached by exceptions from the expand branch, such as empty selections or a wrapped
			// parsing failure, so those answer 500.
			response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
			_log.error(" Failed to create jobs", e);
		}
		finally {
			// Proceed specific close for current service
			FinalizeService();		
		}
		return response;
	}
	
	/**
	 * Builds two parallel lists, one id and one filter per selection in input order, and passes
	 * both to the cloud-view expand in a single call. An empty selections array throws before any
	 * expand is sent.
	 */
	private JsonObject ProceedExpandAllUsingIndexCV2 (ENODOCVAccess2 cvAccess, JsonArray selections)   throws Exception{
		
		JsonObject expandedStructures =null;
		int nbInputs = selections.size();
		if (nbInputs == 0) {
			throw new Exception("At least one node needs to be selected");
		}
		
		String id = null;
		
		List<String> idSelections = new ArrayList<String>(nbInputs) ;
		JsonArrayBuilder filtersArray = Json.createArrayBuilder();
		JsonObjectBuilder allFilter = null;
		
		for (int index = 0; index < nbInputs; index ++) {
			JsonObject selection = selections.getJsonObject(index);
			
			id = (selection.containsKey("root")) ? selection.getString("root") : null;
			
			// A missing or empty "root" falls back to the first element of "paths", read here as a
			// plain string; if "paths" is absent too, the call throws and the request ends with
			// 500.
			if (id == null || id.isEmpty()) {// no root: use the first path
				JsonArray pathsList = selection.getJsonArray("paths");
				id = pathsList.getString(0);
			}
			idSelections.add(id);
			// Adding exactly one filter per id keeps the index pairing between idSelections and
			// filtersArray; a selection without its own filter gets {"all":1}.
			if (selection.containsKey("filter"))
				filtersArray.add(selection.getJsonObject("filter"));
			else {
				allFilter = Json.createObjectBuilder();
				allFilter.add("all", 1);
				filtersArray.add(allFilter.build());
			}
		}
		expandedStructures = cvAccess.expandAndCreateJobwithCVExpandV2(idSelections, filtersArray.build());
		
		_log.debug("expandedStructures :{}", expandedStructures);
		return expandedStructures;
	}
	
	/**
	 * Reads each entry of "results", keeps only nodes whose flattenedtaxonomies mention
	 * VPMRepReference or Document, and handles each resourceid once. Each kept node is tested
	 * against every format rule. Jobs from all nodes go into one list, submitted by a single
	 * createJobList call at the end, so the result is that call's count or -1. An answer missing
	 * "results" or "infos" returns -1 without creating anything.
	 */
	private int retrieveNodesOnExpandResultsCV2(ENODOCVAccess2 cvAccess, JsonObject expandedStructures, JsonArray formatList) throws Exception {
		// check the result format is coherent
		if (!expandedStructures.containsKey("results") || !expandedStructures.containsKey("infos")) {
			_log.warn("CV answer is not in expected format :\n{} ",expandedStructures);
			return -1;
		}
		int nbJobs = 0;
		String physicalId = "";
		String format = "";
		String targetType = "";
		String targetLabel = "";
		String taxonomies = "";
		
		List<PLMDOJobKeyAttributes> jobList = new ArrayList<>();
		try {
			JsonArray results = expandedStructures.getJsonArray("results");
			int nbResults =results.size();
			_log.debug("start retrieveNodesOnExpandResults with {} results", nbResults);
			// Will save the physicalID and the corresponding JsonObject
			Map<String, JsonObject> mapTargetObject = new HashMap<>();
			ENODOJobCompletionServices enodoJobComServices = new ENODOJobCompletionServices(_Context);
			for (int index = 0; index<nbResults; index++) {
				// Resetting every field per result keeps a value from one node from leaking into
				// the next when a key is missing.
				format = "";
				targetType = "";
				targetLabel = "";
				taxonomies = "";
				physicalId = "";
				
				JsonObject resultsObject = results.getJsonObject(index);
				if (resultsObject.containsKey("resourceid"))
					physicalId = resultsObject.getString("resourceid");

				if (resultsObject.containsKey("ds6w:type"))
					targetType =  resultsObject.getString("ds6w:type");
				if (resultsObject.containsKey("ds6w:cadMaster"))
					format =  resultsObject.getString("ds6w:cadMaster");			
				if (resultsObject.containsKey("flattenedtaxonomies"))
					taxonomies =  resultsObject.getString("flattenedtaxonomies");			
				if (resultsObject.containsKey("ds6w:label"))
					targetLabel =  resultsObject.getString("ds6w:label");
				// Document or Representation
				if (taxonomies.contains("VPMRepReference") || taxonomies.contains("Document")){

					// This is a substring test on the flattened string, so any taxonomy name
					// containing "Document" also qualifies.
					JsonObjectBuilder repBuilder = Json.createObjectBuilder(); // builder to cumulate infos of the result

					// The map works as a seen-set keyed by resourceid: a node that appears several
					// times in the expand answer, e.g. under two parents, yields its jobs only
					// once. A result without resourceid keys on the empty string, so only the
					// first such result is handled.
					if (!mapTargetObject.containsKey(physicalId)){						
						_log.debug("Element added: {}",physicalId);
						// Documents are reported with the type "Document" whatever ds6w:type said;
						// this type is what createJobFromInfo receives.
						if(taxonomies.contains("Document"))
							targetType = "Document";
						repBuilder.add("phid", physicalId);
						repBuilder.add("type", targetType);
						repBuilder.add("cadMaster", format);
						repBuilder.add("label", targetLabel);

						mapTargetObject.put(physicalId, repBuilder.build());

						// Read once per node; getInputSourceExtension compares it with each rule's
						// comma-separated source list.
						String fmtSource = enodoJobComServices.getSourceFormat( physicalId);
						int fsize = formatList.size();
						for (int indexFmt=0; indexFmt<fsize; ++indexFmt) {
							_log.debug(" ----- Entered rule analysis for selection");
							JsonObject oneFmt= formatList.getJsonObject(indexFmt);
							_log.trace(" --- FormatList as JsonObject {}", oneFmt);
							// skip formats missing a mandatory key
							if (!oneFmt.containsKey("target") || !oneFmt.containsKey("category") || !oneFmt.containsKey("source") ) {
								continue;
							}
							String target = oneFmt.getString("target");
							String category = oneFmt.getString("category");
							String source = getInputSourceExtension(fmtSource, oneFmt);
							String ruleId = "";
							String partExtension = "";
							if (oneFmt.containsKey("ruleId")) {
								ruleId = oneFmt.getString("ruleId");
							}

							// A rule applies when its category equals the node's cadMaster
							// ignoring case, or to any document whatever its category, and only
							// when a source was resolved. Example: category "MyCad" with cadMaster
							// "MYCAD" passes; source list "A,B" against node format "C" with no
							// import fallback gives "" and the rule is skipped.
							boolean categoryCondition = (category.equalsIgnoreCase(format)||taxonomies.contains("Document"));
							if (!categoryCondition || source.isEmpty()) {
								continue;  
							}
							
							if (oneFmt.containsKey("partExtension"))
								partExtension =  oneFmt.getString("partExtension");
							// A rule with a partExtension only applies to nodes whose rep
							// interfaces include that exact name; the interfaces are fetched again
							// for each such rule.
							if (!partExtension.isEmpty()) {// non-empty condition
								Set<String> rep_interfaces = enodoJobComServices.getRepInterfaces(physicalId);// physicalId on the selection..
								if (!rep_interfaces.contains(partExtension)) { 
									_log.trace("RuleId {} : PhysicalId {} doesn't have PartExtension {}", ruleId, physicalId, partExtension);
									continue; 
								}
							}
								
							PLMDOJobKeyAttributes tempJob = null;
							
							JsonObject parameters = null ;
							// Parameters may be an object, used as is, or an array of name/value
							// pairs flattened into an object, e.g. [{"name":"a","value":"1"}]
							// becomes {"a":"1"}. Entries missing either key are dropped, and a
							// repeated name keeps its last value.
							if (oneFmt.containsKey("parameters")) {
								JsonValue value = oneFmt.get("parameters");
								if (value.getValueType().equals(JsonValue.ValueType.OBJECT)) {
									_log.trace("Parameters are JsonObject");
									parameters = (JsonObject) value;
								} else if (value.getValueType().equals(JsonValue.ValueType.ARRAY)) {
									_log.trace("Parameters are a JsonArray... converting it to JsonObject");
									JsonArray tmpParameters = (JsonArray) value;
									JsonObjectBuilder paramsBuilder = Json.createObjectBuilder();
										for (int i = 0; i < tmpParameters.size(); i++){
										JsonObject parameter = tmpParameters.getJsonObject(i);
										if (parameter.containsKey("name") && parameter.containsKey("value")) {
											paramsBuilder.add(parameter.getString("name"),parameter.getString("value"));
										}
									}
									parameters = paramsBuilder.build();
									_log.trace("Parameters built from JsonArray {}", parameters);
								}
							} else
								parameters = Json.createObjectBuilder().build();
							
							// createJobFromInfo returns null for part-supply components, so such
							// rules add nothing to the batch.
							tempJob = createJobFromInfo(physicalId, targetType, source, targetLabel, target, parameters, enodoJobComServices, category, ruleId);
							if (tempJob != null) {
								if (!partExtension.isEmpty())
									tempJob.setPartExtension(partExtension);
								jobList.add(tempJob);
							}
						}
					}			
				}
			}
		}catch (Exception e) {
			// Any failure in the walk, such as a non-string value under a read key, is rethrown
			// with its message appended, so the caller answers 500 rather than 400.
			throw new Exception("Initialization of the object failed, generation of the results impossible " +e.getMessage());
		}
		// Submission happens only after every result is read, so a failing batch makes the whole
		// call return -1.
		nbJobs += createJobList(jobList);
		return nbJobs;
	}

	/**
	 * Variant that takes several expand answers, each result holding its fields as an "attributes"
	 * array of name/value pairs. Unlike the CV2 walk, it dedupes by the "did" value and keeps the
	 * type as given for documents. Every answer must hold at least one result, otherwise it
	 * throws. All jobs from all answers are submitted in one final createJobList call.
	 */
	private int retrieveNodesOnExpandResults(List<JsonObject> listOfExpandedJsonObject, JsonArray formatList) throws Exception {
		int nbJobs = 0;
		int nbExpandResult = listOfExpandedJsonObject.size();
		String physicalId = "";
		String format = "";
		String targetType = "";
		String targetLabel = "";
		String taxonomies = "";
		String sID = "";
		_log.debug("start retrieveNodesOnExpandResults with {} results", nbExpandResult);
		// Will save the did and the corresponding JsonObject
		Map<String, JsonObject> mapTargetObject = new HashMap<>();
		List<PLMDOJobKeyAttributes> jobList = new ArrayList<>();
		ENODOJobCompletionServices enodoJobComServices = new ENODOJobCompletionServices(_Context);
		try {
			JsonArrayBuilder arrayBuildReturn = Json.createArrayBuilder(); 
			for (JsonObject expandedStructures: listOfExpandedJsonObject) {
				try {// Parsing of first Serial for each result
					JsonArray results = expandedStructures.getJsonArray("results");
					int nbResults =results.size();
					_log.debug("nb results (attributes and path) in expand response = {}", nbResults);
					if(nbResults>0) {
						for (int ii = 0; ii<nbResults; ii++) {
							format = "";
							targetType = "";
							targetLabel = "";
							taxonomies = "";
							physicalId = "";
							sID="";
							JsonObject resultsObject = results.getJsonObject(ii);
							JsonArray attributes= resultsObject.getJsonArray("attributes");
							if(attributes!=null) {
								_log.debug("nb attributes in the result expand response = {}", attributes.size());
								for (int jj = 0; jj < attributes.size(); jj++)
								{
									JsonObject att = attributes.getJsonObject(jj);
									String nameAtt = att.getString("name");

									if (nameAtt.equals("physicalid"))
										physicalId = att.getString("value");
									else if (nameAtt.equals("did"))
										sID =  att.getString("value");
									else if ( nameAtt.equals( "ds6w:type"))
										targetType =  att.getString("value");
									else if (nameAtt.equals("ds6w:label"))
										targetLabel =  att.getString("value");
									else if (nameAtt.equals("ds6w:cadMaster"))
										format =  att.getString("value");
									else if (nameAtt.equals("flattenedtaxonomies"))
										taxonomies =  taxonomies + att.getString("value")+",";
								}
								_log.debug("Element : {}, type : {}, CAD Master {}", physicalId, targetType, format);
								_log.debug("Kind Of : {}", taxonomies);

								// Document or Representation
								if (taxonomies.contains("VPMRepReference") || taxonomies.contains("Document") ) {
									JsonObjectBuilder repBuilder = Json.createObjectBuilder(); // builder to cumulate infos of the result

									// Keyed by did, so two results with different did but the same
									// physical id each produce jobs; results without a did share
									// the empty key and only the first is handled.
									if (!mapTargetObject.containsKey(sID)) {								
										_log.debug("Element added: {}",physicalId);
										repBuilder.add("phid", physicalId);
										repBuilder.add("type", targetType);
										repBuilder.add("cadMaster", format);	
										repBuilder.add("label", targetLabel);

										mapTargetObject.put(sID, repBuilder.build());

										String formatSource = enodoJobComServices.getSourceFormat(physicalId);
										int fsize = formatList.size();
										for (int indexFmt=0; indexFmt<fsize; indexFmt++) {
											_log.debug(" ----- Entered rule analysis for selection");
											JsonObject oneFmt= formatList.getJsonObject(indexFmt);
											_log.trace(" --- FormatList as JsonObject {}", oneFmt);
											if (!oneFmt.containsKey("target") || !oneFmt.containsKey("category") || !oneFmt.containsKey("source") ) {
												continue;
											}
											String target = oneFmt.getString("target");
											String category = oneFmt.getString("category");
											String source = getInputSourceExtension(formatSource, oneFmt);
											String ruleId = "";
											String partExtension = "";
											if (oneFmt.containsKey("ruleId")) {
												ruleId = oneFmt.getString("ruleId");
											}

											boolean categoryCondition = (category.equalsIgnoreCase(format)||taxonomies.contains("Document"));
											if (!categoryCondition || source.isEmpty()) {
												continue;  
											}
											
											if (oneFmt.containsKey("partExtension"))
												partExtension =  oneFmt.getString("partExtension");
											if (!partExtension.isEmpty()) {// non-empty condition
												Set<String> rep_interfaces = enodoJobComServices.getRepInterfaces(physicalId);// physicalId on the selection..
												if (!rep_interfaces.contains(partExtension)) { 
													_log.trace("RuleId {} : PhysicalId {} doesn't have PartExtension {}", ruleId, physicalId, partExtension);
													continue; 
												}
											}
												
											PLMDOJobKeyAttributes tempJob = null;
											
											JsonObject parameters = null ;
											if (oneFmt.containsKey("parameters")) {
												JsonValue value = oneFmt.get("parameters");
												if (value.getValueType().equals(JsonValue.ValueType.OBJECT)) {
													_log.trace("Parameters are JsonObject");
													parameters = (JsonObject) value;
												} else if (value.getValueType().equals(JsonValue.ValueType.ARRAY)) {
													_log.trace("Parameters are a JsonArray... converting it to JsonObject");
													JsonArray tmpParameters = (JsonArray) value;
													JsonObjectBuilder paramsBuilder = Json.createObjectBuilder();
														for (int i = 0; i < tmpParameters.size(); i++){
														JsonObject parameter = tmpParameters.getJsonObject(i);
														if (parameter.containsKey("name") && parameter.containsKey("value")) {
															paramsBuilder.add(parameter.getString("name"),parameter.getString("value"));
														}
													}
													parameters = paramsBuilder.build();
													_log.trace("Parameters built from JsonArray {}", parameters);
												}
											} else
												parameters = Json.createObjectBuilder().build();
											
											tempJob = createJobFromInfo(physicalId, targetType, source, targetLabel, target, parameters, enodoJobComServices, category, ruleId);
											if (tempJob != null) {
												if (!partExtension.isEmpty())
													tempJob.setPartExtension(partExtension);
												jobList.add(tempJob);
											}
										}
									}
								}
							}
						}// End iteration
					}else {
						throw new Exception("Empty expand result ");
					}
				}catch (Exception e) {
					// The inner exception is replaced by this fixed message, which the outer catch
					// then prefixes again.
					throw new Exception("Parsing Expand result is KO" +arrayBuildReturn.toString());
				}
			}
		}catch (Exception e) {
			throw new Exception("Initialization of the object failed, generation of the results impossible " +e.getMessage());
		}
		//Job creation on CW URL
		nbJobs += createJobList(jobList);
		return nbJobs;
	}

	/**
	 * Each selection holds "paths", each path an array of ids. The last id of each path is
	 * resolved to a representation, whose CAD origin and name are read, and the format rules are
	 * matched against it. Jobs are submitted once per selection. The returned "listOfJobs"
	 * records, per selected id, the targets that produced a job.
	 */
	private JsonObject createJobFromBaseObjects(JsonArray selections,  JsonArray formatList) throws Exception {
		/*Retrieving the physicalId of the representation(s) where some formats needs to be created*/
		
		int nbReq = selections.size();
		_log.debug("createJobFromBaseObjects with {} requests", nbReq);
		int nbJobs = 0;
		JsonArrayBuilder results = Json.createArrayBuilder();
		
		// The capacity is only a sizing hint; the list grows as needed and is emptied after each
		// selection.
		List<PLMDOJobKeyAttributes> jobList = new ArrayList<>(nbReq*2);
		ENODOJobCompletionServices enodoJobComServices = new ENODOJobCompletionServices(_Context);
		
		for (int i = 0; i<nbReq; i++ ) {
			JsonArray paths = selections.getJsonObject(i).getJsonArray("paths");
			int nbPath = paths.size();
			for (int j = 0; j<nbPath; j++ ) {
				
				JsonArray path= paths.getJsonArray(j);// retrieve the jsonarray related to the path
				int nbId = path.size();
				// Only the last id of a path is used, e.g. ["root","sub","rep"] gives "rep"; an
				// empty path makes the index -1 and getString throws outside the try below.
				String physicalId = path.getString(nbId-1);// we only need the last element = physicalid
				_log.debug("physicalId of selection : {}", physicalId);
				String type = null, label = null;
				String repExtension = null;
				
				String physical_id = null;
				String type_repr = null;
				
				try {
					// Ids must consist only of hex digits and dots in any case; a failure is
					// caught below and rethrown, ending the whole call, while jobs already
					// submitted for earlier selections stay created.
					if (physicalId==null || !Pattern.compile("[0-9a-f.]+", Pattern.CASE_INSENSITIVE).matcher(physicalId).matches()) {
						throw new Exception(ERR_TARGETPHYSICALID_NULL);
					}
					
					// Create a map that contains both physical_id and type_repr => {physical_id : type_repr}
					Map<String, String> mapRepr = enodoJobComServices.getRepresentation(physicalId);

					// { physicalId : type_repr}
					if (Objects.nonNull(mapRepr)) {
						// Only the first key of the returned map is used; if the map holds several
						// entries, which one comes first depends on the map's iteration order.
						physical_id = mapRepr.keySet().stream().findFirst().orElse(null);
						type_repr = mapRepr.get(physical_id);
					}
					// An id that resolves to no representation is skipped silently: no job, no
					// error and no entry in listOfJobs.
					if (physical_id==null || type_repr == null)
				        continue;
				    // physical_id shouldn't be NULL !!! 
					StringList selectPhysicalId = new StringList(1);
					selectPhysicalId.add(physical_id);
					StringList flags = new StringList(16);
					final String attributeCadMaster =  "attribute[XCADRepExtension.V_CADFileOrigin]";
					final String attributeLabel = "attribute[PLMEntity.V_Name]";
					flags.add(attributeCadMaster);
					flags.add(attributeLabel);
					// The select list holds the single resolved id, so element 0 carries that
					// object's CAD-origin and name values.
					BusinessObjectWithSelect businessObjectWithSelect = BusinessObject.getSelectBusinessObjectData(_Context, selectPhysicalId, flags, false).getElement(0);
							
					// get attributes from businessObjectWithSelect
					repExtension = businessObjectWithSelect.getSelectData(attributeCadMaster);
					// An empty CAD origin is treated as "3DEXPERIENCE", so rules with that
					// category match objects without a CAD origin.
					if(repExtension == null || repExtension.isEmpty())
						repExtension = "3DEXPERIENCE";
					label = businessObjectWithSelect.getSelectData(attributeLabel);
					_log.debug("--- Master : {}, Label : {}, objType : {}, objPId : {}", repExtension, label, type_repr, physical_id);
					type = type_repr;

					// MapConversion
					int currIndexJob = 0;
					int fsize = formatList.size();
					JsonArrayBuilder tempFormat = Json.createArrayBuilder();
					// get sourceformat to compare with input source
					String fmtSource = enodoJobComServices.getSourceFormat(physical_id);
					for (int indexFmt= 0; indexFmt<fsize; indexFmt++) {
						JsonObject oneFmt= formatList.getJsonObject(indexFmt);
						
						if (oneFmt.containsKey("target") && oneFmt.containsKey("category") && oneFmt.containsKey("source")){
							String target = oneFmt.getString("target");
							String category = oneFmt.getString("category");
							String source = getInputSourceExtension(fmtSource, oneFmt);
							String ruleId = "";
							if (oneFmt.containsKey("ruleId")) {
								ruleId = oneFmt.getString("ruleId");
							}
							// Here category must equal repExtension ignoring case; unlike the
							// expand walk there is no Document shortcut and no partExtension
							// filter.
							if (category.equalsIgnoreCase(repExtension) && !source.isEmpty()) {
								JsonObject parameters = null ;
								PLMDOJobKeyAttributes tmpJob = null;
								
								// Each job is labelled with the object name and target, e.g. name
								// "Bracket" and target "STEP" give "Bracket_STEP".
								String jobLabel = label.concat("_"+ target);

								//need to check the type of the parameters field , if it is a JsonObject or a JsonArray
								if (oneFmt.containsKey("parameters")) {
									JsonValue value = oneFmt.get("parameters");
									if (value.getValueType().equals(JsonValue.ValueType.OBJECT)) {
										_log.trace("Parameters are JsonObject");
										parameters = (JsonObject) value;
									} else if (value.getValueType().equals(JsonValue.ValueType.ARRAY)) {
										_log.trace("Parameters are a JsonArray... converting it to JsonObject");
										JsonArray tmpParameters = (JsonArray) value;
										JsonObjectBuilder paramsBuilder = Json.createObjectBuilder();
											for (int i1 = 0; i1 < tmpParameters.size(); i1++){
											JsonObject parameter = tmpParameters.getJsonObject(i1);
											if (parameter.containsKey("name") && parameter.containsKey("value")) {
												paramsBuilder.add(parameter.getString("name"),parameter.getString("value"));
											}
										}
										parameters = paramsBuilder.build();
										_log.trace("Parameters built from JsonArray : {}", parameters);
									}
								} else
									parameters = Json.createObjectBuilder().build();
	
								// The job is built on the resolved representation id, while the
								// entry added below reports the id the user selected.
								tmpJob = createJobFromInfo( physical_id, type,source,  jobLabel, target, parameters, enodoJobComServices, category, ruleId);
								if (tmpJob != null) {
									jobList.add(tmpJob);
									tempFormat.add(Json.createObjectBuilder()
											.add("target", target)
											.build()
											);
									currIndexJob++;
								}
							} // end source condition
						} // end all keys condition
					}	 
					if (currIndexJob > 0) // in case, there was no job for this specific input
						results.add(Json.createObjectBuilder()
								.add("physicalID", physicalId)
								.add("formats", tempFormat)
									.build()
								);

				} catch (Exception e) {
					throw new Exception("Issue while retrieving object info using MQL : " + e.getMessage());
				}
			}
			// This runs once per selection; a failure fails the request (answered 400).
			int nbCreated = createJobList(jobList);
			if (nbCreated < 0)
				throw new Exception("Failed creating jobs on the selection");
			nbJobs += nbCreated;
			// Clearing after each batch keeps jobs from one selection from being submitted again
			// with the next.
			jobList.clear();
		}
		
		JsonObjectBuilder res = Json.createObjectBuilder();
		res.add("jobsCreated", nbJobs);
		res.add("listOfJobs",results.build());
		return res.build();
	}
	
	/**
	 * An empty list returns 0 without calling the service. Otherwise the answer's "status" decides
	 * the result. "TRUE" in any case returns the parsed "countOfJobs", and "SKIPPED" returns 0.
	 * Any other status, or any exception such as a missing status or a non-numeric count, returns
	 * -1.
	 */
	private int createJobList(List<PLMDOJobKeyAttributes> jobList) {
		int nbJobCreated = 0;
		if (!jobList.isEmpty()) {
			try {//response
				Map<String, Object> resp = _jobSvc.createDerivedFormatJobs(_Context,jobList);
				Object status = resp.get("status");
				String statusText = status.toString();
				_log.debug(" statusAlljobs :{}", status);
				StringBuilder tempSb = new StringBuilder();
				if(statusText.equalsIgnoreCase("TRUE")) {
					// The text built here is only written to the debug log; it is not returned.
					tempSb.append('{')
					.append("\"status\":\"")
					.append(statusText)
					.append("\",");
					Object countOfJobs = resp.get("countOfJobs");
					nbJobCreated = Integer.parseInt(countOfJobs.toString());
					_log.debug(" statusAlljobs :{}", status);
					_log.debug(" countOfJobs :{}", countOfJobs);
					_log.debug(" sbOutPutJson :{}", tempSb);
				} else if(statusText.equalsIgnoreCase("SKIPPED")) {
					nbJobCreated = 0;
				} else
					nbJobCreated = -1; // error 
			} catch (Exception e ) {
				_log.error("Issue during job creation execution", e);
				nbJobCreated = -1;
			}
		}
		return nbJobCreated;
	}
	/**
	 * Splits the rule's "source" on commas without trimming and returns the first entry equal to
	 * the object's current format ignoring case, spelled as in the rule. Example: "stp,STEP" with
	 * current "step" returns "STEP". Otherwise, for a rule naming an import stream with a
	 * fileExtension equal to the current format, that fileExtension is returned. Anything else
	 * returns "", which callers treat as no match.
	 */
	private String getInputSourceExtension(String currentSourceFormat, JsonObject formatObject) {
		String inputSource = "";
		//convert source list from string (comma separated extensions) to ArrayList
		List<String> sourceList = new ArrayList<>(Arrays.asList(formatObject.getString("source").split(",")));
		//search if current source extension is contained in sources list from jobrequest
		Optional<String> foundInputSource = sourceList.stream().filter(currentSourceFormat::equalsIgnoreCase).findFirst();
		// Otherwise, in import use cases, rely on the fileExtension and outputStreamId to build jobs
		if (foundInputSource.isPresent()) {
			inputSource = foundInputSource.get();
		} else if(formatObject.containsKey("fileExtension")&& formatObject.containsKey("outputStreamId")) {
			String fileExtension = formatObject.getString("fileExtension");
			String streamForRule = formatObject.getString("outputStreamId");
			if(ENODOCommon.isImportUseCase(streamForRule)&& currentSourceFormat.equalsIgnoreCase(fileExtension))
				inputSource = fileExtension;
		}
		return inputSource;
	}
	/**
	 * Returns null for part-supply components; if that check throws, the error is only logged and
	 * the job is still built. Types other than XCADModelRepReference are checked for family
	 * membership. A family member is redirected to its model object and carries its family ids
	 * into the job. The source, target, category, rule id and parameters are copied onto the key
	 * attributes.
	 */
	private PLMDOJobKeyAttributes createJobFromInfo(String physicalid,String type, String source, String label, String target, JsonObject parameters, ENODOJobCompletionServices enodoJobComServices, String category, String ruleId) throws Exception {
		
		_log.debug(" createJobFromInfo - entering");
 
		boolean boolFamily = false;
		//Exclusion Part Supply: selected object is from a Part Supply
	    try {
			if (enodoJobComServices.isPartSupplyComponent(physicalid))
				return null;
		} catch (Exception e) {
			_log.error(" Exception: ", e);
		}
	    if(!"XCADModelRepReference".equals(type))
			boolFamily = enodoJobComServices.IsPartOfFamily(physicalid);
		if (boolFamily) {
			if(enodoJobComServices.IsFamilyAlreadyProcessed(physicalid)) {
				_log.debug("Job with object of same family: skip current job");
			}
			// Only the first map entry is used: its key replaces the physical id and its value the
			// type, so the job targets the model rather than the selected member; an empty map
			// leaves both unchanged.
			Map<String, String> modelIdMap = enodoJobComServices.GetModelIdentifier(physicalid);
			for (Iterator<String> iterator = modelIdMap.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				_log.debug("Model identifier is: " + key + " " + modelIdMap.get(key));
				physicalid = key; // It will be replaced by the Model Identifier
				type = modelIdMap.get(key);
				break;
			}
		}
		// Create the job bo
		ENODOJobSelectedBO renderBO = new ENODOJobSelectedBO(type,physicalid, 50);

		// Create the PLMDOJobKeyAttributes
		PLMDOJobKeyAttributes jobAttributes = _jobSvc.createPLMDOJobKeyAttributes(renderBO, ruleId, "");

 		// Checked after the family swap, so a recomputed source belongs to the model object when
 		// one was substituted.
 		if(source.isEmpty() || source.equalsIgnoreCase("NotSet")) {
 			source = enodoJobComServices.getSourceFormat(physicalid);
 			_log.debug("Compute source type because not present in request!   ==> {}", source);
 		}
 		
		// Add the rule
 		JsonArray familyObjects = Json.createArrayBuilder().build();
 		jobAttributes.setSource(source);
		jobAttributes.setTarget(target);
		jobAttributes.setCategory(category);
		jobAttributes.setRuleId(ruleId);

		// Every parameter value is read as a string; a number or nested value makes getString
		// throw, which reaches the caller's catch.
		for (String key : parameters.keySet()) {
			jobAttributes.addMapConversionInputs(key,parameters.getString(key));
		} 
		if(boolFamily) {
			Map<String, String> modelIdMap = enodoJobComServices.GetFamilyIds(physicalid);
			for (Iterator<String> iterator = modelIdMap.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				_log.debug("Family id: " + key + " " + modelIdMap.get(key));
				// Family entries are added as type then id, so the map's value goes first and its
				// key second.
				jobAttributes.addMapFamilyObjects(modelIdMap.get(key), key);
			}
		} else {
			for(int ii = 0; ii < familyObjects.size(); ++ii) {
				JsonObject familyObject = familyObjects.getJsonObject(ii);
				jobAttributes.addMapFamilyObjects(familyObject.getString("type"), familyObject.getString("id"));
			}	
		}
		
		return jobAttributes;
	}
}
