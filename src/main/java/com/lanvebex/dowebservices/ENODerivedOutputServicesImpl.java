/*
 * Provides the REST endpoints that run the derived-output job queue: pull the next job, report a
 * finished job, create jobs, delete old or chosen jobs, read job information, expand and create,
 * bulk download, and fill in source information. Each endpoint first gets an authenticated
 * database context from RestService and gives it to a new helper object built for that one
 * request. The endpoint then turns the helper's integer status or result map into an HTTP status.
 * Endpoints that call InitializeService answer 401 when it returns non-zero and call
 * FinalizeService before returning. The job-query, update and delete endpoints also wrap their
 * database work in PushUserAgent, with PopUserAgent in a finally block.
 */
package com.lanvebex.dowebservices;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.dopojo.GetSourceInformation;
import com.lanvebex.dowebservices.utils.ENODOWebServiceBulkDownload;
import com.lanvebex.dowebservices.utils.ENODOWebServiceCreateJobs;
import com.lanvebex.dowebservices.utils.ENODOWebServiceDeleteOldJobs;
import com.lanvebex.dowebservices.utils.ENODOWebServiceExpdCreateJobs;
import com.lanvebex.dowebservices.utils.ENODOWebServiceGetNextJobNew;
import com.lanvebex.dowebservices.utils.ENODOWebServiceUpdateJob;
import com.lanvebex.dowebservices.utils.ENODerivedOutputJobInfo;
import com.lanvebex.dowebservices.utils.ENOWebServiceSourceInfo;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ENOCsrfGuard;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All resource paths below hang off this root; getAuthenticatedContext, called first by every
 * endpoint except test, comes from RestService.
 */
@Path("/derivedoutput_services")
public class ENODerivedOutputServicesImpl extends RestService {
    private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputServicesImpl.class);	
    /**
     * Logged and sent as the JSON error message in the 500 reply that updateJobAfterCompletion
     * gives when UpdateJobBOAfterCompletion returns non-zero.
     */
    public static final String ERR_JOB_NOT_RUNNING = "Job doesn't exist or is not in running state!";
    
    /**
     * Method to test the service.
     * This method is attached to an HTTP GET request - no parameter.
     * @return {@link Response}
     * @throw MatrixException
     */

    @GET
    @Path("/test")
    @Produces({"application/ds-json","application/xml"})
    public Response test(@Context HttpServletRequest request,
            @Context HttpServletResponse response) throws MatrixException{
        _log.debug(" test() - entering");
        _log.debug(" test() - exiting");
        // No context or helper is created here, so this reply is 200 with a fixed text body and
        // does not depend on the database or the request.
        return Response.status(HttpServletResponse.SC_OK).entity("This is a test service.").build();
    }
 
    /**
     * Method to get the next job from the job queue, optionally filtered by site, stream,
     * CAD origin, excluded post treatment and maximum data size.
     * This method is attached to an HTTP GET request.
     * @return {@link Response} Status code 200 (OK) with the job information, otherwise 400 (no job),
     *     401 (service initialization failure), 500 (technical error).
     * @throw MatrixException
     */
    @GET
    @Path("/getNextJobFromQueue")
    @Produces("application/json")
    public Response getNextJobFromQueue(@Context HttpServletRequest request,
                                        @Context HttpServletResponse response,
                                        @QueryParam("checkTimeOut")      String checkTimeOut,
                                        @QueryParam("maxDataSize")       String maxDataSize,
                                        @QueryParam("SiteID")            String SiteID,
                                        @QueryParam("StreamID")          String StreamID,
                                        @QueryParam("ExcludedPostTreatment") String ExcludedPostTreatment,
                                        @QueryParam("CADOrigin")         String CADOrigin,
                                        @HeaderParam("X-Forwarded-Host") String caller)
                                                throws MatrixException {
        // The caller comes from the X-Forwarded-Host header and is null when that header is
        // absent; it is only used in log lines.
        _log.debug(" getNextJobFromQueue - entering for caller {}",caller);

        Response theResponse = null;
        int iStatus = 0;
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
    	// The helper carries the filters set below until GetNextJobFromQueue runs, so every setter
    	// must be called before that search.
    	ENODOWebServiceGetNextJobNew enodgetNextJob = new ENODOWebServiceGetNextJobNew(clientContext);
        // The timeout check is switched on only by the value "true" in any letter case; any other
        // value or no parameter leaves the helper's default.
        if (checkTimeOut != null && checkTimeOut.equalsIgnoreCase("true"))
            enodgetNextJob.SetTimeOut();
        // Each text filter is applied only when present and non-empty, so a request with "SiteID="
        // behaves exactly like one without SiteID.
        if (SiteID != null && !SiteID.isEmpty()) {
            _log.debug("filter on siteId={}",SiteID);
        	enodgetNextJob.setSiteID(SiteID); 
        }
        if (StreamID != null && !StreamID.isEmpty()) {
            _log.debug("filter on StreamID={}",StreamID);
        	enodgetNextJob.setStreamID(StreamID); 
        }
        if (CADOrigin != null && !CADOrigin.isEmpty()) {
            _log.debug("filter on CADOrigin={}",CADOrigin);
        	enodgetNextJob.setCADOrigin(CADOrigin);
        }
        if (ExcludedPostTreatment != null && !ExcludedPostTreatment.isEmpty()) {
            _log.debug("filter on iExcludedPostTreatment={}",ExcludedPostTreatment);
        	enodgetNextJob.setExcludedPostTreatment(ExcludedPostTreatment); 
        }
        // The size must parse as a long: "1048576" sets a limit of 1048576, while "abc" or an
        // empty value throws NumberFormatException and is only logged, leaving no size filter.
        // Negative numbers parse and are passed on unchanged.
        if (maxDataSize != null) {
        	try {
        		long maxSize = Long.parseLong(maxDataSize);
                _log.debug("iMaxDataSize={}",maxSize);
        		enodgetNextJob.setMaxDataSize(maxSize);
        	} catch (NumberFormatException e) {
        			_log.warn("ignore invalid maxsize condition {}",maxDataSize,e);
        	}
        	
        }

        //
        // Initialize service
        //
        iStatus = enodgetNextJob.InitializeService(request, false);
        // InitializeService is called with false here. A non-zero result skips the search and
        // gives 401 with no body, but FinalizeService still runs below.
        if (iStatus != 0) {
            theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
            _log.error("ERROR 401 : Failure initializing service");
        } else {
            // PushUserAgent sits inside the try so that the finally block pops it even when the
            // push or the search fails.
            try {
                //
                // Search the next job
                //
                enodgetNextJob.PushUserAgent();
                iStatus = enodgetNextJob.GetNextJobFromQueue();
                // The chosen job id is read whatever the status is, but it is only logged when a
                // job was handed out.
                String jobIdChosen = enodgetNextJob.getChoosenJobId();
                // Zero means a job was chosen. Any other status means no job fits the filters, and
                // the reply is 400 with no body.
                if (iStatus == 0) {
                    _log.info("give JobID {} to caller {}",jobIdChosen,caller);
                    JsonObjectBuilder jsonRoot = Json.createObjectBuilder();
                    // The helper fills the builder with the job fields; the built object is
                    // serialized with toString and sent with no-cache headers.
                    enodgetNextJob.WriteJSONResponseGetNextJob(jsonRoot);
            
                    JsonObject jsonPayload = jsonRoot.build();
                    String sJsonResponse = jsonPayload.toString();
                    _log.debug("Json Response message : {}", sJsonResponse);
            
                    theResponse = Response.ok(sJsonResponse, MediaType.APPLICATION_JSON)
                        .cacheControl(ENODORestServiceManager.noCache()).build();
                } else {
                    theResponse = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                }
            } catch (Exception e) {
                // Every Exception from the search or the JSON writing becomes 500 with no body,
                // not just MatrixException; the cause is only logged.
                _log.error("  ERROR: Exception - Cannot query jobs ", e);
                theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
            } finally {
                // The pop runs on success, on the no-job path and after a caught exception, so the
                // agent pushed above never outlives the request.
                enodgetNextJob.PopUserAgent();
            }
         }
        _log.debug(" getNextJobToProcess() - exiting");
        // FinalizeService runs after PopUserAgent, on both the 401 path and the search path.
        enodgetNextJob.FinalizeService();
        return theResponse;
    }
    
    /**
     * Method to update a job after being processed.
     * This method is attached to an HTTP POST request.
     * The input is read as JSON from the request.
     *
     * @return {@link Response} Status code 200 (OK), otherwise 400 (bad input), 401 (service initialization failure),
     *     500 (technical error). When the job is not running, a JSON message indicates the error.
     * @throw MatrixException
     */
    @POST
    @Path("/updateJobAfterCompletion")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateJobAfterCompletion(@Context HttpServletRequest request ,
                                        @QueryParam("dfcrequest") String dfcrequest,
    									@HeaderParam("X-Forwarded-Host") String caller
    									) throws MatrixException{
    	_log.debug("  updateJobAfterCompletion() - entering for caller {}",caller);
    	
    	Response theResponse = null;
        int iStatus = 0;
        // The context is obtained before the helper exists; the helper needs it in its
        // constructor.
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODOWebServiceUpdateJob enoUpdateJobs = new ENODOWebServiceUpdateJob(clientContext);

        //
        // Initialize service
        //
        iStatus = enoUpdateJobs.InitializeService(request, true);
        if (iStatus != 0) {
            theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
            _log.error("ERROR 401 : Failure initializing service");
        } else {
            // Set the field to indicate the nature of caller
            if (dfcrequest != null && dfcrequest.equalsIgnoreCase("true"))
                enoUpdateJobs.setRequestFromDFC();
            //
            // Get Json input data
            //
            iStatus = enoUpdateJobs.ParseJsonUpdateRequest(request);
            // ParseJsonUpdateRequest reads the request body, after the dfcrequest flag (set only
            // for "true" in any letter case) is already on the helper. A non-zero result gives 400
            // with no body, and no user agent is pushed on that path.
            if (iStatus != 0) {
                String sErrorMessage = "Failure reading Json input stream";
                _log.error("ERROR 400 : " + sErrorMessage);
                theResponse = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            }
            else {
            	try {
            		// The push is inside the try so that the finally block pops it whether or not
            		// the update succeeds.
            		enoUpdateJobs.PushUserAgent();
            		//
                    //  Update the job after completion
                    //
            		iStatus = enoUpdateJobs.UpdateJobBOAfterCompletion();
                    // A non-zero update status is answered with 500 and a JSON body carrying
                    // ERR_JOB_NOT_RUNNING, sent with no-cache headers.
                    if (iStatus != 0) {
                    	
                        _log.error("ERROR 500 : " + ERR_JOB_NOT_RUNNING);
                        JsonObjectBuilder jsonRoot = Json.createObjectBuilder();
                        
                        enoUpdateJobs.WriteJSONResponseErrorMessage(ERR_JOB_NOT_RUNNING, jsonRoot);

                        JsonObject jsonPayload = jsonRoot.build();
                        String sJsonResponse = jsonPayload.toString();
                        
                        theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                            .entity(sJsonResponse).cacheControl(ENODORestServiceManager.noCache()).build();
                    }
                    else {
                        JsonObjectBuilder jsonRoot = Json.createObjectBuilder();
                        // iStatus is reused for the reply-building status. After an update that
                        // returned 0, a non-zero status here still gives 400 with no body.
                        iStatus = enoUpdateJobs.WriteJSONResponseUpdateJobAfterCompletion(jsonRoot);
                        
                        // The job id is read only for the info log on success.
                        String jobUpdated = enoUpdateJobs.getJobId();
                        if (iStatus == 0) {
	                        _log.info("update JobID {} for caller {}",jobUpdated,caller);
	                        JsonObject jsonPayload = jsonRoot.build();
                            String jsonResponse = jsonPayload.toString();
                            _log.debug("Json Response message : {}", jsonResponse);

                            theResponse = Response.ok(jsonResponse, MediaType.APPLICATION_JSON)
                                .cacheControl(ENODORestServiceManager.noCache()).build();
                        }
                        else {
                            theResponse = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
                        }
                    }
                } catch (MatrixException e) {
                    // Only MatrixException is turned into 500 here. Any other exception leaves the
                    // method after the finally block pops the agent.
                    theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
                    _log.error(" ERROR : MatrixException - Failed to update job BO", e);
                } finally {
                    enoUpdateJobs.PopUserAgent();
                }
            	 
         }
        }
        _log.debug("  updateJobAfterCompletion() - exiting");
        // FinalizeService is called after every path that ends normally, including the 401 and 400
        // replies.
        enoUpdateJobs.FinalizeService();
        return theResponse;
    }
    
    /**
     * Method createDerivedFormatJobs
     * Creates derived format jobs from the JSON request.
     *
     * This method is attached to an HTTP POST request.
     * @QueryParam createAsync : create jobs asynchronously
     * @QueryParam processObject : process object child for subscribed format, default=true
     * @return {@link Response} 
     * Status code 200 (OK), otherwise 400 (bad input), 401 (service initialization failure), 500 (technical error).
     *  {
     *		"status" : "TRUE",
     *  	"successJobNames" : [ ... ],
     *  	"countOfJobs" : "12"
     *  }
     * @throw MatrixException
     */

    @POST
    @Path("/createDerivedFormatJobs")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createDerivedFormatJobs(@Context HttpServletRequest request,
    									@QueryParam("createAsync") String createAsync,
    									@QueryParam("processObject") String processObject
                                        )
                                               throws Exception {
    	_log.debug("  createDerivedFormatJobs() - entering");
    	
    	Response theResponse = null;
  
        // processObj is true unless the parameter is "false" in any letter case: an absent
        // parameter gives true, "FALSE" gives false, and "no" gives true.
        boolean processObj= false;
        boolean createAsyn = false;
        
        if(null == processObject || !processObject.equalsIgnoreCase("false")) {
        	processObj = true;
        }
        
        // Asynchronous creation is chosen only by "true" in any letter case; anything else, or no
        // parameter, creates the jobs synchronously.
        if (createAsync != null && createAsync.equalsIgnoreCase("true")) {
        	createAsyn= true;
        }
        
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODOWebServiceCreateJobs createJobs = new ENODOWebServiceCreateJobs(clientContext);

        //
        // Initialize service
        //
        
    	if (createJobs.InitializeService(request, false) != 0) {
            // InitializeService was called with false. A non-zero result gives 401 with no body,
            // and the request body is never read.
            theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
            _log.error("ERROR 401 : Failure initializing service");
        } else {

            try {
            	// The helper reads the JSON body and creates the jobs, then returns a map that is
            	// only inspected on the synchronous path.
            	Map jobMap = createJobs.ParseJsonAndCreateJobsRequest(request, createAsyn, processObj);
            	// On the asynchronous path the map is ignored and the reply is 200 with an empty
            	// body.
            	if(!createAsyn) {
	            	Object statusAlljobs = jobMap.get("status");
	            	// A missing "status" (an unreadable body gives an empty map) reads as "null",
	            	// which is answered as a bad input stream below.
	            	String status = String.valueOf(statusAlljobs);
	            	
	            	// Both "TRUE" and "SKIPPED" in any letter case count as success; every other
	            	// value, including "null", gives 400.
	            	if(status.equalsIgnoreCase("TRUE") || status.equalsIgnoreCase("SKIPPED")) {
		            	
		            	// The reply JSON is assembled by hand, and the map values are appended
		            	// exactly as they are.
		            	StringBuilder sbOutPutJson = new StringBuilder();
		            	sbOutPutJson.append("{");
		            	sbOutPutJson.append("\"status\":\"");
		            	sbOutPutJson.append(status);
		            	sbOutPutJson.append("\",");
		                
		                Object successJobName = jobMap.get("successJobNames");
		                // The job names are taken from the value's toString and split on commas.
		                // For example, "job1,job2" yields the tokens job1 and job2, and an empty
		                // string yields none, giving "successJobNames":[].
		                String SuccessJobNames = successJobName.toString();
		                StringTokenizer stString =  new StringTokenizer(SuccessJobNames, ",");
		                
		                
		                sbOutPutJson.append("\"successJobNames\":[");
		                
		                String nextToken = "";
		                while (stString.hasMoreTokens()) {
		                	sbOutPutJson.append("\"");
		                	nextToken = stString.nextToken();
		                	sbOutPutJson.append(nextToken);
		                	
		                	
		                    // A comma is written after every name except the last, whose closing
		                    // quote ends the array. For job1 and job2 this builds ["job1","job2"].
		                    if (stString.hasMoreElements())
		                    	sbOutPutJson.append("\",");
		                    else
		                        sbOutPutJson.append("\"");
		                
		                }
		                sbOutPutJson.append("],");
		                
		                // The count is appended as an object inside quotes, so a null value
		                // becomes the text "null". A typical reply is
		                // {"status":"TRUE","successJobNames":["a","b"],"countOfJobs":"2"}.
		                Object countOfCreatedJobs = jobMap.get("countOfJobs");
		                
		                sbOutPutJson.append("\"countOfJobs\":\"");
		                sbOutPutJson.append(countOfCreatedJobs);
		                sbOutPutJson.append("\"");
		                

		                sbOutPutJson.append("}");
		                
		                _log.debug(" statusAlljobs : {}", statusAlljobs);
		                _log.debug(" SuccessJobNames : {}", SuccessJobNames);
		                _log.debug(" countOfJobs :{}", countOfCreatedJobs);
		            	_log.debug(" sbOutPutJson : {}",sbOutPutJson);
		            	
			            theResponse = Response.ok(sbOutPutJson.toString(), MediaType.APPLICATION_JSON)
	                                   .cacheControl(ENODORestServiceManager.noCache()).build();
	            	}
	            	else {
	            		String errorMessage = "Failure reading Json input stream";
	                    _log.error("ERROR 400 : " + errorMessage);
	                    theResponse = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
	            	}
            	}
            	else {
            		theResponse = Response.ok().build();
            	}
            }  catch (MatrixException e) {
	                // Only MatrixException is turned into 500 with no body here; the other
	                // exceptions declared by the method go out of it.
	                theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
	                _log.error("ERROR : MatrixException - Failed to create jobs");
	                _log.error(" ERROR : MatrixException - Failed to create jobs", e);
	            }
            }
        
        _log.debug("  createDerivedFormatJobs() - exiting");
        
        // FinalizeService runs after the 401, 400, 200 and 500 replies alike.
        createJobs.FinalizeService();
        
        return theResponse;
    }
    
    /**
     * Method createXVLDOJob
     * Creates derived output jobs from the JSON request, after checking the CSRF token.
     * This method is attached to an HTTP POST request.
     * @QueryParam createAsync : create jobs asynchronously
     * @QueryParam processObject : process object child for subscribed format, default=true
     * @return {@link Response} 
     * Status code 200 (OK), otherwise 401 (service initialization failure), 403 (invalid CSRF token),
     * 400 (BAD REQUEST), 500 (technical error).
     * {
     *    "totalItems" : 2,
     *    "members" : [ ]
     * }
     * createAsync = "true" returns status code 200 with empty data
     * @throw MatrixException
     */
    
    @POST
    @Path("/createXVLDOJob")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createXVLDOJob(@Context HttpServletRequest request,
            						@QueryParam("createAsync") String createAsync,
            						@QueryParam("processObject") String processObject
            ) throws Exception{
    						
    	_log.debug("  createXVLDOJob() - entering");
    	
    	matrix.db.Context clientContext = null;
    	Response theResponse= null;
    	boolean processObj= false;
    	boolean isAsync = false;
    	
    	String ENO_CSRF_TOKEN = "";
        String req_ENO_CSRF_TOKEN = "";
    
        // The context is obtained before the CSRF check, so an unauthenticated call stops in
        // getAuthenticatedContext before any token is looked up.
        clientContext = super.getAuthenticatedContext(request,true);
        
        ENODOWebServiceCreateJobs createJobs =  new ENODOWebServiceCreateJobs(clientContext);
      
        try {
            // getSession(false) returns null instead of creating a session when the request has
            // none. That null is handed to getCSRFToken, which returns "" if the lookup fails.
            ENO_CSRF_TOKEN = getCSRFToken(clientContext, request.getSession(false));
            req_ENO_CSRF_TOKEN = request.getHeader("ENO_CSRF_TOKEN");
            // Only whether each token is present is logged, never the token values.
            _log.debug(" ENO_CSRF_TOKEN present : {}", !ENO_CSRF_TOKEN.isEmpty());
            _log.debug(" request_ENO_CSRF_TOKEN present : {}", req_ENO_CSRF_TOKEN != null);
            
            // equals with the header as the argument: a missing header (null) never matches, so
            // requests without the header get 403. A server-side token of "" (lookup failed)
            // never matches either.
            if (ENO_CSRF_TOKEN.isEmpty() || !ENO_CSRF_TOKEN.equals(req_ENO_CSRF_TOKEN)) {
            		_log.error("invalid CSRF_TOKEN");
                    // The 403 reply has no body. Parameter parsing and InitializeService are
                    // skipped, but FinalizeService below still runs.
                    theResponse = Response.status(HttpServletResponse.SC_FORBIDDEN).build();
            }
            else {

            	// Same rule as in createDerivedFormatJobs: processObject counts as true unless it
            	// is "false" in any letter case.
            	if(null == processObject || ! processObject.equalsIgnoreCase("false")){
                    processObj= true;
                }
            	
                if (createAsync != null && createAsync.equalsIgnoreCase("true")) {
                    	isAsync= true;
                }
                
             // Initialize service
                
                if (createJobs.InitializeService(request, false) != 0) {
                    // Unlike the other endpoints, this 401 reply carries a JSON body of the form
                    // {"status": "401", "message": ...}, sent with no-cache headers.
                    StringBuilder sbOutPutJson = new StringBuilder(128);
                    sbOutPutJson.append("{");
                            sbOutPutJson.append("\"status\": \"401\", ");
                            sbOutPutJson.append("\"message\": \"Fail while initializing the service\"");
                    sbOutPutJson.append("}");
                                
                    theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity(sbOutPutJson.toString())
                                    .type(MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
                    _log.error("ERROR 401 : Failure initializing service");
                } 
                
                else {
		            try {
		            	
		                // An empty map from the helper is taken to mean invalid input. Otherwise,
		                // on the synchronous path, it is read for "member" and "totalItems".
		                Map jobMap = createJobs.parseJsonAndCreateJobsForXVLRequest(request, isAsync, processObj);
		            
			            StringBuilder sbOutPutJson;
			            if(jobMap.size() == 0) { // If invalid Input is sent return bad request
			            	sbOutPutJson = new StringBuilder(128);
			            	sbOutPutJson.append('{');
			            	sbOutPutJson.append("\"status\": \"400\", ");
			            	sbOutPutJson.append("\"message\": \"Invalid Input\"");
			                sbOutPutJson.append('}'); 
			    			
			                theResponse = Response.status(HttpServletResponse.SC_BAD_REQUEST).entity(sbOutPutJson.toString())
			                        .type(MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
			                _log.error("ERROR 400 : Invalid Input request"); 
			            }
			            
			            else {
			            	// Only the synchronous path reads the job list; the asynchronous path
			            	// below answers 200 with an empty body.
			            	if(isAsync == false) {
				                List jobList = (List) jobMap.get("member");
				                
				                // A missing "totalItems" becomes 0, so the reply always has a
				                // number there and the capacity sum below cannot fail on null.
				                Integer totalItems = (Integer) jobMap.get("totalItems");
				                if (null == totalItems) {
				                	totalItems = 0;
				                }
				                
				                // The initial capacity is only a sizing hint of 128 characters
				                // plus 512 per item; for 3 items it is 1664.
				                sbOutPutJson = new StringBuilder(128 + totalItems * 512);
				                
				                sbOutPutJson.append('{');
				                sbOutPutJson.append("\"totalItems\":");
				                sbOutPutJson.append(totalItems);
				                
				                sbOutPutJson.append(", \"members\":[");
				                
				                // The members array is built from the list itself, while
				                // totalItems is written as given. A null or empty list gives
				                // "members":[].
				                if (null != jobList && jobList.size() > 0 ) {
				                    for(int i=0;i<jobList.size();i++) {
				                                Map singleJobContent = (Map)jobList.get(i);
				                                String id = (String)singleJobContent.get("id");
				                                String jobName=(String)singleJobContent.get("jobName");
				                                String jobStatus=(String)singleJobContent.get("status");
				                                
				                                _log.debug(" id : {} jobName :{} jobStatus :{}",id,jobName,jobStatus);
				                                
				                                sbOutPutJson.append('{');
				                                sbOutPutJson.append("\"id\":\"").append(id).append("\",");
				                                sbOutPutJson.append("\"status\":\"").append(jobStatus).append("\",");
				                                sbOutPutJson.append("\"jobName\":\"").append(jobName).append("\"");
				                                // The last job closes with a bare brace and all the
				                                // others with "},". Two jobs give {"totalItems":2,
				                                // "members":[{"id":..,"status":..,"jobName":..},{...}]}.
				                                if (i == jobList.size() - 1 ) {
				                                    sbOutPutJson.append("}");
				                    }
				                                else {
				                                    sbOutPutJson.append("},");
				                    }
				                    }
				                }
				                sbOutPutJson.append(']');
				                
		                sbOutPutJson.append('}'); 
				            
			                _log.debug(" sbOutPutJson :{}",sbOutPutJson);
				            
			                theResponse = Response.ok(sbOutPutJson.toString(), MediaType.APPLICATION_JSON)
		                                   .cacheControl(ENODORestServiceManager.noCache()).build();
		            }
			            	else {
			            		theResponse = Response.ok().build();
			            	}
			            }
			            
		            } catch (MatrixException me) {
	            	   // A MatrixException from job creation gives 500 with a fixed JSON message
	            	   // and no-cache headers.
	            	   StringBuilder sErrorMessage = new StringBuilder(128);
                       sErrorMessage.append("{");
                       sErrorMessage.append("\"status\": \"500\", ");
                       sErrorMessage.append("\"message\": \"Internal Server Error: Failed to created jobs\"");
                       sErrorMessage.append("}"); 
		               theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(sErrorMessage.toString())
	                        .type(MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
		                _log.error(" ERROR : MatrixException - Failed to create jobs", me);
		            } catch (Exception e) {
                 	   // Any other exception from creation gets the same 500 body; its stack trace
                 	   // is also printed and logged.
                 	   StringBuilder sErrorMessage = new StringBuilder(128);
                       sErrorMessage.append("{");
                       sErrorMessage.append("\"status\": \"500\", ");
                       sErrorMessage.append("\"message\": \"Internal Server Error: Failed to created jobs\"");
                       sErrorMessage.append("}");   
		               theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(sErrorMessage.toString())
			                .type(MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
                       e.printStackTrace();
		                _log.error(" ERROR : Exception - Failed to create jobs", e);

		            } 
                
		   } 
            }
		}
		catch (Exception enoex) {
     	   // The outer catch covers failures outside the inner try, such as reading the token or
     	   // the header, and answers with the same 500 JSON body.
     	   StringBuilder sErrorMessage = new StringBuilder();
             sErrorMessage.append("{");
             sErrorMessage.append("\"status\": \"500\", ");
             sErrorMessage.append("\"message\": \"Internal Server Error: Failed to created jobs\"");
             sErrorMessage.append("}");   
            theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(sErrorMessage.toString())
		                    .type(MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
            enoex.printStackTrace();
		       
		}
               
        _log.debug("  createXVLDOJob() - exiting");
        // FinalizeService is reached after the 403, 401, 400, 200 and 500 replies, because every
        // Exception is caught above.
        createJobs.FinalizeService();
        return theResponse;
    }
    
    /**
     * Returns the CSRF token of the session, or an empty string if it cannot be fetched.
     */
    public String getCSRFToken(matrix.db.Context clientContext, HttpSession session){

        // On any failure the empty default is returned, which the CSRF comparison in
        // createXVLDOJob refuses.
        String ENO_CSRF_TOKEN = "";
        try{
            // The token is read from the "ENO_CSRF_TOKEN" field of the JSON that ENOCsrfGuard
            // returns for this context and session; the session may be null.
            ENO_CSRF_TOKEN = ENOCsrfGuard.getCSRFTokenJson_New(clientContext, session).getString("ENO_CSRF_TOKEN");
        }catch(Exception ex){
            _log.error("Exception: Exception while fetching CSRF Token: {}", ex.getLocalizedMessage());
        }
        return ENO_CSRF_TOKEN;
    }
    
    
    /**
     * A missing obsolescence parameter arrives as -1. Under the Jakarta REST rules, a value that
     * is not an int gives 404 before this method runs. All three values are passed unchanged to
     * DeleteUnusedJobs.
     */
    @DELETE
    @Path("/deleteUnusedJobs")
    @Produces("application/json")
    public Response deleteUnusedJobs(@Context HttpServletRequest request,
                                @Context HttpServletResponse response,
                                @DefaultValue("-1") @QueryParam("FailedJobObsolescence") int failedJobObsolescence,
                                @DefaultValue("-1") @QueryParam("CompletedJobObsolescence") int completedJobObsolescence,
                                @DefaultValue("-1") @QueryParam("AllJobObsolescence") int allJobObsolescence)
                                        throws MatrixException {

    _log.debug(" deleteUnusedJobs() - entering");
    
    Response theResponse = null;
    matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
    ENODOWebServiceDeleteOldJobs deleteJobs= new ENODOWebServiceDeleteOldJobs(clientContext);

    //
    // Initialize service
    //
    if (deleteJobs.InitializeService(request, true) != 0) {
        // InitializeService was called with true. A non-zero result gives 401 and nothing is
        // deleted.
        theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        _log.error("ERROR 401 : Failure initializing service");
    } else {
        
        //
        // Delete the obsolete jobs
        //
        try {
            deleteJobs.PushUserAgent();
            // Status 0 gives 200 with the string from WriteJSONResponseDeleteJobs as the body; any
            // other status gives 500 with no body.
            int iStatus = deleteJobs.DeleteUnusedJobs(failedJobObsolescence,completedJobObsolescence,allJobObsolescence);
            if (iStatus == 0) {
                String nbDeletedJobs = deleteJobs.WriteJSONResponseDeleteJobs();
                // OK
                theResponse = Response.ok(nbDeletedJobs, MediaType.APPLICATION_JSON).build();
            } else {
                theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
            }

        } catch (MatrixException e) {
            _log.error(" ERROR: MatrixException : Cannot delete list of jobs", e);
            theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
        } finally {
            // PopUserAgent runs in the finally block, so a failed delete does not leave the pushed
            // agent in place.
            deleteJobs.PopUserAgent();
        }

    }
    _log.debug("  deleteUnusedJobs() - exiting");
    // FinalizeService runs after both the 401 path and the delete path.
    deleteJobs.FinalizeService();
    return theResponse;
    }
    
    /**
     * Method deleteJobsWithIds 
     *
     * This method is attached to an HTTP POST request.
     *
     * @return {@link Response} 
     * The response of the delete service, otherwise 401 (service initialization failure), 500 (technical error).
     * @throw MatrixException
     */

    @POST
    @Path("/deleteJobsWithIds")
    @Consumes("application/json")
    @Produces("application/json")
    public Response deleteJobsWithIds(@Context HttpServletRequest request
    ) throws Exception {
    _log.debug(" deleteJobsWithIds() - entering");

    Response theResponse = null;
    matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
    ENODOWebServiceDeleteOldJobs deleteJobs= new ENODOWebServiceDeleteOldJobs(clientContext);

    //
    // Initialize service
    //
    if ( deleteJobs.InitializeService(request, true) != 0) {
        // InitializeService was called with true. A non-zero result gives 401 and the request body
        // is never read.
        theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        _log.error("ERROR 401 : Failure initializing service");
    } else {

        //
        // Delete the requested jobs
        //
        try {
            // The helper builds the whole response itself; as in deleteUnusedJobs, PushUserAgent
            // reads whether the caller is admin and who he is, for the owner filter.
            deleteJobs.PushUserAgent();
            theResponse = deleteJobs.deleteJobsWithIds(request);
        }
        catch (MatrixException e) {
            _log.error(" ERROR: MatrixException : Cannot delete list of jobs", e);
            // Only MatrixException is replaced with a 500 reply here; any response the helper
            // built is then discarded.
            theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
        } finally {
            deleteJobs.PopUserAgent();
        }

    }
    _log.debug("  deleteJobsWithIds() - exiting");

    // FinalizeService runs after the pop, on both the 401 path and the delete path.
    deleteJobs.FinalizeService();

    return theResponse;
    }
    
    
    /**
     * Method getJobsInformation
     *
     * This method is attached to an HTTP POST request.
     *
     * @return {@link Response}
     * The response of the job information service, otherwise 401 (service initialization failure).
     * @throw MatrixException
     */

    @POST
    @Path("/getJobsInformation")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getJobsInformation(@Context HttpServletRequest request
    ) throws Exception {
        
        _log.debug(" getJobsInformation() - entering");
        
        Response theResponse = null;
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODerivedOutputJobInfo derivedOutputJobInfo = new ENODerivedOutputJobInfo(clientContext);
        
        // InitializeService is called with true, and no user agent is pushed for this endpoint.
        int status = derivedOutputJobInfo.InitializeService(request,true);
        if (status != 0) {
            theResponse = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
            _log.error("ERROR 401 : Failure initializing service");
        } else if(status==0){
            // The helper reads the request body and builds the whole response, including its
            // status.
            theResponse =  derivedOutputJobInfo.getJobsInformation(request);
        
        }else{
            theResponse = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
        }
        
        _log.debug("  getJobsInformation() - exiting");
        
        // FinalizeService runs whether initialization succeeded or not.
        derivedOutputJobInfo.FinalizeService();
        
        return theResponse;
    }
    

    /**
     * Method expandAndCreateJobs
     *
     * This method is attached to an HTTP POST request.
     *
     * @return {@link Response}
     * The response of the expand and create jobs service.
     * @throw MatrixException
     */

    @POST
    @Path("/expandAndCreateJobs")
    @Consumes("application/json")
    @Produces("application/json")
    public Response expandAndCreateJobsCV2(@Context HttpServletRequest request) throws Exception {
        _log.debug(" expandAndCreateJobs - entering");
        matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
        ENODOWebServiceExpdCreateJobs expdCreateJobs= new ENODOWebServiceExpdCreateJobs(clientContext);
        // No InitializeService, FinalizeService or status mapping happens here; the helper reads
        // the request and returns the complete response.
        Response response = expdCreateJobs.expandAndCreateJobsUtilsCV2(request);
        _log.debug(" expandAndCreateJobs - exiting");
        return response;
     }

    /**
     Generate a zipped folder of the expanded folder
    *
    * This method is attached to an HTTP POST request.
    *
    * @return {@link Response}
    * The response of the bulk download service.
    * @throw MatrixException
    */
    
    @POST
    @Path("/doBulkDownload")
    @Consumes("application/json")
    @Produces("application/zip")
    public Response doBulkDownloadCV2(@Context HttpServletRequest request) throws Exception {
           
       _log.debug("doBulkDownload - entering");
       matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
       ENODOWebServiceBulkDownload bulkDownload = new ENODOWebServiceBulkDownload(clientContext);
       // As with expandAndCreateJobs, the helper builds the whole zip response from the request
       // and this method returns it unchanged.
       Response response = bulkDownload.expandAndGenerateZippedFolderCV2(request);
       _log.debug("doBulkDownload - exiting");
       return response;
   }

	@POST
	@Path("/getSourceInformation")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSourceInformation(@Context HttpServletRequest request, Map<String,List<GetSourceInformation>> payload) throws Exception {

		_log.debug(" getSourceInformation - enter");
		matrix.db.Context clientContext = super.getAuthenticatedContext(request, true);
		
		ENOWebServiceSourceInfo ensSI = new ENOWebServiceSourceInfo();
		// Only the list under "referencedObjects" goes to the helper; if that key is missing, the
		// helper receives null.
		ensSI.getSourceInformation(clientContext,payload.get("referencedObjects"));
		// The reply is 200 with the payload map that came in. Nothing returned by
		// getSourceInformation is read, so the reply shows the list objects as they stand after
		// that call.
		Response response = Response.ok(payload).build();
		_log.debug(" getSourceInformation - exit");

		return response;

	}
}
