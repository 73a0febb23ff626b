/*
 * Picks one queued derived-output job for a calling worker, marks it running, and writes it as a
 * JSON response. The setters store optional filters in fields; GetNextJobFromQueue then queries
 * submitted and failed jobs, reads each job's attributes, and skips jobs whose inputs are not
 * ready or that fail the output-stream, CAD-origin or post-treatment filters. The first remaining
 * job that updateJobBO can lock and mark as running is kept in _chosenJob, and
 * ExactGeometryCreateCase is left from that job's check. WriteJSONResponseGetNextJob must run
 * afterwards to read both fields. When the timeout flag is set, a background task also puts
 * running jobs older than the timeout back into the submitted status.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.RepDOinCV.RepDerivedOutput;
import com.lanvebex.derivedoutput.RepDOinDB.ENODOM1Access;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODOJobQuery;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * The context, logger, admin flag and user name used here come from ENODOWebServiceBase; all
 * filter fields must be set before GetNextJobFromQueue runs.
 */
public class ENODOWebServiceGetNextJobNew extends ENODOWebServiceBase {
   
    /**
     * Set only through SetTimeOut; when true, GetNextJobFromQueue starts the asynchronous timeout
     * sweep after choosing a job.
     */
    private boolean _bCheckTimeOut;
    /**
     * Set only by GetNextJobFromQueue on a successful claim and never cleared there, so a later
     * call that finds nothing still reports the earlier job.
     */
    private ENODerivedOutputJob _chosenJob = null;
    private String _SiteID = "";
    private String _StreamID = "";
    private String _CADOrigin = "";
	/**
	 * Comma-separated list, split without trimming, so "A, B" yields " B", which matches no name.
	 */
	private String _ExcludedPostTreatment = "";
	/**
	 * Kept in the units produced by setMaxDataSize; -1 means the size filter is off, and 0 or more
	 * turns it on.
	 */
	private long _maxDataSize = -1;

    /**
     * Sent as createCase; reset to "false" before each job is checked and set only by the
     * authoring-to-linkable branch of isInputReady.
     */
    private String ExactGeometryCreateCase = "false";
    
    /**
     * Read once when the class loads. With ENOJOB_TIMEOUT_MINUTES unset this is 120 * 60 * 1000 =
     * 7,200,000 ms.
     */
    private static final int timeOutInMs = getTimeOutInMinutes() * 60 * 1000;

    public ENODOWebServiceGetNextJobNew(Context ctx) {
        super(ctx);
        _bCheckTimeOut = false;
        _SiteID = "";
    }

    /**
     * Only switches the timeout sweep on; nothing in this class switches it back off.
     */
    public void SetTimeOut() {
        _bCheckTimeOut = true;
        _log.debug("TimeOut Filter set");
    }
    
    public void setSiteID(String siteID) {
    	_SiteID = siteID;
    	_log.debug("SiteID Filter set as {}", _SiteID);
    }
    
    /**
     * Comma-separated; each part is matched by isForOutputStreamId.
     */
    public void setStreamID(String streamID) {
    	_StreamID = streamID;
    	_log.debug("StreamID Filter set as {}", _StreamID);
    }
    
    public void setCADOrigin(String cadOrigin) {
    	_CADOrigin = cadOrigin;
    	_log.debug("CADOrigin Filter set as {}", _CADOrigin);
    }
    
    public void setMaxDataSize(long maxDataSize) {
    	// Integer division by 1024. For example, 5000 becomes 4, 1023 becomes 0 (which still
    	// enables the filter), and any negative value disables it.
    	_maxDataSize = (maxDataSize < 0) ? -1 : maxDataSize / 1024;
    	_log.debug("maxDataSize condition set as {}",_maxDataSize);
    }
    
    public String getChoosenJobId() {
    	// Returns "NOJOB" until a job has been claimed.
    	return (_chosenJob==null)?"NOJOB":_chosenJob.getJobPhysicalid();
    }
    
	public void setExcludedPostTreatment(String excludedPostTreatment) {
		_ExcludedPostTreatment = excludedPostTreatment;
		_log.debug("Excluded PostTreatment Filter set as {}", excludedPostTreatment);
	}
    
    /**
     * Returns 0 when a job was claimed, 1 when no job is available and -1 on a MatrixException; the
     * claimed job is read through getChoosenJobId and WriteJSONResponseGetNextJob.
     */
    public int GetNextJobFromQueue() {
        _log.debug("GetNextJobFromQueue - start - with CheckTimeout flag [{}]", _bCheckTimeOut);
        int iResult = -1;
        
        try {
            // Define the list of attributes for single jobs
            StringList state_attr = new StringList();
            state_attr.add("-attribute[ENOJobPriority]");
            state_attr.add("originated");
            
            ENODOJobQuery queryObj = new ENODOJobQuery(_Context, state_attr);
            
            if (!_SiteID.isEmpty()) { //site filter used ?
            	queryObj.setFilterOnSiteID(_SiteID);
            }
            //Users not having Admin role should see only their jobs
            if(_bIsAdmin==false) {
            	// Non-admin callers can only claim jobs they own.
            	queryObj.setFilterOnOwner(_sUser);
            }
            
			if (_maxDataSize > -1) { // maxDataSize filter used ?
				queryObj.setFilterOnMaxDataSize(_maxDataSize);
			}

            queryObj.addSelectAttribute(getSelectList(false));
            
            //searching only for first jobMap in SUBMITTED and FAILED states
            StringList pre_status = new StringList();
            pre_status.add(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString());
            StringList post_status = new StringList();
            post_status.add(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString());
            // Both status lists hold only the submitted value, and the failed value is passed
            // alongside them; how they combine is decided inside ENODOJobQuery.
            queryObj.setFilterOnStatus(pre_status , ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString() , post_status);
            // Returns physical IDs; the attributes for each one are fetched per job below through
            // getDOJobAttributes.
            List<String> DOJobs_list = queryObj.getJobInfoBulk(100);
            _log.debug("ENODOJob Submitted/Failed list : {}", DOJobs_list);

            // Built once to count jobs that are already running; updateJobBO relies on the per-job
            // identifier filter set on it just before the call.
            ENODOJobQuery laljobQueryObj = new ENODOJobQuery(_Context);
            //LAL Filter on Job status: VAL RUNNING
            StringList state_running = new StringList();
            state_running.add(ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString());
            laljobQueryObj.setFilterOnENOJobStatus(state_running);
            //LAL.END
            
            _log.debug("streamID : {}", _StreamID);
            // A null list means no filter; each checker returns "keep" for null.
            List<String> streamIDList = _StreamID.isEmpty()?null:Arrays.asList(_StreamID.split(","));
            
            _log.debug("CADOrigin : {}", _CADOrigin);
            List<String> cadOriginList = _CADOrigin.isEmpty()?null:Arrays.asList(_CADOrigin.split(","));
            
            _log.debug("ExcludedPostTreatment : {}", _ExcludedPostTreatment);
            List<String> excludedPostTList = _ExcludedPostTreatment.isEmpty()?null:Arrays.asList(_ExcludedPostTreatment.split(","));
            
			/**
			 * For each JobMap - fetch attributes
			 */
            for (String jobMapPID: DOJobs_list) {
                
                Map<String,String> job_attrs = queryObj.getDOJobAttributes(jobMapPID);
                _log.debug("JOb map in filter queue : {}",job_attrs);

                String origin = job_attrs.get("name") ;
                // createCase is that of the job checked last, so of the claimed job
                ExactGeometryCreateCase = "false";
				// Filters run from the most to the least costly check, and only an exact 0 (or 1
				// for exclusion) skips a job, so a -1 from any checker lets the job go on to be
				// claimed.
				if(0==isInputReady(job_attrs)) {
					_log.info("cannot run job {} because input stream is not ready",origin);
					continue;
				}
                
				if(0==isForOutputStreamId(streamIDList, job_attrs)) {
					_log.info("cannot run job {} because output stream is not matching {}",origin, _StreamID);
					continue;
				}
				if(0==isForInputCADOrigin(cadOriginList, job_attrs)) {
					_log.info("cannot run job {} because CAD Origin is not matching {}",origin, _CADOrigin);
					continue;
				}
				if(1==isExcludedPostTreatment(excludedPostTList, job_attrs)) {
					_log.info("cannot run job {} because PostTreatment is excluded {}",origin, _ExcludedPostTreatment);
					continue;
				}
				
                // These keys must also be selected in getSelectList, or they come back missing
                // from job_attrs.
                String jobUniqueID = job_attrs.get("attribute[Server Unique Identifier]") ;
                String type = job_attrs.get("type");
                String rev = job_attrs.get("revision");
                String jobStatus = job_attrs.get("attribute[ENOJobStatus]");
                String ruleId = job_attrs.get("attribute[ENOBeforeExecuteAction]");
                if(ruleId==null) ruleId="";
                String siteId = job_attrs.get("attribute[ENOJobSiteID]");
                if(siteId==null) siteId="";
                String jobCategory = job_attrs.get("attribute[ENOJobCategory]");
                
                String jobPriority = job_attrs.get("attribute[ENOJobPriority]") ;
				int iJobPriority;
				try {
					// A missing or non-numeric priority falls back to 2. For example, "3" gives 3,
					// while "" or "high" gives 2.
					iJobPriority = Integer.parseInt(jobPriority);
				}
				catch(NumberFormatException nfe) {
					_log.debug("priority as Str : {} cannot be converted to integer",
							jobPriority);
					// set medium priority
					iJobPriority = 2;
				}

                String repSizeStr = job_attrs.get("attribute[ENOJobDataSize]") ;
				long repSize;
				try {
					// A missing or non-numeric size is stored as -1, which is also the value the
					// response writes for "no size".
					repSize = Long.parseLong(repSizeStr);
				}
				catch(NumberFormatException nfe) {
					_log.warn("DataSize as Str : {} cannot be converted to long",repSizeStr);
					_log.debug("jobMap={}",job_attrs);
					repSize = -1;
				}
				
				String createCase = job_attrs.get("attribute[ENOJobForceUpdate]") ;
					boolean forceUpdate;
					// Only a case-insensitive "true" sets forceUpdate; null or any other text
					// gives false.
					if("true".equalsIgnoreCase(createCase))  forceUpdate=true; else forceUpdate=false;
				


				// LAL Filter only on IDs of objects having ENOJobStatus VALRunning
                laljobQueryObj.setFilterOnObjectWithAttributeKeyAndValue("attribute[Server Unique Identifier]", jobUniqueID);
                
                _log.trace("Type [{}] Name [{}] Revision [{}] ENOJobStatus [{}] ENOJobCategory [{}]", type, origin, rev, jobStatus, jobCategory);
                _log.trace("siteId [{}] ruleId [{}] ENOJobPriority [{}] dataSize[{}]",siteId,ruleId,iJobPriority,repSize);

                //create a new ENODOJob object
                ENODerivedOutputJob dojob = new ENODerivedOutputJob(type, origin, rev, jobUniqueID, jobStatus);
                // The physical ID stored here is what getChoosenJobId and the response report as
                // job_physicalid.
                dojob.setAdditionalInformation(jobMapPID,
                                               job_attrs.get("attribute[ENOBatchInputParameters]"),
                                               job_attrs.get("attribute[ENOJobSource]"),
                                               job_attrs.get("attribute[ENOJobTarget]"),
                                               job_attrs.get("attribute[ENOJobUsage]"),
                                               job_attrs.get("attribute[ENOJobFamily]"));
                dojob.setCategory(jobCategory);
                dojob.setRuleId(ruleId);
                dojob.setSiteId(siteId);
                dojob.setJobPriority(iJobPriority);
				dojob.setRepSize(repSize);
				dojob.setForceUpdate(forceUpdate);
                
                // False means another job is already running on the same identifier or this job is
                // locked, so the loop tries the next candidate. Any other MatrixException leaves
                // the loop through the outer catch.
                if (updateJobBO(dojob, laljobQueryObj)) {
                    _chosenJob = dojob;
                    _log.debug("Chosen ENODOJob from queue : {}", _chosenJob);
                    // Stops at the first successful claim, so at most one job is marked running
                    // per call.
                    break;
                } else {
                    _log.debug("Chosen ENODOJob is unavailable, fetching next job ...");
                }
            }
            
            // Check for timed-out jobMap
            if (_bCheckTimeOut) {
                _log.debug("Create a new thread to check timeout of DOJobs");
                // A single-thread executor runs the sweep so that the caller is not held up by it.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // If timeout to be checked out asynchronously, create a new context so as not to impact the main transaction
                Context timeoutCheckCtx = _Context.getFrameContext("CheckDOJobTimeoutAsync");
                executor.submit(() -> {
                    try {
                        checkDOJobTimeout(timeoutCheckCtx);
                    }
                    catch (Exception ex) {
                        _log.error("ERROR => Exception in checkDOJobTimeout : ", ex);
                    }
                });
                // shutdown lets the submitted task finish but accepts no more; the method returns
                // without waiting for it.
                executor.shutdown();
            }
            
            // 0 means a job is ready to be written; 1 means none was claimed. The initial -1
            // survives only when a MatrixException reaches the catch.
            iResult = (_chosenJob == null) ? 1 : 0;
        }
        catch (MatrixException me) {
            _log.error("Error fetching next job from queue : ", me);
        }
        
        return iResult;
    }
    
    /**
     * Get the list of DO Job attributes to be coded in GetNext response
     * 
     * @param bIDsOnly
     *            If TRUE, only the status and start time attributes are returned.<br/>
     *            FALSE otherwise.
     * @return The <code>StringList</code> of the selectable attributes.
     */
    private StringList getSelectList(boolean bIDsOnly) {
        // Each attribute key that the loop and the filters read from job_attrs, plus physicalid
        // for deleteInvalidDOJob, appears in the full list, so keep it in step with them.
        StringList result = new StringList(16);
        result.add("attribute[ENOJobStatus]");
        result.add("attribute[ENOJobStartTime]");
        if (bIDsOnly) {
            return result;
        }
        result.add("physicalid");
        result.add("attribute[ENOJobUsage]");
        result.add("attribute[ENOJobPriority]");
        result.add("attribute[ENOJobSource]");
        result.add("attribute[ENOJobTarget]");
        result.add("attribute[ENOJobFamily]");
        result.add("attribute[Server Unique Identifier]");
        result.add("attribute[ENOBatchInputParameters]");
        result.add("attribute[ENOJobCategory]");
        result.add("attribute[ENOJobSiteID]");
        result.add("attribute[ENOBeforeExecuteAction]");
        result.add("attribute[ENOJobDataSize]");
		result.add("attribute[ENOJobForceUpdate]");
        return result;
    }
    
	// return 1 = excluded
	// 0 = non excluded
	// -1 = pb
	private int isExcludedPostTreatment(List<String> excludedPostTreatmentList, Map<String, String> job_attrs) {
		// An empty or absent exclusion list excludes nothing.
		if((excludedPostTreatmentList==null) || (excludedPostTreatmentList.size()==0))
			return 0;

		String batchParams = job_attrs.get("attribute[ENOBatchInputParameters]");

		_log.debug("isExcludedPostTreatment filter on excludedPostTreatment {}; batchParams = {}",excludedPostTreatmentList,
				batchParams);

		_log.debug("excludedPostTreatmentList : {}", excludedPostTreatmentList);

		//Parse Json data and find the value for the field "PostProcessingBatch" in batchData
		String postTreatmentNameForJob;
		
		{
			String postTreatmentID = "PostProcessingBatch";

			// This is a plain text search on the raw parameter string, not a JSON parse, so the
			// first occurrence of the name anywhere counts. A missing name means not excluded.
			int posProcBatchIndex = batchParams.indexOf(postTreatmentID);
			if (posProcBatchIndex < 0) {
				_log.error("{} not found in batchParams", postTreatmentID);
				return 0;
			}
	
			// The search starts one character past the name to step over its closing quote. For
			// {"PostProcessingBatch":"Foo"}, the name starts at 2 and has length 19, so the search
			// starts at 22, exactly where ':' is.
			final int posFirstPointAfterPosProcBatchIndex = 
					batchParams.indexOf(':', posProcBatchIndex + postTreatmentID.length() + 1);
	
			if (posFirstPointAfterPosProcBatchIndex < 0) {
				_log.error("':' not found in batchParams after {}", postTreatmentID);
				return -1;
			}
	
			final int startDoubleQuote = batchParams.indexOf('"', posFirstPointAfterPosProcBatchIndex + 1);
			final int endDoubleQuote = batchParams.indexOf('"', startDoubleQuote + 1);
			// Continuing the example, the quotes are found at 23 and 27, so substring(24, 27)
			// gives "Foo".
			postTreatmentNameForJob = batchParams.substring(startDoubleQuote + 1, endDoubleQuote);
			_log.debug("isExcludedPostTreatment forbideen posttreatment={}, Job PostProcessingBatch={}",excludedPostTreatmentList,
					postTreatmentNameForJob);
		}

		for(String oneExcluded: excludedPostTreatmentList) {
			// test equality
			if(oneExcluded.equalsIgnoreCase(postTreatmentNameForJob)) {
				_log.debug("isExcludedPostTreatment PostProcessingBatch matching (so exclude)");
				return 1;
			}
		}
		
		return 0;
	}
    
 // return 0 = not found (so not keep)
	// 1 = found (so keep)
	// -1 = pb
	private int isForOutputStreamId(List<String> streamIDList, Map<String, String> job_attrs) {
		// An empty or absent stream list keeps every job.
		if((streamIDList==null) || (streamIDList.size()==0))
			return 1;

		String batchParams = job_attrs.get("attribute[ENOBatchInputParameters]");

		_log.debug("IsForOutputStreamId filter on streamId {}; batchParams = {}",streamIDList,
				batchParams);

		_log.debug("streamIDList : {}", streamIDList);

		//Parse Json data and find the value for the field "outputStreamId" in batchData
		String jobStreamId;
		
		{
			String streamPropertyName = "outputStreamId";

			// A job without outputStreamId returns -1 here, which the caller treats as a match,
			// since it skips only 0.
			int streamIdInJobIndex = batchParams.indexOf(streamPropertyName);
			if (streamIdInJobIndex < 0) {
				_log.error("{} not found in batchParams", streamPropertyName);
				return -1;
			}
	
			// The value is extracted by the same quote scan as in isExcludedPostTreatment.
			final int posFirstPointAfPropName = batchParams.indexOf(':', streamIdInJobIndex + streamPropertyName.length() + 1);
	
			if (posFirstPointAfPropName < 0) {
				_log.error("':' not found in batchParams after {}", streamPropertyName);
				return -1;
			}

			final int startDoubleQuote = batchParams.indexOf('"', posFirstPointAfPropName + 1);
			final int endDoubleQuote = batchParams.indexOf('"', startDoubleQuote + 1);
			jobStreamId = batchParams.substring(startDoubleQuote + 1, endDoubleQuote);			
			_log.debug("isForOutputStreamId Requested outputStreamId={}, Job outputStreamId={}",streamIDList,
					jobStreamId);
		}
		
		for(String oneOutputStreamId: streamIDList) {
			// handle exception
			if(jobStreamId.equalsIgnoreCase(oneOutputStreamId)) {
				_log.debug("isForOutputStreamId StreamID matching");
				return 1;
			} else if((oneOutputStreamId.equalsIgnoreCase("STEP")||oneOutputStreamId.equalsIgnoreCase("CATPart")||oneOutputStreamId.equalsIgnoreCase("PDF"))
					&& jobStreamId.contains(oneOutputStreamId)) {
					// exception STEP <=> STEPof3DShape
					_log.debug("isForOutputStreamId StreamID matching");
					return 1;
			}
		}
		
		return 0;
	}
    
    /**
     * Matches the requested CAD origins against the job's ENOJobCategory. Returns 1 when no filter
     * is set or a value matches, and 0 when nothing matches.
     */
    private int isForInputCADOrigin(List<String> cadOriginList, Map<String, String> job_attrs) {
    	if((cadOriginList==null) || (cadOriginList.size()==0))
    		return 1;

		String inputCADOrigin = job_attrs.get("attribute[ENOJobCategory]");
		// A missing or empty category gives -1, and the caller does not skip the job for it.
		if ((inputCADOrigin == null) || inputCADOrigin.isEmpty()) {
			return -1;
		}
		
		_log.debug("isForInputCADOrigin filter on cadOrigin {}; inputCADOrigin = {}",cadOriginList,
				inputCADOrigin);
		
		for(String oneCADOrigin: cadOriginList) {
			// test equality
			if(inputCADOrigin.equalsIgnoreCase(oneCADOrigin)) {
				_log.debug("isForInputCADOrigin CADOrigin matching");
				return 1;
			}
		}
		
		return 0;
    }
    
	/**
	 * Returns 1 when the job can run now, 0 when it must wait or was deleted, and -1 when its
	 * parameters cannot be parsed. Inputs are checked in order, and the first one that is not
	 * ready stops the check.
	 */
	private int isInputReady(Map<String, String> job_attrs) {
        String batchParams = job_attrs.get("attribute[ENOBatchInputParameters]");
        
        _log.debug("IsInputReady batchParams = {}",
				batchParams);
		
		List<String> identifiers = new ArrayList<String>();
		
		// Default values of parameters if not present
		String inputStreamId = "authoring";
		String outputStreamId = "";	
		
		/** 
		 * Parse Json data and find the value for the field "inputs" in batchData
		 * repeat for all the field values in "inputs" 
		 * */
		try {
			// Parses the parameters as strict JSON, unlike the text scans in the other filters. A
			// non-string outputStreamId, inputStreamId or repId throws and ends in the -1 path.
			JsonReader jsonRdr = Json.createReader(new StringReader(batchParams));
			JsonObject jsonObj = jsonRdr.readObject();
			if(jsonObj == null){
		        return 1;
		    }
			
			if(jsonObj.getValueType() == JsonValue.ValueType.OBJECT)
			{
			
				JsonArray jsonArray = null;
				// Jobs without both stream keys are treated as ready and are not checked against
				// any stream.
				if (jsonObj.containsKey("outputStreamId")) {
					outputStreamId = jsonObj.getString("outputStreamId");
					_log.debug("OUTPUTSTREAMID={}", outputStreamId);
				} else {
					return 1;
				}
				
				if (jsonObj.containsKey("inputStreamId")) {
					inputStreamId = jsonObj.getString("inputStreamId");
					_log.debug("inputStreamId={}", inputStreamId);
				}
				else {
					return 1;
				}
				
				// exception
				if("authoring".equalsIgnoreCase(inputStreamId) && !"linkable".equalsIgnoreCase(outputStreamId)){
					// Authoring input going to any output other than linkable is ready without
					// checking a stream. The comparison ignores case here but not in the branches
					// further down.
					return 1;
				}
				
				int nbInputs = 0;
				if (jsonObj.containsKey("inputs")) {
					jsonArray = jsonObj.getJsonArray("inputs");
					nbInputs=jsonArray.size();	
				}
				
				// With no inputs array, or an empty one, the job's own Server Unique Identifier is
				// the only item checked.
				if (nbInputs == 0) {
					String identifier = job_attrs.get("attribute[Server Unique Identifier]");
					identifiers.add(identifier);
				} else if (nbInputs > 0) {
					_log.debug("No of Inputs in BatchParams = {}", jsonArray.size());
					int i = 0;
					while (i < jsonArray.size())
					{
						// Each entry of inputs must be an object with a string repId.
						identifiers.add(jsonArray.getJsonObject(i).getString("repId"));
						i++;
					}
						
				}
			}
						
		} catch (Exception e) {
			_log.debug("exception in isInputReady (parsing parameters)",e);
			return -1;
		} 
			
		int i=0;
		int nbIdentifiers = identifiers.size();
		_log.debug("nbIdentifiers={}",nbIdentifiers);
		boolean isRep;
		// The authoringvisu and linkable inputs are looked up as non-representations; every other
		// input stream is looked up with isRep true.
		if("authoringvisu".equalsIgnoreCase(inputStreamId)||"linkable".equalsIgnoreCase(inputStreamId)){
			isRep = false;
		}
		else
			isRep = true;
		// Looks up all identifiers in one call; the loop below only reads from the result.
		RepDerivedOutput repDO = (new ENODOM1Access()).ComputeForRepresentations(_Context, identifiers, isRep);
		IENODOStream stream;
		while(i < nbIdentifiers){
			String identifier = identifiers.get(i);

			/**
			 * Check first 
			 * if the rep doesn't exists then delete the job and return NOT ready
			 */
			_log.debug("asking StreamDescriptor for VPMRepresention  {}",identifier);
			
			// A missing authoring stream marks the job as invalid. The job is deleted and the
			// check reports not-ready, so the caller skips it.
			if (repDO.getAuthoringStream(identifier)== null) {
			    _log.error("Invalid DO Job - Rep {} doesn't exists in DB", identifier);
			    deleteInvalidDOJob(job_attrs);
				return 0;
			}
			
			// Visu input must exist, be synchronized, and have the format UDL or CGR (any case).
			if ("authoringvisu".equals(inputStreamId)) {
				stream = repDO.getAuthoringVisu(identifier);
				String format = stream!=null?stream.getFormat():null;
				if ((null == format) || (!stream.getSynchroStatus())) {
				    return 0;
				} else if(format.equalsIgnoreCase("UDL") || format.equalsIgnoreCase("CGR")) {
					// OK
				} else {
					_log.info("NOT supported input visu format {}",format);
					return 0;
				}
			} else if ("linkable".equals(inputStreamId)) {
				stream = repDO.getLinkable(identifier);		
				if ((null == stream) || (!stream.getSynchroStatus())) {
				    return 0;
				}
			} else if("authoring".equals(inputStreamId) && "linkable".equals(outputStreamId)) { // because exception
					stream = repDO.getLinkable(identifier);
					// This field is instance state, reset for each job checked: it is sent as
					// createCase in the response; "true" means no linkable stream exists yet.
					ExactGeometryCreateCase = (stream==null)?"true":"false";
					_log.debug("ExactGeometryCreateCase = {}",ExactGeometryCreateCase);
			} else {
				// Any other input stream name is looked up by that name and must exist and be
				// synchronized.
				stream = repDO.getRepDO(identifier, inputStreamId, null);
				if ((null == stream) || (!stream.getSynchroStatus())) {
				    return 0;
				}
			}
			
			i=i+1;
		}
		// Reached only when every identifier passed its check.
		return 1;
	}
	
	/**
	 * Delete the Job from DB when invalid DO Job detected
	 */
    private void deleteInvalidDOJob(Map<String, String> job_attrs)
    {
        _log.debug("deleteInvalidDOJob Start...");
        try {
            // Without a physical ID nothing is deleted. Failures are logged and swallowed, so the
            // caller still returns 0.
            String jobPhysicalId = job_attrs.get("physicalid");
            if (jobPhysicalId == null || jobPhysicalId.isEmpty()) {
                return;
            }
            String jobName = job_attrs.get("name");
            BusinessObject JobObj = new BusinessObject(jobPhysicalId);
            JobObj.remove(_Context);
            _log.info("Invalid DO Job deleted - {}..", jobName);
        }
        catch (Exception e) {
            _log.error("Exception in deleteInvalidDOJob", e);
        }
    }
	
	/**
	 * Runs on the executor thread with its own frame context. It first collects running jobs whose
	 * start time is older than timeOutInMs, then resubmits them all in one transaction.
	 */
	private void checkDOJobTimeout(Context context) throws MatrixException {
		_log.debug("checkDOJobTimeoutAsync - start");
		try {
			// The push is always matched by the pop in the finally block, even when the sweep
			// fails.
			ContextUtil.pushContext(context);
			_log.debug("checkDOJobTimeoutAsync - Context is successfully pushed.");
			// Add a filter to get only RUNNING jobMap
			ENODOJobQuery queryObj = new ENODOJobQuery(context);
			queryObj.addSelectAttribute(getSelectList(true));
			StringList state_attr = new StringList();
			state_attr.add(ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString());
			// filter on jobs in running state
			queryObj.setFilterOnENOJobStatus(state_attr);
			List<String> DOJobs_list = queryObj.getJobInfoBulk(0);
			_log.debug("ENODOJob running list : {}", DOJobs_list);
            // Check for timed-out jobMap
            int nbElements = DOJobs_list.size();
            List<String> timedOutDOJobs = new ArrayList<String>(nbElements);
            // Uses the same DateFormatUtil format that updateJobBO uses to write ENOJobStartTime,
            // so the stored text parses back.
            SimpleDateFormat stf = DateFormatUtil.initDateFormat(context);
            Long Systime = (new Date()).getTime();
			for (String jobString : DOJobs_list) {
                Map<String,String> job_attrs = queryObj.getDOJobAttributes(jobString);
			    
				// TODO: we should never have a job with a null or empty start time
				// because all DOJobs in status 'running' has a not null and not empty start time
				// so the test may be removed ?
                String startStr = job_attrs.get("attribute[ENOJobStartTime]");
                // A blank start time is skipped rather than counted as timed out.
                if (startStr.isEmpty()) {
                    _log.warn("silently skip a DOJob with no start time ??? jobId={}",jobString);
                    continue;
                }

                // A start time that does not parse throws, which aborts the whole sweep, so no job
                // is resubmitted.
                Date startDate = stf.parse(startStr);
                Long deltaInMillis = Systime - startDate.getTime();

                // With the default timeout, a job started 3 hours ago has a delta of 10,800,000
                // ms, which is more than 7,200,000 ms, so it is resubmitted; one started 90
                // minutes ago is kept.
                if (deltaInMillis > timeOutInMs)
                    timedOutDOJobs.add(jobString);
            }
			
			// Opens a write transaction only if none is active, so resubmitDOJob runs with commit
			// false and the single commit below covers every job.
			if (!context.isTransactionActive()) {
				_log.debug("Transaction has been started");
				context.start(true);
			}
            for (String job : timedOutDOJobs) {
                resubmitDOJob(context, job, false);
			}
            context.commit();
		}
		catch (Exception e) {
			// catch any exception to avoid it to propagate outside this method
			_log.error("ERROR: Exception while checking the job timeout asynchronously. Aborting the trasaction.", e);
			// Any failure, including from resubmitDOJob, rolls back every reset made in this
			// sweep.
			context.abort();
		} finally {
			ContextUtil.popContext(context);
			_log.debug("checkDOJobTimeoutAsync - Context is successfully popped.");
		}
		
		_log.debug("checkDOJobTimeoutAsync - end");
	}

	/**
	 * Puts a job back in the queue. It unlocks the job if needed, sets its status to submitted,
	 * clears its start time and moves its current state to submitted. The commit flag decides
	 * whether this call commits.
	 */
	public void resubmitDOJob(Context context, String job, boolean commit) throws MatrixException {
		BusinessObject DOJob = new BusinessObject(job);
		// Unlocking first releases the lock that updateJobBO placed when the job was claimed.
		if (DOJob.isLocked(context)) {
			 _log.trace("Unlocking DOJob {}", job);
			DOJob.unlock(context);
		}
		_log.debug("{} job is timed out: resetting it", job);
		AttributeList jobAttributes = new AttributeList();
		AttributeType typeStatus = new AttributeType("ENOJobStatus");
		AttributeType typeStart = new AttributeType("ENOJobStartTime");
		jobAttributes.add(new Attribute(typeStatus, ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString()));
		// The cleared start time keeps the job out of the next sweep's timeout calculation.
		jobAttributes.add(new Attribute(typeStart, ""));
		DOJob.setAttributeValues(context, jobAttributes);
		DOJob.current(context, ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString());
		if (commit) {
			context.commit();
		}
	}

    /**
     * Reads the timeout in whole minutes. An unset or empty variable gives 120; any other value
     * must parse as an int.
     */
    private static int getTimeOutInMinutes() {
        String timeOutStr = System.getenv("ENOJOB_TIMEOUT_MINUTES");
        int timeOutInMin = 0;
        if (timeOutStr != null && !timeOutStr.isEmpty()) {
            timeOutInMin = Integer.parseInt(timeOutStr);
        } else {
            timeOutInMin = 2*60;
        }
        return timeOutInMin;
    }
    
    /**
     * Use to update the BO DOJob
     * 
     * @param job
     *            the DO Job
     * @param laljobQueryObj
     *            Filter on jobs in RUNNING state and executed on the same rep
     * @return A boolean corresponding to whether the BO DOJob is updated with success
     * @throws MatrixException
     */
	private boolean updateJobBO(ENODerivedOutputJob job, ENODOJobQuery laljobQueryObj) throws MatrixException {
		// Claims one job. It returns false when any job with the same Server Unique Identifier is
		// already running or the object is locked, and true after locking the job and committing
		// its running status.
		_log.debug("Update DOJob BO - start");
		boolean result = false;
		try {
			// Counts running jobs matching the identifier filter set by the caller; one or more
			// blocks this claim so that two workers never process the same identifier at once.
			long bo_count = laljobQueryObj.getQueryCount();
			if (bo_count > 0) {
				_log.warn(" [{}] Jobs are already running on the same rep [{}]", bo_count, job.getJobIdentifier());
				return false;
			}
			else {
				// The same formatted timestamp goes into ENOJobStartTime, which the timeout sweep
				// reads, and into Start Date.
				AttributeList jobAttributes_BO = new AttributeList(4);
				AttributeType typeStatus = new AttributeType("ENOJobStatus");
				AttributeType typeStart = new AttributeType("ENOJobStartTime");
				AttributeType sActualStartTime = new AttributeType("Start Date");
				jobAttributes_BO.add(new Attribute(typeStatus, ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString()));
				Date startDate = new Date();
				SimpleDateFormat dateformat = DateFormatUtil.initDateFormat(this._Context);
				String starttime = dateformat.format(startDate);
				jobAttributes_BO.add(new Attribute(typeStart, starttime));
				jobAttributes_BO.add(new Attribute(sActualStartTime, starttime));
				_log.debug("updateJobBO - starting transaction");
				// Everything from the lock to the state change is one transaction; both the commit
				// and the abort paths end it.
				this._Context.start(true);
				ENODOCommon coObj = new ENODOCommon(_Context);
				// The object is opened by type, job name, revision "1" and the vault from
				// ENODOCommon, not by its physical ID.
				BusinessObject JobObj = new BusinessObject("ENODerivedOutputJob", job.getJobName(), "1", coObj.getVaultName());
				// A lock held by another claimer makes this job unavailable, so the transaction is
				// aborted and the next candidate is tried.
				if (!JobObj.isLocked(this._Context)) {
					_log.debug("Lock and Mark Job [{}] as running", job.getJobName());
					JobObj.lock(this._Context);
					JobObj.setAttributeValues(this._Context, jobAttributes_BO);
					JobObj.current(this._Context, ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString());
					this._Context.commit();
					result = true;
				}
				else {
					_log.debug("DOJob Business Object [{}] is locked!", job.getJobName());
					this._Context.abort();
					result = false;
				}
			}
		}
		catch (MatrixException e) {
			_log.error("ERROR: MatrixException in updateJobBO :: ", e);
			this._Context.abort();
			// A lock error can still arrive here when another claimer locks the object between the
			// check and the lock; matching this message text turns it into a normal false result.
			if (e.getMessage().contains("Business object locked")) {
				_log.warn("Warning: The Business Object [{}] is locked!", job.getJobName());
				return false;
			}
			// re-throw all other errors
			throw e;
		}
		
		_log.debug("Update DOJob BO - end");
		return result;
	}

	/**
	 * Writes the job claimed by GetNextJobFromQueue into joResp, or a status entry when no job was
	 * claimed. It returns 0 in both cases.
	 */
	public int WriteJSONResponseGetNextJob(JsonObjectBuilder joResp)
    {
		_log.debug(" WriteJSONResponseGetNextJob - entering");
        int iResult = 0;

		String origin = null;
		String job_Id = null;
		String jobIdentifier = null;
		String jobSource = null;
		String jobTarget = null;
		String jobUsage = null;
		String family_type = null;
		String jobCategory = null;
		String jobSiteId = null;
		String jobRuleId = null;
		Integer jobPriority = null;
		long repSize=-1;
		Boolean forceUpdate=false;

        if ((_chosenJob!=null)) {
			origin = _chosenJob.getJobName();
			job_Id = _chosenJob.getJobPhysicalid();
			jobIdentifier = _chosenJob.getJobIdentifier();
			jobSource = _chosenJob.getJobSource();
			jobTarget = _chosenJob.getJobTarget();
			jobUsage = _chosenJob.getJobUsage();
			family_type = _chosenJob.getFamilyType();
			jobCategory = _chosenJob.getCategory();
			jobSiteId = _chosenJob.getJobSiteId();
			jobRuleId = _chosenJob.getJobRuleId();
			jobPriority = _chosenJob.getJobPriority();
			repSize = _chosenJob.getRepSize();
			forceUpdate = _chosenJob.isForceUpdate();
        }

        if(_chosenJob!=null) {
			joResp.add("job_name",origin);
			joResp.add("job_physicalid", job_Id);

			JsonObjectBuilder modelIdentifierObjBuilder = Json.createObjectBuilder();
			if (family_type == null)
				family_type = "";
			// An empty, null or "NotSet" family type is reported as XCADModelRepReference.
			if (family_type.isEmpty() || family_type.equalsIgnoreCase("NotSet")) {
				family_type = "XCADModelRepReference";
			}
			modelIdentifierObjBuilder.add("type", family_type);
			modelIdentifierObjBuilder.add("id", jobIdentifier);
			joResp.add("model_identifier", modelIdentifierObjBuilder);

			joResp.add("source", jobSource);
			joResp.add("target", jobTarget);
			joResp.add("usage", jobUsage);
			joResp.add("category", jobCategory);
			joResp.add("siteId", jobSiteId);
			joResp.add("ruleId", jobRuleId);
			// Priority, size and forceUpdate are written as JSON strings, not as numbers or
			// booleans.
			joResp.add("priority", jobPriority.toString());
			joResp.add("repSize", Long.toString(repSize));
			// Carries the flag left by isInputReady for this job; it is "true" only when the
			// authoring-to-linkable check found no linkable stream.
			joResp.add("createCase", ExactGeometryCreateCase);
			joResp.add("forceUpdate", forceUpdate.toString());

			JsonObject batchParams = _chosenJob.getBatchParams();
			_log.debug("Batch parameters: {}", batchParams);
			joResp.add("batch_parameters",  batchParams);
		}
        else {
           _log.debug("No job response");
           // The response then holds only this status key and no job fields.
           joResp.add("status","No job available");
        }
		_log.debug(" WriteJSONResponseGetNextJob - exiting");
        return iResult;
    }

}
