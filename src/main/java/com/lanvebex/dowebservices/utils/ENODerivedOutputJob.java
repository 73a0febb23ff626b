package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one derived-output job: its type/name/revision, status and the data decoded from its JSON
 * batch parameters. Every String field is initialised to "" by the constructors, except _inputIds,
 * which stays null until decodeBatchParam runs.
 */
public class ENODerivedOutputJob 
{
	private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputJob.class);
	private String _JobType;
	private String _JobName;
	private String _JobRevision;
	private String _JobIdentifier;
	private ENODOWebServiceConstants.ENOJobStatus _JobStatus;
	private String _JobPhysicalid;
	private JsonObject _batchParams;
	private String _Source;
	private String _Target;
	private String _Usage = "";
	private String _RuleId = "";	// used when dealing with ruleId
	private String _SiteId = "";	// used when dealing with siteId
	/**
	 * Default priority is 2 unless setJobPriority overrides it.
	 */
	private Integer _Priority = 2;
	private String _FamilyType;
	private String _JobTitle;
	/**
	 * -1 means the rep size has not been set.
	 */
	private long _repSize = -1;
	private String converter = "";
	private String category = "";
	private String _JobMessage;
	private String _JobLogAsText;
	 private List<String> _inputIds;	
	 private String _inputStreamId;
	  private String _outputStreamId;		
	private boolean _forceUpdate = false;
	private String _JobCreationTime = "";
	private String _JobStartTime = "";
	private String _JobEndTime = "";
	
	/**
	 * constructor
	 * @param type : the job type
	 * @param name : the job name
	 * @param revision : job revision
	 * @param status : job status
	 * @param jobIdentifier : the Job IDentifier, used to gather jobs
	 */
	public ENODerivedOutputJob(String type, String name, String revision, String jobIdentifier, ENODOWebServiceConstants.ENOJobStatus status)
	{
		_JobType = type ;
		_JobName = name;		
		_JobRevision = revision ;
		_JobIdentifier = jobIdentifier;
		_JobStatus = status ;
		/* init values that need to be completed */
		_JobPhysicalid = "";
		// Stays null until setAdditionalInformation parses a batch-param string successfully, so
		// callers of getBatchParams must handle null.
		_batchParams = null; // json object that will be created only for the chosen job
		_JobMessage = "";
		_JobLogAsText = "";
		_Source = "";
		_Target = "";
		_Usage = "";
		_FamilyType = "";
		_JobTitle = "";
		converter = "";
		category = "";
		_inputStreamId = "";
		_outputStreamId = "";

	}
	
	/**
	 * constructor with status as string
	 * @param type : the job type
	 * @param name : the job name
	 * @param revision : job revision
	 * @param jobIdentifier : the Job IDentifier, used to gather jobs
	 * @param status : job status
	 */
	public ENODerivedOutputJob(String type, String name, String revision, String jobIdentifier, String status)
	{
		// Starts from VAL_CREATED; if the string matches no status name, setJobStatus(String)
		// returns false and the job stays VAL_CREATED.
		this(type, name, revision, jobIdentifier, ENODOWebServiceConstants.ENOJobStatus.VAL_CREATED);
		setJobStatus(status) ;
	}
	
	/**
	 * 
	 * @param name
	 * @param physicalid
	 */
	public ENODerivedOutputJob(String name, String physicalid)
	{
		_JobType = "";
		_JobName = name;		
		_JobRevision = "" ;
		_JobIdentifier = "" ;
		_JobStatus = ENODOWebServiceConstants.ENOJobStatus.VAL_CREATED ;
		/* init values that need to be completed */
		_JobPhysicalid = physicalid;
		_batchParams = null; // json object that will be created only for the chosen job
		_JobMessage = "";
		_JobLogAsText = "";
		_Source = "";
		_Target = "";
		_Usage = "";
		_FamilyType = "";
		_JobTitle = "";
		converter = "";
		category = "";
		_inputStreamId = "";
		_outputStreamId = "";

	}
	
	/**
	 * setJobMessage
	 * @param s
	 */
	public void setJobMessage(String s)
	{
		_JobMessage = s;
	}

	/**
	 * getter for the job message 
	 * @return
	 */
	public String getJobMessage()
	{
		return _JobMessage;
	}

	/**
	 * get the repSize
	 * @return
	 */
	public long getRepSize(){
		return _repSize;
	}

	/**
	 * set the repSize
	 * @param repSize
	 */
	public void setRepSize(long repSize){
		_repSize = repSize;
	}
	
	/**
	 * setLog
	 * @param s
	 */
	public void setJobLogAsText(String s)
	{
		_JobLogAsText = s;
	}
	
	/**
	 * getter for the job log 
	 * @return
	 */
	public String getJobLogAsText()
	{
			return _JobLogAsText;
	}
	
	/* 
	 * helper : extract computer name from the job log 
	 */
	public String extractComputerNamefromJoblog()
	{
		String sComputerName = "";
		
		// Reads the text between the first '[' and the next ']' after the report marker, e.g.
		// "...Path of conversion report [PC01] ..." gives "PC01". Returns "" whenever a bracket or
		// the marker is not found.
		int ind  = _JobLogAsText.indexOf("Path of conversion report");
		// A marker found before index 3, including at index 0, is treated the same as not found.
		if (ind <3) return sComputerName;
		
		int indstart = _JobLogAsText.indexOf('[', ind );
		// indexOf starts at ind, and ind is at least 3 here, so indstart is either -1 or at least
		// 3; this only rejects -1.
		if (indstart <3) return sComputerName;
		
		int indend = _JobLogAsText.indexOf(']',indstart );
		if (indend <1) return sComputerName;
		
		// Brackets next to each other give "".
		sComputerName = _JobLogAsText.substring(indstart + 1, indend);
		
		return sComputerName;
	}// extractComputerNamefromJoblog
	
	/**
	 * initialize physicalid and batchparam of the chosen job
	 */
	public void setAdditionalInformation(String sPhysicalId, String sBatchParam, String sSource, String sTarget, String sUsage, String sFamilyType)		
	{ 

		// These plain fields are assigned before parsing, so they stay set even when the JSON
		// below fails.
		_JobPhysicalid = sPhysicalId;
		_Source = sSource;
		_Target = sTarget;
		_Usage = sUsage;
		_FamilyType = sFamilyType;
		try {
			// Any parse or decode failure is logged and swallowed, which can leave _batchParams
			// set while the decoded stream ids and inputs keep earlier values.
			JsonReader reader = Json.createReader(new StringReader(sBatchParam));
			_batchParams = reader.readObject();
			
			if(_batchParams != null){
				// The count or error code returned here is discarded.
				decodeBatchParam(_batchParams);
			}
		} catch (JsonException jex) {
			_log.error(" ERROR: JsonException : Can not read JSON Input Stream batch parameters ", jex);
		}catch (IllegalStateException isex) {
			_log.error(" IllegalStateException : Can not read JSON Input Stream batch parameters ", isex);
		}catch(Exception e){
			_log.error("failed to decode json batchParams for this DOJob", e);
		}

		return;
	}// setAdditionalInformation
	
	/**
	 * Output is returned by appending to the caller's buffers, so the buffers should be empty on
	 * entry.
	 */
	public void getJobTNR(StringBuffer type, StringBuffer name, StringBuffer revision)
	{
		type.append(_JobType);
		name.append(_JobName);
		revision.append(_JobRevision) ;
	}
	
	public String getJobIdentifier()
	{
		return _JobIdentifier ;
	}
	
	public void setJobStatus(ENODOWebServiceConstants.ENOJobStatus status)
	{
		_JobStatus = status;
	}

	
	/**
	 * Matches against each status's toString(); returns false and leaves the status unchanged when
	 * nothing matches, including for null.
	 */
	public boolean setJobStatus(String status)
	{
		for (ENODOWebServiceConstants.ENOJobStatus s : ENODOWebServiceConstants.ENOJobStatus.values()) {
			if(s.toString().equals(status)){
				setJobStatus(s);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * set the job usage
	 * @param sUsage
	 */
	public void setJobUsage(String sUsage)
	{
		_Usage = sUsage;
	}
	
	/**
	 * set the job priority
	 * @param priority
	 */
	public void setJobPriority(Integer priority)
	{
		_Priority = priority;
	}
	

	public ENODOWebServiceConstants.ENOJobStatus getJobStatus()
	{
		return _JobStatus;
	}
	
	
	public String getJobName()
	{
		return _JobName ;
	}

	public String getJobPhysicalid()
	{
		return _JobPhysicalid;
	}
	
	public String getFamilyType()
	{
		return _FamilyType;
	}
	
	public String getJobSource()
	{
		return _Source;
	}
	

	public String getJobTarget()
	{
		return _Target;
	}
	

	public String getJobUsage()
	{
		return _Usage;
	}
	
	
	public String getJobRuleId()
	{
		return _RuleId;
	}
	
	public String getJobSiteId()
	{
		return _SiteId;
	}

	public int getJobPriority()
	{
		// Unboxes _Priority, so a null passed to setJobPriority throws here.
		return _Priority;
	}

	public String getJobTitle()
	{
		return _JobTitle;
	}

	
	public JsonObject getBatchParams() {
		return _batchParams;
	}

	public String getConverter() {
		return converter;
	}

	public void setConverter(String converter) {
		this.converter = converter;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setRuleId(String ruleId) {
		_RuleId = ruleId;
	}
	public void setSiteId(String siteId) {
		_SiteId = siteId;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	
	public  String getInputStreamId() {
			return _inputStreamId;
		}
	
	public void setInputStreamId(String _inputStreamId) {
			this._inputStreamId = _inputStreamId;
		}
	
	public  String getOutputStreamId() {
			return _outputStreamId;
		}

	public void setOutputStreamId(String _outputStreamId) {
			this._outputStreamId = _outputStreamId;
		}

	public boolean isForceUpdate() {
		return _forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		_forceUpdate = forceUpdate;
	}

	public void setJobSource(String source) {
		_Source = source;
	}

	public void setJobTarget(String target) {
		_Target = target;
	}

	public void setFamilyType(String familyType) {
		_FamilyType = familyType;
	}

	public String getJobCreationTime() {
		return _JobCreationTime;
	}

	public void setJobCreationTime(String creationTime) {
		_JobCreationTime = creationTime;
	}

	public String getJobStartTime() {
		return _JobStartTime;
	}

	public void setJobStartTime(String startTime) {
		_JobStartTime = startTime;
	}

	public String getJobEndTime() {
		return _JobEndTime;
	}

	public void setJobEndTime(String endTime) {
		_JobEndTime = endTime;
	}

	/**
	 * @return the repIds decoded from the batch parameters, null before decodeBatchParam
	 */
	public List<String> getInputIds() {
		return _inputIds;
	}

	  /**
	   *
	   * This method parses the Derived Output batch params and decodes the input ids.
	   *
	   * @return int number of detected configuration(s) in the batch params or an error code as negative value
	   */
	  public int decodeBatchParam(JsonObject batchParam) 
	  {
	    if (null == batchParam)
	    {
	      return -1; // no batch params to go on with.
	    }
	    // _inputIds is reset before any checks, so an early error return leaves it empty rather
	    // than keeping earlier inputs.
	    _inputIds = new ArrayList<String>();
	    String paramsVersion = null;
	    try
	    {
	      if (JsonValue.ValueType.OBJECT != batchParam.getValueType())
	      {
	        return -2; // batch params are not a JSON object
	      }

	      // getString throws when the key is missing, so an absent "version" ends as -10, not -5.
	      paramsVersion = batchParam.getString("version");
	      if(! "2.0".equals(paramsVersion)) {
	    	  _log.error("Unsupported version of batchParams:{}",paramsVersion);
	    	  return -5;
	      }

	      // an empty inputStreamId defaults to "authoring"
	      _inputStreamId = batchParam.getString("inputStreamId");

	      if(null == _inputStreamId || _inputStreamId.isEmpty()) {
	    	  // An empty inputStreamId falls back to "authoring". A missing key throws instead and
	    	  // returns -10.
	    	  _inputStreamId = "authoring";
	      }
	      // outputStreamId is required and has no default; when it is missing, _inputStreamId has
	      // already been overwritten before the -10 return.
	      _outputStreamId = batchParam.getString("outputStreamId");


	      _log.debug("version={}; inputStreamId={}; outputStreamId={}", 
	    		  	paramsVersion,
	    		  	_inputStreamId,
	    		  	_outputStreamId 
	    		  	);
	      
	      // A missing "inputs" only logs a warning and returns 0.
	      if(!batchParam.containsKey("inputs")) {
	    	  _log.warn("missing {}","inputs");
	      } else {
	    	  JsonArray jaInputs = batchParam.getJsonArray("inputs");
	    	  int nbInputs = jaInputs.size();

	    	  //look for inputs
	    	  if( nbInputs > 0)
	    	  { 
	    		  _log.debug("No of Inputs in BatchParams = {}", nbInputs);

	    		  for(int i = 0; i < nbInputs; ++i)
	    		  {

	    			  // Duplicate repIds are kept, so the count includes them.
	    			  String configId = jaInputs.getJsonObject(i).getString("repId");

	    			  _inputIds.add(configId);
	    		  }
	    	  }
	      }
	      
	    } catch (Exception e) {
	      return -10; // unexpected error
	    }

	    // _inputIds is always non-null here because it was set above.
	    int numberOfConfigurations = (_inputIds == null ? 0: _inputIds.size() );
	    _log.debug("nb configurations in the family={}",numberOfConfigurations);
	    return numberOfConfigurations;
	  } // decodeBatchParam
	  
	
	  
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("Job [TNR:\"" + _JobType + " " + _JobName + " " + _JobRevision + "\" id:\"" + _JobIdentifier + "\" status:\"" + _JobStatus + "\"]");
		s.append(", siteId=").append(_SiteId);
		s.append(", ruleId=").append(_RuleId);
		s.append(", priority=").append(_Priority);
		s.append(", category=").append(category);
		
		s.append(", repSize=").append(getRepSize());

		// Throws NullPointerException if a constructor was given a null physicalid.
		if (!_JobPhysicalid.isEmpty())
		{
			s.append(" Info: physicalid: " + _JobPhysicalid + " batchParams: " + _batchParams);
		}
		
		if (!_JobMessage.isEmpty())
		{
			s.append(" Info: job message: ").append(_JobMessage);
		}
		
		if (!_JobLogAsText.isEmpty())
		{
			s.append(" Info: log: ").append(_JobLogAsText);
		}
		return s.toString();
	}// toString
	

}// end class ENODerivedOutputJob
