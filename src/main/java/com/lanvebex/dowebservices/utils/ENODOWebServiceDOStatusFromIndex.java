package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.RepDOinCV.DerivedOuptutManagement;
import com.lanvebex.derivedoutput.RepDOinCV.ENODOCVAccess2;
import com.lanvebex.derivedoutput.RepDOinCV.ENODOCVAccess2.SELECTIONTYPE;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.dojobservices.DOJobInfo;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.lanvebex.platform.model.CommonWebException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * 
 * This class is in charge of managing the latest web services of Manage Derived Output.
 *
 */
public class ENODOWebServiceDOStatusFromIndex extends ENODOWebServiceBase {

	/**
	 * Status values returned by the web services
	 */
	public enum DOSTATUSCV2 {
		/**
		 * Each label equals its constant name, so toString writes the constant name into the JSON.
		 * INTERMEDIATE is only written for a PART selection that lies outside the assembly.
		 */
		SYNC("SYNC"), NOTSYNC("NOTSYNC"), JOBSUBMITTED("JOBSUBMITTED"), JOBRUNNING("JOBRUNNING"), JOBFAILED(
				"JOBFAILED"), NA("NA"), INTERMEDIATE("INTERMEDIATE");// INTERMEDIATE is not a real status, just a
																		// message for WS 4

		public final String label;

		/**
		 * Constructor
		 * 
		 * @param label
		 */
		DOSTATUSCV2(String label) {
			this.label = label;
		}

		/**
		 * Returns the label
		 * 
		 * @return
		 * 
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * JSON keys of the intermediate status answer. rep_count is the number of reps in the
	 * expansion, and sync_do_count is how many of them have at least one synchronized stream.
	 */
	private static String SYNC_NUMBER = "sync_do_count";
	private static String LEAVES_NUMBER = "rep_count";

	private ENODOCVAccess2 _doCVAccess2;

	private DerivedOuptutManagement derivedOuptutManagement;

	/**
	 * Constructor
	 * 
	 * @param context context
	 */
	public ENODOWebServiceDOStatusFromIndex(final Context context) {
		super(context);
		_doCVAccess2 = new ENODOCVAccess2(context);

		derivedOuptutManagement = new DerivedOuptutManagement(context);

	}

	/**
	 * Webservice expand
	 * 
	 * @param httpServletRequest
	 * @return
	 * @throws Exception
	 */
	public Response getNodeSynchroStatisticsCV2(HttpServletRequest httpServletRequest) throws Exception {
		_log.debug("getNodeSynchroStatistics - entering"); //$NON-NLS-1$
		Response result = null;
		boolean needTicket = false;

		// Any non-zero result from InitializeService gives a 401 answer.
		if (InitializeService(httpServletRequest, needTicket) == 0) {

			JsonReader jsonReader = null;
			JsonObject jsonInputObject = null;

			// get entity and convert it to JSON
			try {
				// get JSON object from input stream
				jsonReader = Json.createReader(httpServletRequest.getInputStream());

			} catch (IOException e) {
				FinalizeService();
				_log.error(" Can not read JSON Input Stream ", e); //$NON-NLS-1$
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			}

			if (jsonReader == null)
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();

			// A parse failure is only logged here. jsonInputObject stays null, and the check below
			// turns that into a 400.
			try {
				jsonInputObject = jsonReader.readObject();
			} catch (JsonException jsonException) {
				_log.error(" JsonException : Can not read JSON Input Stream ", jsonException); //$NON-NLS-1$
			} catch (IllegalStateException illegalStateException) {
				_log.error(" IllegalStateException : Can not read JSON Input Stream ", illegalStateException); //$NON-NLS-1$
			}

			if (jsonInputObject == null) {
				FinalizeService();
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			}

			try {
				
				if (!jsonInputObject.containsKey("selection")
						|| !jsonInputObject.containsKey("format")) {
					_log.error("invalid input: must have both 'selection' and 'format'");
					FinalizeService();
					return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
				}
				String intermediateFormat = jsonInputObject.getString("format");

				// The returned map is only logged. The rep list read next comes from the same
				// _doCVAccess2 instance after subAssemblyScope has run on it.
				Map<String, String> refRepMap = getDOStatisticsCV2(
						jsonInputObject.getJsonObject("selection"));
				
				_log.debug("refRepMap : {}", refRepMap);

				List<String> reps = _doCVAccess2.getResultByType(SELECTIONTYPE.REP);
								
				result = Response.ok(writeDOIntermediateStatusResponseCV2(reps,intermediateFormat).toString(),
						MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();

			} catch (Exception e) {
				result = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
				_log.error("Expand failed retrieving the nodes", e); //$NON-NLS-1$
			}

		} else {
			result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
			_log.warn("ERROR 401 : Failure initializing service"); //$NON-NLS-1$
		}

		FinalizeService();
		return result;
	}

	/**
	 * Webservice getDOStatusForRep
	 * 
	 * @param httpServletRequest
	 * @return
	 * @throws Exception
	 */
	public Response getDOStatusForRepCV2(HttpServletRequest httpServletRequest) throws Exception {
		Response result = null;
		JsonReader jsonReader = null;
		JsonObject jsonInputObject = null;
		_log.debug("getDOStatusForRep - entering"); //$NON-NLS-1$
		boolean needTicket = false;

		if (InitializeService(httpServletRequest, needTicket) != 0) {
			result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
			_log.warn("ERROR 401 : Failure initializing service"); //$NON-NLS-1$
		} else {

			// get entity and convert it to JSON
			try {
				// get JSON object from input stream
				jsonReader = Json.createReader(httpServletRequest.getInputStream());

			} catch (IOException e) {
				FinalizeService();
				_log.error(" Can not read JSON Input Stream ", e); //$NON-NLS-1$
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();

			}
			if (jsonReader == null)
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			// Get Json input object

			try {
				jsonInputObject = jsonReader.readObject();
			} catch (JsonException exception) {
				_log.error(" JsonException : Can not read JSON Input Stream ", exception); //$NON-NLS-1$
			} catch (IllegalStateException exception) {
				_log.error(" IllegalStateException : Can not read JSON Input Stream ", exception); //$NON-NLS-1$
			}

			if (jsonInputObject == null) {
				FinalizeService();
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			}
			// we've got inputs, let's inventory them

			if (!jsonInputObject.containsKey("ids")
					|| !jsonInputObject.containsKey("format")) {
				FinalizeService();
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
			}

			try {
				String expectedOutputFormat = jsonInputObject.getString("format");

				JsonArray jsonInputArray = jsonInputObject.getJsonArray("ids");
				boolean withJobs = false;
				// withjobs is optional and defaults to false. A non-boolean value throws, and the
				// catch below turns that into a 500.
				if (jsonInputObject.containsKey("withjobs")) {
					withJobs = jsonInputObject.getBoolean("withjobs");
				}
				int nbInputs = jsonInputArray.size();

				// Every entry in ids must be a string, or getString throws and the answer is a
				// 500. The response keeps this request order.
				List<String> listInputIds = new ArrayList<>(nbInputs);
				for (int i = 0; i < nbInputs; i++) {
					String id = jsonInputArray.getString(i);
					listInputIds.add(id);
				}

				Map<String, String> repRefMap = _doCVAccess2.retrieveAllDOsfromIndex(listInputIds);

				result = Response.ok(writeDOStatusResponseCV2(listInputIds, repRefMap, expectedOutputFormat, withJobs)
						.toString(), MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache())
						.build();

			} catch (Exception e) {
				FinalizeService();
				return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
			}

		}
		FinalizeService();
		return result;
	}

	/**
	 * Function used to write the JSON for CV2
	 * 
	 * @param requestIds
	 * @param repRefMap       == a map, key is reqid, value is the repid which
	 *                        matches it
	 * @param expectedOutputFormat
	 * @param withJobs        == add the information on the last job to the answer
	 * @return
	 * @exception CommonWebException
	 */
	protected JsonObject writeDOStatusResponseCV2(List<String> requestIds, Map<String, String> repRefMap,
			String expectedOutputFormat, boolean withJobs) throws CommonWebException {
		// Builds one entry per requested id, in request order, and each entry holds exactly one
		// stream object. usage must be non-null for every id that is a key of repRefMap, because
		// it is dereferenced below.
		Map<String, String> refIdVUsageMap = _doCVAccess2.get_refIDVusageMap();

		JsonObjectBuilder jsonResponseBuilder = Json.createObjectBuilder();

		// key is inputId, value is repid which is computed at expand and "refFormatted"
		JsonArrayBuilder jsonArrayIds = Json.createArrayBuilder();
		_log.debug("repRefMap from to : {}", repRefMap);
		for (int i = 0; i < requestIds.size(); i++) {
			String inputId = requestIds.get(i);
			JsonObjectBuilder jsonId = Json.createObjectBuilder();

			jsonId.add("id", inputId);

			String usage = refIdVUsageMap.get(inputId);

			boolean insideAssy = false; // means that we didn't got the info from repRefMap

			String repOid = inputId; // if no repid, inputId will be used to have an answer with repid=id
			// repid is the mapped rep only when the id is a key with a non-empty usage. An id that
			// only appears as a value of repRefMap is still treated as inside the assembly, but it
			// keeps its own id as repid.
			if (repRefMap.containsKey(inputId) && !usage.isEmpty()) {
				repOid = repRefMap.get(inputId);
				insideAssy = true;
			} else if (repRefMap.containsValue(inputId)) {
				insideAssy = true; // it is contained, but by another insert.... is not returned via repRefMap
			}
			jsonId.add("repid", repOid);

			SELECTIONTYPE type = _doCVAccess2.getSelectionType(inputId);
			// handling streams

			JsonObjectBuilder jsonStream = Json.createObjectBuilder();

			// This branch answers without querying derived outputs. It covers ids outside the
			// assembly that are not a 3D rep, a drawing or an unknown rep. PART gets INTERMEDIATE,
			// OTHER gets NA, and any other type gets no status field.
			if (!insideAssy && type != SELECTIONTYPE.REP3D && type != SELECTIONTYPE.DRAWING
					&& type != SELECTIONTYPE.UNKNOWNREP) {
				// juste emulate output anwser : no computation
				// out of assy : the requested id is not in current assembly
				// and
				// audited as false
				jsonStream.add("format", expectedOutputFormat);
				jsonStream.add("isSync", false);
				if (type == SELECTIONTYPE.PART) {
					// out of assy : the requested id is not in current
					// assembly and
					// audited as false AND Part ==> WS4
					jsonStream.add("status", DOSTATUSCV2.INTERMEDIATE.toString());
				} else if (type == SELECTIONTYPE.OTHER) {
					jsonStream.add("status", DOSTATUSCV2.NA.toString());
				}
			} else {
				// id is in assy
				// look for documents corresponding to all ids in requestId
				boolean isSync = false;
				List<String> ids = new ArrayList<>();
				List<String> formatList = new ArrayList<>();
				ids.add(repOid);
				formatList.add(expectedOutputFormat);

				// The query uses one rep and one format, so the loop below writes at most one
				// stream description.
				Map<String, List<IENODOStream>> ens = derivedOuptutManagement.getDerivedOutputBulk(ids, formatList,
						false);

				for (Map.Entry<String, List<IENODOStream>> stp : ens.entrySet()) {

					List<IENODOStream> iensl = stp.getValue();

					if (stp.getValue().isEmpty()) {
						jsonStream.add("format", expectedOutputFormat);
						jsonStream.add("isSync", false);

					}

					Iterator<IENODOStream> it = iensl.iterator();
					// Only the first stream of the list is reported. A null first entry is
					// reported as not synchronized.
					if (it.hasNext()) {
						IENODOStream ien = it.next();

						_log.debug("retrieved DO, {}", ien); // $NON-NLS-1$
						if (ien != null) {
							jsonStream.add("filename", ien.getName());

							jsonStream.add("format", expectedOutputFormat);
							isSync = ien.getSynchroStatus();
							jsonStream.add("isSync", isSync);
							jsonStream.add("filesize", ien.getFilesize());

						} else {
							jsonStream.add("format", expectedOutputFormat);
							jsonStream.add("isSync", false);

						}
					}

					if (isSync) {
						jsonStream.add("status", DOSTATUSCV2.SYNC.toString());
					} else {
						if (withJobs) {
							_log.debug("Jobs required inside the answer");
							// The list can hold zero or more jobs, and it is empty when retrieval
							// fails.
							List<DOJobInfo> jobsInfo = getJobsInformations(repOid, expectedOutputFormat);// 0 or more job

							if (jobsInfo.isEmpty()) {
								jsonStream.add("status", DOSTATUSCV2.NOTSYNC.toString());
							} else {// re-computation
								// the last job of the list is the one reported
								DOJobInfo lastJobRan = jobsInfo.get(jobsInfo.size() - 1);

								String jobStatus = lastJobRan.getStatus();
								boolean informAboutTheJob = false;// used to add the jobs element in the answer
								String finalStatus = "";
								// Created and Submitted map to JOBSUBMITTED, Running to JOBRUNNING
								// and Failed to JOBFAILED, and each of these also reports the job.
								// Completed and Succeeded report NOTSYNC with no job. Any other
								// status gives an empty status string plus the job.
								switch (jobStatus) {
								case "Created":
									finalStatus = DOSTATUSCV2.JOBSUBMITTED.toString();
									informAboutTheJob = true;
									break;
								case "Submitted":
									finalStatus = DOSTATUSCV2.JOBSUBMITTED.toString();
									informAboutTheJob = true;
									break;
								case "Running":
									finalStatus = DOSTATUSCV2.JOBRUNNING.toString();
									informAboutTheJob = true;
									break;
								case "Completed":
									finalStatus = DOSTATUSCV2.NOTSYNC.toString();
									informAboutTheJob = false;
									break;
								case "Succeeded":
									finalStatus = DOSTATUSCV2.NOTSYNC.toString();
									informAboutTheJob = false;
									break;
								case "Failed":
									finalStatus = DOSTATUSCV2.JOBFAILED.toString();
									informAboutTheJob = true;
									break;
								default:
									// unknown job status: empty status, job reported
									informAboutTheJob = true;
									break;
								}
								jsonStream.add("status", finalStatus);
								if (informAboutTheJob) {
									JsonObjectBuilder jsonJobInfo = Json.createObjectBuilder();
									jsonJobInfo.add("name", lastJobRan.getJobName());
									jsonJobInfo.add("status", jobStatus);
									jsonJobInfo.add("physicalId",
											lastJobRan.getPhysicalId());
									jsonStream.add("jobs",
											Json.createArrayBuilder().add(jsonJobInfo.build()).build());
								}
							}

						} else {
							_log.debug("Jobs are not required inside the answer");
							jsonStream.add("status", DOSTATUSCV2.NOTSYNC.toString());
						}
					}

				}

			}
			// streams always has exactly one element. It is an empty object when the bulk result
			// held no entry.
			JsonArray jStreamsArray = Json.createArrayBuilder().add(jsonStream).build();
			jsonId.add("streams", jStreamsArray);
			jsonArrayIds.add(jsonId.build());
		}
		jsonResponseBuilder.add("ids", jsonArrayIds.build());

		return jsonResponseBuilder.build();
	}

	/**
	 * Function used to write the status response for the 4th web service Call the
	 * Matrix method to get the synchro status and produce the JSON result
	 * 
	 * @param repIds -- a list of rep ids
	 * @param expectedOutputFormat
	 * @return
	 */
	private JsonObject writeDOIntermediateStatusResponseCV2(List<String> repIds, String expectedOutputFormat) {
		// Example: 5 reps, of which 3 have at least one synchronized stream, gives
		// {"rep_count":5,"sync_do_count":3}. The break counts a rep once even if several of its
		// streams are synchronized. If the bulk call throws, sync_do_count is 0 and rep_count is
		// still the full size.
		int leafnumber = repIds.size();

		int nbSync = 0;

		List<String> formateList = Arrays.asList(expectedOutputFormat);

		try {

			Map<String, List<IENODOStream>> ens = derivedOuptutManagement.getDerivedOutputBulk(repIds, formateList,
					false);
			for (Map.Entry<String, List<IENODOStream>> st : ens.entrySet()) {
				for (IENODOStream s : st.getValue()) {

					_log.debug(" repId={}; retrieved DO, {}", st.getKey(), s); // $NON-NLS-1$
					if (s.getSynchroStatus()) {
						nbSync++;
						break;
					}
				}
			}

		} catch (CommonWebException cwe) {
			_log.error("can't get the DO, so consider unsynnc'ed");

		}

		JsonObjectBuilder oids = Json.createObjectBuilder();

		oids.add(LEAVES_NUMBER, leafnumber);
		oids.add(SYNC_NUMBER, nbSync);
		return oids.build();

	}

	/**
	 * 
	 * @param requestPayload
	 * 
	 * @return info for intermediate document format status
	 * @throws Exception
	 */
	private Map<String, String> getDOStatisticsCV2(JsonObject requestPayload) throws Exception {
		// root is preferred. When root is absent or empty, the first element of path is used, so
		// only a single id is ever expanded. A missing filter is replaced by {"all":1}.
		if (requestPayload.isEmpty()) {
			throw new Exception("Request should not be empty ");
		}

		JsonArrayBuilder formatListeBuilder = Json.createArrayBuilder();

		String ids = requestPayload.containsKey("root")
				? requestPayload.getString("root")
				: null;

		if (ids == null || ids.isEmpty()) {
			JsonArray path = requestPayload.getJsonArray("path");
			ids = path.getString(0);
		}
		List<String> listInputPaths = Arrays.asList(ids);

		if (requestPayload.containsKey("filter")) {
			formatListeBuilder.add(requestPayload.getJsonObject("filter"));

		} else {
			// a filter is mandatory in the query => add fake one with "all=1" in it

			_log.warn("unexpected : no filter, use a default 'all' one");
			JsonObjectBuilder JOFilterAllBuilder = Json.createObjectBuilder();
			JOFilterAllBuilder.add("all", 1);
			formatListeBuilder.add(JOFilterAllBuilder.build());

		}

		JsonArray formatListe = formatListeBuilder.build();

		Map<String, String> expandPayload = _doCVAccess2.subAssemblyScope(listInputPaths, formatListe, false);

		_log.debug("expandPayload :{}", expandPayload);
		return expandPayload;

	}

	/**
	 * Get Jobs Related to Rep matching the chosen format.
	 * 
	 * @param sId
	 * @param format
	 * @return a List of DOJobInfo describing the job status and so on.
	 */
	protected List<DOJobInfo> getJobsInformations(final String sId, final String format) {
		List<String> lRepIdSingle = Arrays.asList(sId);
		try {
			PLMDerivedFormatJobServices oPLMDerivedFormatJobServices = new PLMDerivedFormatJobServices(_Context);

			Map<String, List<DOJobInfo>> oRetJobInfoMap = oPLMDerivedFormatJobServices.getDOJobStatus(_Context,
					lRepIdSingle);
			// Retrieval goes through the format filter, and any exception gives an empty list
			// instead. The filter keeps a job when its target type or its alias matches the
			// format, ignoring case. When the format is null or empty, the map is returned
			// unfiltered.
			return filterJobsOnFormat(oRetJobInfoMap, format).get(sId);
		} catch (Exception e) {
			_log.warn("Error retrieving jobs informations for Rep {} and format {}", sId, format, e); //$NON-NLS-1$
		}

		return new ArrayList<>();
	}

	private Map<String, List<DOJobInfo>> filterJobsOnFormat(Map<String, List<DOJobInfo>> jobs, String format) {
		if (format == null || format.length() <= 0 || jobs == null)
			return jobs;
		// shuffle the jobs to get a per repids list of the job matching format

		Set<String> repids = jobs.keySet();
		// Every rep key gets an entry, which is an empty list when no job matches.
		Map<String, List<DOJobInfo>> jobOnFormat = new HashMap<>(repids.size());
		for (String repid : repids) {// loop on the Rep
			// create a List of child with instance being the chosen ones only.
			List<DOJobInfo> extractedList = new ArrayList<>(1);
			List<DOJobInfo> listJobInfo = jobs.get(repid);
			if (listJobInfo != null) {
				// loop on the Jobs for this Rep.

				for (DOJobInfo doji : listJobInfo) {// iterate the Jobs for this Rep or do nothing
					// Match either Target_Format (String value) or alias (numeric value)
					if (doji.getTargetType().equalsIgnoreCase(format) || doji.getAlias().equalsIgnoreCase(format))
						extractedList.add(doji);
				}
			}
			// add only the Jobs which matches (0 or more) -- else add an empty entry.
			jobOnFormat.putIfAbsent(repid, extractedList);
		}

		return jobOnFormat;
	}

}
