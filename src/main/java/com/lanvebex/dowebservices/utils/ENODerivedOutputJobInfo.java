package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.dojobservices.DOJobInfo;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class ENODerivedOutputJobInfo extends ENODOWebServiceBase {

	public final static String IDS = "ids";
	public final static String ID = "id";
	public final static String TARGET = "target";
	public final static String NAME = "name";
	public final static String STATUS = "status";
	public final static String STARTTIME = "starttime";
	public final static String ENDTIME = "endtime";
	public final static String CONVERTERATTR = "converterAttributes" ;
	public final static String DOJOBS = "dojobs";
	public final static String FORCEUPDATE = "forceUpdate";

	/**
	 * Filled only by parseJsonRequest and replaced on every parse.
	 */
	private List<String> _lstPhysicalids;

	public ENODerivedOutputJobInfo(Context inContext) {
		super(inContext);
	}

	/**
	 * Reads a list of physical ids from the request and returns the DO jobs status of each
	 * 
	 * @return the response, a 400 response if the input can not be parsed, or a 500 response if
	 *     the job status can not be read
	 */
	public Response getJobsInformation(HttpServletRequest request) throws Exception {
		_log.debug(" getJobsInformation() - entering");

		String responsebodyEntity = "";
		Response responseTocaller = null;
		int iStatus = -1;

		try {
			iStatus = parseJsonRequest(request.getInputStream());
			if (iStatus != 0) {
				// error in parsing the json input
				_log.error("ERROR 400 : Failure reading Json input stream");
				// This 400 response is only returned on paths that skip the iStatus == 0 check
				// below.
				responseTocaller = Response.status(Response.Status.BAD_REQUEST).build();
			}
		}
		catch(Exception ex) {
			_log.error(" error parsing input json", ex);
			iStatus = -1;
			responseTocaller = Response.status(Response.Status.BAD_REQUEST).build();
		}
		if (iStatus == 0) {
			try {
				PLMDerivedFormatJobServices pLMDerivedFormatJobServices = new PLMDerivedFormatJobServices(_Context);
				Map<String, List<DOJobInfo>> lstDOJobsInfo = pLMDerivedFormatJobServices.getDOJobStatus(_Context, _lstPhysicalids);
				_log.debug("Response:\n {}", pLMDerivedFormatJobServices.toString());

				responsebodyEntity = writeJSONResponse(lstDOJobsInfo);
			}
			catch(Exception ex) {
				_log.error(" error getting job status ", ex);
				iStatus = -1;
				responseTocaller = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		}
	
		_log.debug(" getJobsInformation ");
		if( iStatus == 0 )
			responseTocaller = Response.ok(responsebodyEntity, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();

		return responseTocaller;
	}

	/**
	 * Parse the input json and store its ID list
	 * @param inputStream
	 * @return 0 OK, 1 no reader, -1 parse error or no ids
	 */
	private int parseJsonRequest(InputStream inputStream) throws IllegalStateException, JsonException {
		_log.debug(" ParseJsonRequest() - entering");

		int iStatus = -1;
		JsonReader jsonReader = Json.createReader(inputStream);
		JsonObject jsonInput = null;
		// The null check is defensive. The error paths return -1, not 1.
		if (jsonReader == null) {
			return 1;
		}

		try {
			jsonInput = jsonReader.readObject();
		}
		catch (JsonException exjs) {
			_log.error(" ERROR: JsonException - Can not read JSON Input Stream ", exjs );
		}
		catch (IllegalStateException exstate) {
			_log.error(" ERROR: IllegalStateException : Can not read JSON Input Stream ", exstate);
		}

		if( jsonInput == null) {
			return -1;
		}

		_lstPhysicalids = new ArrayList<>();
		try{
			if ( jsonInput.getValueType() == JsonValue.ValueType.OBJECT )
			{
				// Without an "ids" key the result is -1 and the list is left empty. An empty array
				// counts as OK.
				if(  jsonInput.containsKey(IDS)) {
					JsonArray IdsArray = jsonInput.getJsonArray(IDS);
					int numberofids = IdsArray.size();
					_log.debug("The number of ids is: {}", numberofids);

					String id;
					for (int i = 0; i < numberofids; i++) {
						// A non-string element throws, and the catch turns the whole request into
						// -1 even though earlier ids were already added.
						id = IdsArray.getString(i);
						_lstPhysicalids.add(id);
					}
					iStatus = 0;
				}
			}
		}
		catch (Exception e){
			_log.error(" error getting physical ids ", e);
			iStatus = -1;
		}			

		_log.debug(" ParseJsonRequest() - exiting");
		return iStatus;
	}

	private String writeJSONResponse(Map<String, List<DOJobInfo>> iPIDinfo) {

		_log.debug(" WriteJSONResponse() - entering with nbreps={}",(iPIDinfo==null)?0:iPIDinfo.size());
		JsonObjectBuilder job = Json.createObjectBuilder();

		if( iPIDinfo!=null) {
			// Create array containing all the objects in the physical id list
			JsonArrayBuilder jsonPIDArrayBuilder = Json.createArrayBuilder();

			for (Map.Entry<String, List<DOJobInfo>> ids : iPIDinfo.entrySet()) {
				String PhysicalId = ids.getKey();
				// Create json object for a single physical id
				JsonObjectBuilder tempJsonObject = Json.createObjectBuilder();
				List<DOJobInfo> DOJobs = ids.getValue();

				tempJsonObject.add(ID, PhysicalId);

				// Create an array of DOjob information to be attached to the physical id
				// json object
				JsonArrayBuilder jsonjobArrayBuilder = Json.createArrayBuilder();

				for (DOJobInfo curJob : DOJobs) {
					JsonObjectBuilder job_builder = Json.createObjectBuilder();
					String curjobName = curJob.getJobName();
					String curjobStartTime = curJob.getStartTime();
					String curjobEndTime = curJob.getEndTime();

					job_builder.add(TARGET, curJob.getTargetType());
					job_builder.add(NAME, curjobName);
					job_builder.add(STATUS, curJob.getStatus());
					// Empty times are left out of the response rather than sent as "".
					if (!curjobStartTime.equals(""))
						job_builder.add(STARTTIME, curjobStartTime);
					if (!curjobEndTime.equals(""))
						job_builder.add(ENDTIME, curjobEndTime);

					// Get converter attributes of the curJob and add them to a job
					if (curJob.getNbConverterAttr() > 0) {
						// Generate the key:value pairs of the converter attributes and
						// add them to a json object
						JsonArrayBuilder jConverterAB = Json.createArrayBuilder();
						// All converter attributes go into one object, wrapped in an array that
						// always has a single element.
						JsonObjectBuilder tempConverterB = Json.createObjectBuilder();

						Set<String> converterAttrNameSet = curJob.getConverterAttrsNameSet();
						for (String curConverterAttrName : converterAttrNameSet) {

							String curConverterAttrValue = curJob.getConverterAttrValue(curConverterAttrName);
							tempConverterB.add(curConverterAttrName, curConverterAttrValue);
							_log.debug("ConverterAttr name is:{} value is:{}", curConverterAttrName, curConverterAttrValue);
						}

						// create an array with the single converterAttr json object to be attached to
						// the job builder
						jConverterAB.add(tempConverterB);

						job_builder.add(CONVERTERATTR, jConverterAB);
					}


					boolean jforceUpdate = curJob.isForceUpdate();
					_log.debug("curJob {} has forceUpdate={}",curjobName,jforceUpdate);
					// Sent as the string "true" or "false", not as a JSON boolean.
					job_builder.add(FORCEUPDATE, String.valueOf(jforceUpdate));
					jsonjobArrayBuilder.add(job_builder);
				}

				// add jsonjobArrayBuilder to the current json object
				tempJsonObject.add(DOJOBS, jsonjobArrayBuilder);
				// add current json object with all jobs to the jsonArray
				jsonPIDArrayBuilder.add(tempJsonObject);
			}
			// add array to the main json object
			job.add(IDS, jsonPIDArrayBuilder);
		}
		_log.debug(" WriteJSONResponse() - exiting");
		// With a null map this returns "{}", with no ids key.
		return job.build().toString();
	}
}
