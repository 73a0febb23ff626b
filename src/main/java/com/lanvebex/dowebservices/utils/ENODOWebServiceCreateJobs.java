/*
 * Turns a JSON request body into derived-format conversion job descriptions and passes them to
 * PLMDerivedFormatJobServices, which creates the jobs either synchronously or asynchronously.
 * There are two entry points. One reads a "DoJobs" array of fully described jobs. The other reads
 * a "referencedObjects" array and always targets XVL. For each entry, both fill optional fields
 * with defaults and skip part-supply components; for EP requests they also swap the id and type
 * for a family model identifier or a representation. Each entry then gets a PLMDOJobKeyAttributes
 * carrying either a rule or explicit source, target, category and converter fields, and the
 * collected list is created in one call. Both use the Context, logger and parseInputPayload
 * inherited from ENODOWebServiceBase.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.dojobservices.ENODOJobSelectedBO;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.lanvebex.donavservices.ENODOJobCompletionServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Request handlers for job creation; every service object they build is given the Context passed
 * to the constructor.
 */
public class ENODOWebServiceCreateJobs extends ENODOWebServiceBase {

	public ENODOWebServiceCreateJobs(Context context) {
		super(context);
	}

	/**
	 * Reads "DoJobs", builds one PLMDOJobKeyAttributes per usable entry and creates all of them in
	 * one call. Entries missing model_identifier, target or batch_parameters are dropped without
	 * being reported. In synchronous mode the returned map is whatever createDerivedFormatJobs
	 * returns. In asynchronous mode the returned map stays empty. A JsonException raised while
	 * reading entries ends the call before any job is created and returns the empty map.
	 */
	public Map<String,Object> ParseJsonAndCreateJobsRequest(HttpServletRequest aRequest, boolean isAsync, boolean isEPRequest) throws MatrixException,Exception
	{
		_log.debug(" ParseJsonAndCreateJobsRequest - entering");
		
		ENODORestServiceManager.capture3DSpaceSession(aRequest);
		
		Map<String, Object> mapResult = new HashMap<String, Object>();
		
		// A null payload returns the empty map, so the caller gets no "status" key at all.
		JsonObject jobJsonObject = parseInputPayload(aRequest);
		if (jobJsonObject == null) {
			return mapResult;
		}
		
		try {

			ENODOJobCompletionServices ENODOJobServiceObject = new ENODOJobCompletionServices(_Context);

			// A top-level value that is not an object, such as an array, skips all work and
			// returns the empty map.
			if (jobJsonObject.getValueType() == JsonValue.ValueType.OBJECT) {

				// "DoJobs" is required; getJsonArray returns null when it is absent, which is read
				// as no entry, so the synchronous status is FALSE.
				JsonArray DOJobsArray = jobJsonObject.getJsonArray("DoJobs");
				int nArraySize = (DOJobsArray == null) ? 0 : DOJobsArray.size();
				
				// Sized for every entry; skipped entries simply leave the list shorter.
				List<PLMDOJobKeyAttributes> lstJobData = new ArrayList<PLMDOJobKeyAttributes>(nArraySize);
				// One instance serves rule lookup, rule application and job creation for the whole
				// request.
				PLMDerivedFormatJobServices pdfServices = new PLMDerivedFormatJobServices(_Context);
				
				for (int i = 0; i < nArraySize; i++) {
									
					JsonObject jobKeyAttributesJson = DOJobsArray.getJsonObject(i);
					
					if (!jobKeyAttributesJson.containsKey("model_identifier") ||
						!jobKeyAttributesJson.containsKey("target") ||
						!jobKeyAttributesJson.containsKey("batch_parameters")) {
						
						continue;
					}
					
					// jakarta.json getString throws NullPointerException when "type" or "id" is
					// missing, and ClassCastException when either is not a string; neither is
					// caught by the JsonException handler below, so both propagate to the caller.
					JsonObject modelIdentifierJson = jobKeyAttributesJson.getJsonObject("model_identifier");
					
					// Mandatory. The type of the source object.
					String objectType = modelIdentifierJson.getString("type");
					
					// Mandatory. The id of the source object.
					String modelID = modelIdentifierJson.getString("id");
					
					String objectSourceFormat = ""; 	// Optional.  If not available it will be computed otherwise it will be used as it is 
					String converterName = ""; 			// Optional.
					String objectCategory = ""; 		// Optional.
					String strRuleId = "";				// Optional. rule will be used if provided in the request, otherwise it is looked up
					Integer jobPriority = 2;			// Optional. Default priority is 2
					String siteId = ""; 				// Optional. siteId 
					String objectInputStreamId = "authoring";		// Optional.
					String objectOutputStreamId = "XVL"; 		// Optional. 
					String unfiedFmt = "";				// Optional. unified format not set by default 

					if (jobKeyAttributesJson.containsKey("source") == true) {
						objectSourceFormat = jobKeyAttributesJson.getString("source");
					}

					String objectTargetFormat = jobKeyAttributesJson.getString("target");

					// getInt requires a JSON number; the value is used as given, with no clamping.
					if (jobKeyAttributesJson.containsKey("jobPriority") == true) {
						jobPriority = jobKeyAttributesJson.getInt("jobPriority");
					}

					if (jobKeyAttributesJson.containsKey("inputStreamId") == true) {
						objectInputStreamId = jobKeyAttributesJson.getString("inputStreamId");
					}

					if (jobKeyAttributesJson.containsKey("outputStreamId") == true) {
						objectOutputStreamId = jobKeyAttributesJson.getString("outputStreamId");
					}
					
					if (jobKeyAttributesJson.containsKey("siteId") == true) {
						siteId = jobKeyAttributesJson.getString("siteId");
					}

					// The title is read only to be logged; it never reaches the job.
					if (jobKeyAttributesJson.containsKey("title") == true) {
						String jobName = jobKeyAttributesJson.getString("title");
						_log.info("JobTitle is now computed automatically, input value {} is ignored", jobName);
					}

					if (jobKeyAttributesJson.containsKey("converter") == true) {
						converterName = jobKeyAttributesJson.getString("converter");
						_log.debug("ConverterName Check value {}", converterName);
					}

					if (jobKeyAttributesJson.containsKey("category") == true) {
						objectCategory = jobKeyAttributesJson.getString("category");
					}
					
					if (jobKeyAttributesJson.containsKey("ruleId") == true) {
						strRuleId = jobKeyAttributesJson.getString("ruleId");
					}
					
					if (jobKeyAttributesJson.containsKey("unifiedFormat") == true) {
						unfiedFmt = jobKeyAttributesJson.getString("unifiedFormat");
						_log.debug("Unified format = {}", unfiedFmt);
					}
					
					String refPostProcessAction = "";
					if (jobKeyAttributesJson.containsKey("afterExecuteAction") == true) {
						refPostProcessAction = jobKeyAttributesJson.getString("afterExecuteAction");
					}
					
					// Part supply components get no job. A lookup failure also skips the entry
					// and is only logged.
					try {
						// The check uses the id exactly as sent, before any representation swap
						// below.
						if (ENODOJobServiceObject.isPartSupplyComponent(modelID)) {
							_log.warn("isPartSupplyComponent : do not creae DOJob");
							continue;
						}
					} catch (Exception exc) { _log.error(" Exception: ", exc); continue; }
					
					// check part family
					boolean isPartOfFamily = false;
					// rootID keeps the requested id even when modelID is replaced below, and it is
					// what PLMDOJobKeyAttributes receives as its second argument.
					String rootID = modelID;
					
					// Only EP requests reach this block. Here getCADOrigin overwrites any
					// "category" sent in the request.
					if (isEPRequest == true) {
						
						// An XCADModelRepReference is never treated as a family member, so it goes
						// to the representation branch.
						if(objectType.equals("XCADModelRepReference") == false) {
							isPartOfFamily = ENODOJobServiceObject.IsPartOfFamily(modelID);
						}
						objectCategory = ENODOJobServiceObject.getCADOrigin(modelID);
						
						if (isPartOfFamily) {
							if (ENODOJobServiceObject.IsFamilyAlreadyProcessed(modelID)) {
								_log.debug("Job with object of same family: skip current job");
							}
							// Only the first key the iterator yields is used: that key becomes the
							// model id and its value becomes the type.
							Map<String, Object> mapRep = ENODOJobServiceObject.GetModelIdentifier(modelID);
							Iterator<String> iterRep = mapRep.keySet().iterator();
							if (iterRep.hasNext()) {
								String repID = iterRep.next();
								_log.debug("Model identifier is: {} {}", repID, mapRep.get(repID));
								modelID =  repID;
								objectType = (String) mapRep.get(repID);
							}
						} else {
							// When no representation is returned, the requested id and type are
							// kept.
							Map<String, Object> mapRep = ENODOJobServiceObject.getRepresentation(modelID);
							if (mapRep != null && !mapRep.isEmpty()) {
								Iterator<String> iterRep = mapRep.keySet().iterator();
								if (iterRep.hasNext()) {
									String repID = iterRep.next();
									modelID =  repID;
									objectType = (String) mapRep.get(repID);
								}
							}
						}
						
					}
					
					// if objectSourceFormat is empty, compute source format type
					if (objectSourceFormat.isEmpty() || objectSourceFormat.equalsIgnoreCase("NotSet")) {
						_log.debug("Compute source type because not present in request!");
						// The source format is computed from the id in the request, not from a
						// model id substituted above.
						objectSourceFormat = ENODOJobServiceObject.getSourceFormat(modelIdentifierJson.getString("id"));
					}
					
					// The loops below call size() on both arrays without a null check, so each
					// batch_parameters must carry "convinputs" and "inputs".
					JsonObject jobBatchParamsJson = jobKeyAttributesJson.getJsonObject("batch_parameters");
					JsonArray arrayConversionParameters = jobBatchParamsJson.getJsonArray("convinputs");
					JsonArray arrayFamilyParameters = jobBatchParamsJson.getJsonArray("inputs");
					
					_log.debug("Check postProcessAction => : {}",refPostProcessAction);
					
					ENODOJobSelectedBO objectJobSelectedBO = new ENODOJobSelectedBO(objectType, modelID, 50);
					PLMDOJobKeyAttributes  objectJobKeyAttrbutesBO = new PLMDOJobKeyAttributes(objectJobSelectedBO, rootID);
					objectJobKeyAttrbutesBO.setSiteId(siteId);
					objectJobKeyAttrbutesBO.setJobPriority(jobPriority);

					// Every key of every convinputs object is flattened into a single map, and
					// each value must be a JSON string. The map must be filled before the rule
					// lookup below, because it is one of the lookup arguments.
					for (int j=0; j<arrayConversionParameters.size(); j++) {
						JsonObject convParameters = arrayConversionParameters.getJsonObject(j);
						for (String keyValue : convParameters.keySet()) {
							String valueString = convParameters.getString(keyValue);
							
							objectJobKeyAttrbutesBO.addMapConversionInputs(keyValue, valueString);
							_log.debug("keyValue : {}, valueString : {}", keyValue, valueString);
						}
					}

					// no rule id in the request: look for a matching rule
					if (strRuleId == null || strRuleId.isEmpty()) {

						// The lookup matches on category, converter, type, source, target, unified
						// format and conversion inputs, with an empty string as the second
						// argument.
						strRuleId = pdfServices.getTheRightRuleId(objectCategory, "",converterName, objectType, 
																		objectSourceFormat, objectTargetFormat,
																		unfiedFmt, objectJobKeyAttrbutesBO.getMapConversionInputs());
					
						// Turning null into an empty string sends the next test to the
						// explicit-fields branch.
						if (strRuleId == null) {
							strRuleId = "";
						}
					}
					
					// Only this branch copies the request's source, target, category, converter
					// and stream ids onto the job. The input and output stream ids default to
					// "authoring" and "XVL".
					if (strRuleId == null || strRuleId.isEmpty()) { // no rule has been found
						//then set rule information on PLMDOJobKeyAttributes object
				 
						objectJobKeyAttrbutesBO.setSource(objectSourceFormat);
						objectJobKeyAttrbutesBO.setTarget(objectTargetFormat);
					 
						objectJobKeyAttrbutesBO.setCategory(objectCategory);
						objectJobKeyAttrbutesBO.setConverter(converterName);
					 
						objectJobKeyAttrbutesBO.setPostProcessAction(refPostProcessAction);
					 
						//Set Input/Output stream IDs
						objectJobKeyAttrbutesBO.setInputStreamId(objectInputStreamId);
						objectJobKeyAttrbutesBO.setOutputStreamId(objectOutputStreamId);

					} else { //set rule information as-it on PLMDOJobKeyAttributes
						// With a rule, the request's source, target, category, converter and
						// stream ids are not copied; only the rule id, post-process action and
						// priority are passed.
						pdfServices.SetRuleOnPLMDOJobKeyAttributes(objectJobKeyAttrbutesBO, strRuleId, refPostProcessAction, jobPriority);
					}
					
					_log.debug("ruleId : {}, Source : {} , Target : {}, Priority : {} ", strRuleId, objectSourceFormat, objectTargetFormat,jobPriority);
					
					// For family members the ids come from GetFamilyIds, and any "inputs" from the
					// request are ignored. Each entry's value goes as the first argument and its
					// key as the second.
					if (isPartOfFamily) {
						Map<String, String> mapPartFamily = ENODOJobServiceObject.GetFamilyIds(modelID);
						for (Map.Entry<String, String> entry : mapPartFamily.entrySet()) {
							_log.debug("Family id: {} {}", entry.getKey(), entry.getValue());
							objectJobKeyAttrbutesBO.addMapFamilyObjects(entry.getValue(), entry.getKey());
						}
					} else {
						for (int k=0; k<arrayFamilyParameters.size(); k++) {
							JsonObject famParameters = arrayFamilyParameters.getJsonObject(k);
							objectJobKeyAttrbutesBO.addMapFamilyObjects(famParameters.getString("type"), famParameters.getString("id"));
						}
					}	
					// An entry is added only after every step above succeeds; any continue earlier
					// leaves it out.
					lstJobData.add(objectJobKeyAttrbutesBO);
				}

				if (isAsync) {
					_log.info("====createDerivedFormatJobsAsync====");
					// The return value is not kept, so an asynchronous call returns the empty map.
					pdfServices.createDerivedFormatJobsAsync(this._Context, lstJobData);

				} else {
					_log.info("====createDerivedFormatJobs====");
					mapResult = pdfServices.createDerivedFormatJobs(this._Context, lstJobData);
					
					// If the service result has no "status", it is given "FALSE".
					if(!mapResult.containsKey("status"))
						mapResult.put("status", "FALSE");
				}
			}
		}
		catch (JsonException exception) {
			// The catch sits outside the loop, so one malformed entry abandons the whole request,
			// including entries already built.
			_log.error(" ERROR : JsonException - Can not read JSON Object attributes ", exception);
			return mapResult;
		}

		_log.debug(" ParseJsonAndCreateJobsRequest - exiting");

		return mapResult;
	}
	
	/**
	 * Builds XVL conversion jobs from "referencedObjects". Accepted entries need a non-empty "id"
	 * and a "type" of VPMReference or 3DShape in any case. The converter defaults to "Elysium",
	 * the priority is read from the request root and clamped to 1..7, and batch_parameters is
	 * optional. Entries missing "type" or "id" are reported as "Failure: Invalid Input" members.
	 * An entry with an empty id or another type ends the call at once: it returns the map built so
	 * far and creates no jobs.
	 */
	public Map<String,Object> parseJsonAndCreateJobsForXVLRequest(HttpServletRequest aRequest, boolean isAsync, boolean isEPRequest) throws MatrixException,Exception
	{
		_log.debug(" parseJsonAndCreateJobsForXVLRequest - entering");

		// Per-entry outcome: 0 after an entry is queued, 1 when the entry is to be listed as
		// invalid input.
		int nStatus = -1;
		Map<String, Object> mapResult = new HashMap<String, Object>();
		
		JsonObject jobJsonObject = parseInputPayload(aRequest);
		if (jobJsonObject == null) {
			return mapResult;
		}
		
		try {
			
				
			ENODOJobCompletionServices ENODOJobServiceObject = new ENODOJobCompletionServices(_Context);

			if (jobJsonObject.getValueType() == JsonValue.ValueType.OBJECT) {
				
				JsonArray DOJobsArray = jobJsonObject.getJsonArray("referencedObjects");
				
				 // A missing or empty array returns the empty map without creating anything.
				 if (DOJobsArray == null || DOJobsArray.isEmpty())
	            {
	                return mapResult;
	            }
				 
				int nArraySize = DOJobsArray.size();
				List<PLMDOJobKeyAttributes> lstJobData = new ArrayList<PLMDOJobKeyAttributes>(nArraySize);
				PLMDerivedFormatJobServices pdfServices = new PLMDerivedFormatJobServices(_Context);
				
				for (int i = 0; i < nArraySize; i++) {
									
					JsonObject jobKeyAttributesJson = DOJobsArray.getJsonObject(i);
					boolean isMandatoryFieldMissing = true;
					
					if (jobKeyAttributesJson.containsKey("type") == true &&
					    jobKeyAttributesJson.containsKey("id") == true) {
						isMandatoryFieldMissing = false;
						
						// Mandatory. The type of the source object: "VPMReference" or "3DShape"
						String objectType = jobKeyAttributesJson.getString("type");
						
						// Mandatory. The id of the source object.
						String modelID = jobKeyAttributesJson.getString("id");
							
						
						// This returns instead of continuing, so entries already collected in
						// lstJobData are dropped and no job is created. Only failure members
						// recorded so far are returned.
						if (null == modelID || modelID.isEmpty() || null == objectType|| objectType.isEmpty() || !(objectType.equalsIgnoreCase("VPMReference") || objectType.equalsIgnoreCase("3DShape"))) {
							return mapResult;
						}
						
						String objectSourceFormat = ""; // Optional.  If not available it will be computed otherwise it will be used as it is 
						String converterName = "Elysium"; // Optional. Default converter name will be used if not supplied
						String objectCategory = ""; // Optional.
						String strRuleId = "";	// Optional. rule will be used if provided in the request
						Integer jobPriority = 2; // Optional. Default priority is 2, read from the request root
						String objectTargetFormat = "XVL"; // this service always targets XVL
						String siteId = "";
						
						// The priority comes from the request root, so every entry gets the same
						// value. It is clamped: 0 becomes 1, 9 becomes 7, and 4 stays 4.
						if (jobJsonObject.containsKey("jobPriority") == true) {
							jobPriority = jobJsonObject.getInt("jobPriority");
							if(jobPriority<=1) {
								jobPriority = 1;
							} else if(jobPriority>=7) {
								jobPriority = 7;
							}
						}
						
						if (jobKeyAttributesJson.containsKey("siteId") == true) {
							siteId = jobKeyAttributesJson.getString("siteId");
						}
						
						if (jobKeyAttributesJson.containsKey("title") == true) {
							String jobName = jobKeyAttributesJson.getString("title");
							_log.info("JobTilte is now computed automatically, input value {} is ignored", jobName);
						}

						
						if (jobKeyAttributesJson.containsKey("converter") == true) {
							_log.debug("ConverterName Check value, {} " , jobKeyAttributesJson.getString("converter"));
							converterName =  jobKeyAttributesJson.getString("converter");
						}
						
						if (jobKeyAttributesJson.containsKey("category") == true) {
							objectCategory = jobKeyAttributesJson.getString("category");
						}
						
						if (jobKeyAttributesJson.containsKey("ruleId") == true) {
							strRuleId =jobKeyAttributesJson.getString("ruleId");
						}
						
						String refPostProcessAction = "";
						if (jobKeyAttributesJson.containsKey("afterExecuteAction") == true) {
							refPostProcessAction =  jobKeyAttributesJson.getString("afterExecuteAction");
						}
						
						try {
							// A part-supply component sets nStatus to 1, so it is reported below
							// as "Failure: Invalid Input". A lookup exception skips the entry
							// without changing nStatus.
							if (ENODOJobServiceObject.isPartSupplyComponent(modelID)) {
								_log.warn("isPartSupplyComponent : do not creae DOJob");
								nStatus = 1;
								continue;
							}
						} catch (Exception exc) { _log.error(" Exception: ", exc); continue; }
						
						// check part family
						boolean isPartOfFamily = false;
						// As in the other handler, the requested id is kept as root even when
						// modelID is replaced.
						String rootID = modelID;
						
						if (isEPRequest == true) {
							
							if(objectType.equals("XCADModelRepReference") == false) {
								isPartOfFamily = ENODOJobServiceObject.IsPartOfFamily(modelID);
							}
							objectCategory = ENODOJobServiceObject.getCADOrigin(modelID);
							
							if (isPartOfFamily) {
								if (ENODOJobServiceObject.IsFamilyAlreadyProcessed(modelID)) {
									_log.debug("Job with object of same family: skip current job");
								}
								Map<String, Object> mapRep = ENODOJobServiceObject.GetModelIdentifier(modelID);
								Iterator<String> iterRep = mapRep.keySet().iterator();
								if (iterRep.hasNext()) {
									String repID = iterRep.next();
									_log.debug("Model identifier is: {} {}", repID, mapRep.get(repID));
									modelID =  repID;
									objectType = (String) mapRep.get(repID);
								}
							} else {
								Map<String, Object> mapRep = ENODOJobServiceObject.getRepresentation(modelID);
								if (mapRep != null && !mapRep.isEmpty()) {
									Iterator<String> iterRep = mapRep.keySet().iterator();
									if (iterRep.hasNext()) {
										String repID = iterRep.next();
										modelID =  repID;
										objectType = (String) mapRep.get(repID);
									}
								}
							}
							
						}
						
						// if objectSourceFormat is empty, compute source format type
						if (objectSourceFormat.equalsIgnoreCase("") || objectSourceFormat.equalsIgnoreCase("NotSet")) {
							_log.debug("Compute source type because not present in request!");
							objectSourceFormat = ENODOJobServiceObject.getSourceFormat(jobKeyAttributesJson.getString("id"));
						}
						
						_log.debug("Check postProcessAction => : {}",refPostProcessAction);
						
						ENODOJobSelectedBO objectJobSelectedBO = new ENODOJobSelectedBO(objectType, modelID, 50);
						PLMDOJobKeyAttributes  objectJobKeyAttrbutesBO = new PLMDOJobKeyAttributes(objectJobSelectedBO, rootID);
						objectJobKeyAttrbutesBO.setSiteId(siteId);
						objectJobKeyAttrbutesBO.setJobPriority(jobPriority);

						// No rule lookup happens here: without a "ruleId", the explicit fields are
						// used, and no stream ids are set.
						if (strRuleId == null || strRuleId.isEmpty()) { // no rule has been given
							//then set rule information on PLMDOJobKeyAttributes object
					 
							objectJobKeyAttrbutesBO.setSource(objectSourceFormat);
							objectJobKeyAttrbutesBO.setTarget(objectTargetFormat);
						 
							objectJobKeyAttrbutesBO.setCategory(objectCategory);
							objectJobKeyAttrbutesBO.setConverter(converterName);
						 
							objectJobKeyAttrbutesBO.setPostProcessAction(refPostProcessAction);

						} else { //set rule information as-it on PLMDOJobKeyAttributes
							pdfServices.SetRuleOnPLMDOJobKeyAttributes(objectJobKeyAttrbutesBO, strRuleId, refPostProcessAction, jobPriority);
						}
						
						_log.debug("ruleId : {}, Source : {} , Target : {}, Priority : {} ", strRuleId, objectSourceFormat, objectTargetFormat, jobPriority);
						
						JsonArray arrayFamilyParameters = null;
						
						// batch_parameters may be absent; when it is present, "convinputs" must be
						// present too, since its size is read without a check.
						if (jobKeyAttributesJson.containsKey("batch_parameters") == true) {
							
							JsonObject jobBatchParamsJson = jobKeyAttributesJson.getJsonObject("batch_parameters");
							JsonArray arrayConversionParameters = jobBatchParamsJson.getJsonArray("convinputs");
							arrayFamilyParameters = jobBatchParamsJson.getJsonArray("inputs");
							
							for (int j=0; j<arrayConversionParameters.size(); j++) {
								JsonObject convParameters = arrayConversionParameters.getJsonObject(j);
								for (String keyValue : convParameters.keySet()) {
									String valueString = convParameters.getString(keyValue);
									
									objectJobKeyAttrbutesBO.addMapConversionInputs(keyValue, valueString);
									_log.debug("keyValue : {}, valueString : {}", keyValue, valueString);
								}
							}
							
						}
						
						if (isPartOfFamily) {
							Map<String, String> mapPartFamily = ENODOJobServiceObject.GetFamilyIds(modelID);
							for (Map.Entry<String, String> entry : mapPartFamily.entrySet()) {
								_log.debug("Family id: {} {}", entry.getKey(), entry.getValue());
								objectJobKeyAttrbutesBO.addMapFamilyObjects(entry.getValue(), entry.getKey());
							}
						} else {
							// The null check covers a missing batch_parameters or a missing
							// "inputs" array.
							if (arrayFamilyParameters != null) {
								for (int k=0; k<arrayFamilyParameters.size(); k++) {
									JsonObject famParameters = arrayFamilyParameters.getJsonObject(k);
									objectJobKeyAttrbutesBO.addMapFamilyObjects(famParameters.getString("type"), famParameters.getString("id"));
								}
							}
						}	
						lstJobData.add(objectJobKeyAttrbutesBO);
						nStatus = 0;
					
					}
					
					// Reached only when "type" or "id" is absent; such entries are listed, not
					// thrown.
					if (isMandatoryFieldMissing) {
						
						nStatus = 1;

					}
					
					if (nStatus == 1) {
						Map<String, Object> mapJobElement = new HashMap<String, Object>();
						// The default "" makes a missing id appear as an empty string in the
						// member entry.
						mapJobElement.put("id", jobKeyAttributesJson.getString("id", ""));
						mapJobElement.put("status", "Failure: Invalid Input");
						mapJobElement.put("jobName", "");
						// The failure list accumulates in mapResult under "member" and grows by
						// one element per reported entry.
						List<Map<String, Object>> lstJobMembers = new ArrayList<Map<String, Object>>();
						if(mapResult.containsKey("member")) {
							lstJobMembers = (List<Map<String, Object>>) mapResult.get("member");
						}
						lstJobMembers.add(mapJobElement);	
						mapResult.put("member", lstJobMembers);
					}
				}

				if (isAsync) {
					_log.info("====createDerivedFormatJobsAsync====");
					// The asynchronous result replaces mapResult, so failure members collected
					// above do not reach the caller.
					mapResult = pdfServices.createDerivedFormatJobsAsync(this._Context, lstJobData);

				} else {
					_log.info("====createDerivedFormatJobs====");
					// The "Failure: Invalid Input" members are kept after the created jobs.
					List<Map<String, Object>> lstFailedMembers = (List<Map<String, Object>>) mapResult.get("member");
					mapResult = pdfServices.createDerivedFormatJobs(this._Context, lstJobData);
					if (lstFailedMembers != null) {
						List<Map<String, Object>> lstMembers = (List<Map<String, Object>>) mapResult.get("member");
						// This requires the service result to hold a "member" list. "totalItems"
						// is then recomputed so that it counts the failures too: for example, 3
						// created plus 2 failed gives 5.
						lstMembers.addAll(lstFailedMembers);
						mapResult.put("totalItems", lstMembers.size());
					}
				}
			}
		}
		catch (JsonException exception) {
			// As in the other handler, one malformed entry abandons the request, and the map is
			// returned as it stood, possibly holding failure members.
			_log.error(" ERROR : JsonException - Can not read JSON Object attributes ", exception);
			return mapResult;
		}
		
		_log.debug(" parseJsonAndCreateJobsForXVLRequest - exiting");

		return mapResult;
	}
}
