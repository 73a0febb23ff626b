package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.analytics.ENODOUsageAnalyticsRequestManager;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;
import com.lanvebex.dojobservices.DOJobInfo;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import matrix.db.Attribute;
import matrix.db.AttributeItr;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ENODOWebServiceUpdateJob extends ENODOWebServiceBase
{
	/**
	 * This class updates a job after the completion notification of the job.
	 * The job business object must be in a running state; the following attributes
	 * are then updated:
	 *  <li>set status   &quot;Succeeded&quot;, &quot;Failed&quot; or &quot;Submitted&quot;
	 *  <li>set Completion Status
	 *  <li>set Progress Percent 100 (0 for a submitted job) <li>set Error Message
	 *  <li>Add a file to the job with the log text
	 */
	private static final Logger _log = LoggerFactory.getLogger(ENODOWebServiceUpdateJob.class);
	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized getTmpSubDir,
	 * so any new use must also hold that lock. The pattern yields names like
	 * 2024-01-31_14-05-09.123, so two calls in the same millisecond give the same folder.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
	static final String LOGFileName = "Log";
	static final String ERRFileName = "err";
	static final String slash = "/";
	/**
	 * Set by UpdateJobBOAfterCompletion: true for completed, succeeded or partial, false for
	 * failed or submitted, and left unchanged for any other status.
	 */
	Boolean _updateSuccess = false;
	ENODerivedOutputJob _jobToUpdate = null;
	DOJobInfo _DOjobToUpdate = null;
	/**
	 * Empty means there is no err file to upload. It is only replaced when the payload has an
	 * "err" key.
	 */
	String _errFileContent = "";
	/**
	 * Only set through setRequestFromDFC. pushToAnalytics returns without sending anything while
	 * this is false.
	 */
	Boolean bRequestFromDFC = false;

	public void setRequestFromDFC() {
		bRequestFromDFC = true;
	}
	
	public ENODOWebServiceUpdateJob(Context inContext) {
		super(inContext);
	}

	
	/**
	 * @return "NOJOB" if there is no job to update
	 */
	public String getJobId() {
		// This sentinel is also what callers get before a successful parse, or after a parse that
		// stopped on missing keys.
		return (_jobToUpdate==null)?"NOJOB":_jobToUpdate.getJobIdentifier();
	}

	
	/**
	 * Load the JSON Object of the request and read the job attributes
	 * @param httpRequest
	 * @return 0 if parsed, 1 if it can not parse the input or attributes are missing
	 * @throws IllegalStateException
	 * @throws JsonException
	 */
	public int ParseJsonUpdateRequest( HttpServletRequest httpRequest)throws IllegalStateException,JsonException {
		_log.debug(" ParseJsonUpdateRequest - entering");
		// This stays -1 when the payload is not a JSON object, so callers can tell that case apart
		// from 1, which means missing keys or unreadable JSON.
		int istatus = -1;
		// check for new job line
		JsonObject jsonJobLine = parseInputPayload(httpRequest);
		
		if (jsonJobLine == null) {
			return 1;
		}
		
		// getString throws ClassCastException, not JsonException, when a key holds a non-string
		// value. That exception is not caught here and reaches the caller.
		try {
			
			// check that the payload is a JSON object
			if ( jsonJobLine.getValueType() == JsonValue.ValueType.OBJECT )
		    {
				//Set attributes for the job to be updated.
				if ( jsonJobLine.containsKey("job_name")&&
						jsonJobLine.containsKey("job_physicalid")&&
						jsonJobLine.containsKey("completion_status")){
					// All three keys must be present before the job is built. An earlier failure
					// leaves _jobToUpdate null, and the later steps then report no job.
					String jobName=jsonJobLine.getString("job_name");
					String jobphysicalid=jsonJobLine.getString("job_physicalid");
					String JobStatus= jsonJobLine.getString("completion_status");
					_jobToUpdate= new ENODerivedOutputJob(jobName,jobphysicalid);
					_jobToUpdate.setJobStatus(JobStatus);
					if ( jsonJobLine.containsKey("message")) {
						String Message=jsonJobLine.getString("message");
						_jobToUpdate.setJobMessage(Message);
					}
					if ( jsonJobLine.containsKey("log")) {
						String joblog=jsonJobLine.getString("log");
						_jobToUpdate.setJobLogAsText(joblog);
					}
					if ( jsonJobLine.containsKey("err")) {
					     _errFileContent= jsonJobLine.getString("err");
					}

					if ( jsonJobLine.containsKey("usage")) {
						String usage=jsonJobLine.getString("usage");
						_jobToUpdate.setJobUsage(usage);
					}

					istatus = 0;
					
		        }
				else {
					istatus = 1; // 1 missing attributes  
				}
		    }
		} catch ( JsonException eje) {
			_log.error(" ERROR: JsonException : Can not read JSON Object attributes", eje );
			return 1; 
		}
		_log.debug(" ParseJsonUpdateRequest - exiting");
		return istatus;
	}
	
	
	/**
	 * Synchronized on the class because the shared static dateFormat is not thread-safe. The result
	 * is rootPath plus a millisecond timestamp, which is not unique across processes.
	 */
	private static synchronized String getTmpSubDir(String rootPath){
		Date d = new Date();
		return rootPath+slash+dateFormat.format(d);
	}
	
	/**
	 * Write the given text to a temporary file and check it in to the job BO
	 * jobBO			the jobBO input 
	 * @return 0 OK, 1 temporary folder not created, -1 check-in error
	 */
	private int addTXTFileToJobBO(BusinessObject jobBO,String fileFormat, String text) throws MatrixException, IOException {
		_log.debug(" AddLogToJobBO - entering");
		int iResult = -1;
		// 1. Generate a temporary file with job Log in a temp folder
		String tmpdir=getTmpSubDir(System.getProperty("java.io.tmpdir"));
		File tmpfolderfile = new File(tmpdir);
		String relativePath = "export_log.txt"; 

		_log.debug("Create temp folder: {}", tmpdir);
		// create the folder
		if (tmpfolderfile.mkdir()) {
			String strFilePath = tmpdir + slash+ relativePath;
			try (FileWriter writer_objet = new FileWriter(strFilePath);) {
				_log.debug("Write in file: {}", strFilePath);
				writer_objet.write(text);
				writer_objet.flush();
				
				// 2. checkin the temporary file to the job BO with the given format
				jobBO.checkinFile( _Context,true,true,"", fileFormat, relativePath, tmpdir);
				iResult = 0;
				
				_log.debug("Delete temporary file");
				// 3. delete the temporary
				File fileToDelete = new File(strFilePath);
				// Deletion only happens after a successful checkin. If checkin throws, the file
				// and the folder stay in the temp directory.
				fileToDelete.delete();
				tmpfolderfile.delete();
			}
			catch( MatrixException bex){
				_log.error(" Add log to job BO ", bex );
			}catch( IOException e1){
				_log.error(" Add log to job BO ", e1 );
			}
		}
		else{
			iResult = 1;
		}
		_log.debug(" AddLogToJobBO - exiting");
		return iResult;
	}
	
	/**
	 * update the job business object
	 * Set the attributes 
	 * Write the job log to the job
	 * Set the current from 'running' to 'completed' or 'submitted'
	 * @throws MatrixException
	 *  @return int 0 OK, -1 error during the update, 1 job missing or not running
	 */
	public int UpdateJobBOAfterCompletion() throws MatrixException {
		_log.debug(" UpdateJobBOAfterCompletion - entering");

		int istatus = -1;

		if (_jobToUpdate != null) {
			_log.debug("Job to update: {}", _jobToUpdate);
			String jobPhysicalid = _jobToUpdate.getJobPhysicalid();
		
			try {
				BusinessObject jobBO = new BusinessObject(jobPhysicalid);
				// The transaction is started only if none is active. A commit follows whatever
				// status is reached below, but a MatrixException skips the commit and leaves the
				// transaction to the caller.
				if (jobBO.exists(this._Context)) {
					if (! this._Context.isTransactionActive()) {
						_log.debug("transaction restarted");
						this._Context.start(true);
					}

					_log.debug("Mark Job {} as completed", jobPhysicalid);
					_log.debug("Lock Job");
					// The lock is taken before the status read, so the check for the running state
					// and the write happen under the same lock.
					jobBO.lockForUpdate(_Context);
					Attribute jobStatus = jobBO.getAttributeValues(this._Context, "ENOJobStatus", true);

					if (jobStatus != null) {
						String jobStatusValue = jobStatus.getValue();
						// only update a running job: failsafe:
						if (jobStatusValue.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString())) {
							
							// NullPointerException if the job status was parsed as null. The
							// generic catch turns it into -1.
							String ENOJobStatus = _jobToUpdate.getJobStatus().toString();
							String JobMessage = _jobToUpdate.getJobMessage();
							String JobUsage = _jobToUpdate.getJobUsage();

							// The capacity is a hint only. Up to 6 attributes may be added:
							// status, error message, usage, progress, completion and executor.
							AttributeList attributeList = new AttributeList(6);
							AttributeType ENOJobStatusVaulType = new AttributeType("ENOJobStatus");							
							AttributeType completionStatusTyp = new AttributeType("Completion Status");
							AttributeType progressPercentTyp = new AttributeType("Progress Percent");
							AttributeType errorMessageTyp = new AttributeType("Error Message");
							AttributeType ExecutorType = new AttributeType("ENOJobExecutor");
							AttributeType JobUsageType = new AttributeType("ENOJobUsage");
							attributeList.add(new Attribute(ENOJobStatusVaulType, ENOJobStatus));

							
							String latestProgress =  "100";
							String completionStatus = ENODOWebServiceConstants.ENOJobStatus.VAL_COMPLETED.toString();
							// An unknown status matches no branch, so Completion Status is written
							// as an empty string while the state still moves to completed.
							StringBuilder jobStatusBuff = new StringBuilder();

							if( ENOJobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_COMPLETED.toString())
									|| ( ENOJobStatus.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_SUCCEEDED.toString()))){
								_log.debug("Job is completed");
								jobStatusBuff.append(ENODOWebServiceConstants.ENOJobStatus.VAL_SUCCEEDED.toString());
								_updateSuccess = true;
							}
							else if( ENOJobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString()) ){
								_log.debug("Job is failed");
								jobStatusBuff.append(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString());
								// add error message
								attributeList.add(new Attribute(errorMessageTyp, JobMessage));
								_updateSuccess = false;
							}
							else if( ENOJobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString()) ){
								_log.debug("Job is Submitted");
								// A submitted job gets completion "none", progress 0 and the
								// submitted state instead of the completed one.
								jobStatusBuff.append(ENODOWebServiceConstants.ENOJobStatus.VAL_NONE.toString());
								// add error message and usage
								attributeList.add(new Attribute(errorMessageTyp, JobMessage));
								attributeList.add(new Attribute(JobUsageType, JobUsage));

								latestProgress = "0";
								_updateSuccess = false;
								completionStatus = ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString();
							}
							else if( ENOJobStatus.equalsIgnoreCase(ENODOWebServiceConstants.ENOJobStatus.VAL_PARTIAL.toString()) ){
								// partially failed job : set succeeded:
								_log.debug("Job is partially failed");
								jobStatusBuff.append(ENODOWebServiceConstants.ENOJobStatus.VAL_SUCCEEDED.toString());
								_updateSuccess = true;
							}
							
							// Set progress / completion and job status
							attributeList.add(new Attribute(progressPercentTyp, latestProgress));
							attributeList.add(new Attribute(completionStatusTyp, jobStatusBuff.toString()));
							_jobToUpdate.setJobStatus(jobStatusBuff.toString());
							
							String JobLog = _jobToUpdate.getJobLogAsText();
							if( JobLog!= null && ! JobLog.isEmpty()) {
								// upload as job log (format=txt):
								istatus=addTXTFileToJobBO(jobBO, LOGFileName, JobLog);
								// upload also in job attributes : 
								String computername = _jobToUpdate.extractComputerNamefromJoblog();
								_log.debug("JobLog=\n{}\ncomputername={}",JobLog,computername);
								attributeList.add(new Attribute(ExecutorType, computername)); // extract name from joblog

							}

							if( !_errFileContent.isEmpty() ) {
								// upload as err file (format=txt):
								int uplstatus=addTXTFileToJobBO(jobBO, ERRFileName, _errFileContent);
								_log.debug("Uploaded an err file. status={},\n content={}",uplstatus,_errFileContent);
							}

							// Attributes are written before the state change. If the state
							// transition throws, the attributes may already be set inside the
							// uncommitted transaction.
							jobBO.setAttributeValues(this._Context, attributeList);
							//set job in completed
							jobBO.current(this._Context, completionStatus);
							if( jobBO.isLocked( this._Context)  ){
								_log.trace("Unlocking DOJob {}",jobPhysicalid);
								jobBO.unlock( this._Context);
							}
							istatus = 0;
						}
						else {
							_log.error("unexpected ENOJobStatus= {}",jobStatusValue);
							istatus = 1; 
						}
						
					}
					else {
						istatus = 1; 
					}
					// The commit also runs when istatus is 1, which releases the lock taken above
					// without any attribute changes.
					_Context.commit();
					if( istatus==0) 
						pushToAnalytics(_Context,jobBO,_jobToUpdate);
				}
				else {
					istatus = 1; // job doesn't exist
					_log.error("DO Job {} doesn't exists", jobPhysicalid);
				}
			}
			catch( MatrixException bex){
				_log.error(" Error updating job after completion {}",jobPhysicalid, bex );
			}
			catch (Exception ex) {
				_log.error(" Error updating job after completion{}",jobPhysicalid, ex );
			}
		}
		else {
			_log.error("no Job to update ");
			istatus = 1; 
		}

		_log.debug(" UpdateJobBOAfterCompletion - exiting with istatus={}",istatus);
		return istatus;
	}
	
	public int WriteJSONResponseUpdateJobAfterCompletion(JsonObjectBuilder job_builder){	
		_log.debug(" WriteJSONResponseUpdateJobAfterCompletion - entering");

		
		// Always returns 1 when parsing left no job. The builder is then unchanged.
		int res=1; // 1 => no job to update
		if( _jobToUpdate!= null) {
			job_builder.add("job_name", _jobToUpdate.getJobName());
			job_builder.add("status","updated");
			res=0;
		}
		
		_log.debug(" WriteJSONResponseUpdateJobAfterCompletion - exiting");
		return res;
	}

	public int WriteJSONResponseErrorMessage(String errorMessage,JsonObjectBuilder job_builder){
		_log.debug(" WriteJSONResponseErrorMessage - entering with msg {}", errorMessage);
		int res=0;
		//add field error in json
		job_builder.add("error",errorMessage);
	
		if( _jobToUpdate!= null) {
			job_builder.add("job_name", _jobToUpdate.getJobName());
		}
		
		_log.debug(" WriteJSONResponseErrorMessage - exiting");
		return res;
	}
	
	public void pushToAnalytics(Context ctx,BusinessObject completedJobBO, ENODerivedOutputJob job) {
        try {
            // only requests coming from DFC are pushed
            if( !bRequestFromDFC ) {
            	_log.debug("pushToAnalytics - Request not from DFC");
            	return;
            }
            _log.debug("DFC pushToAnalytics Start... ");
            String tenant = ctx.getTenant();

            // A missing, empty or ONPREMISE tenant is treated as not cloud, and nothing is sent.
            if( tenant==null || tenant.isEmpty() || tenant.equals("") || tenant.equalsIgnoreCase("ONPREMISE")) {
                _log.debug("pushToAnalytics - Tenant not found ({}), not Cloud - no need to push data to analytics",tenant);
                return;
            }

            job.setJobCreationTime(completedJobBO.getCreated(ctx));

            StringList attributeList = new StringList();
            attributeList.add("ENOJobStartTime");
            attributeList.add("ENOJobCategory");
            attributeList.add("ENOJobSource");
            attributeList.add("ENOJobTarget");
            attributeList.add("ENOBatchInputParameters");
            attributeList.add("ENOJobFamily");


            // The loop checks names case-insensitively. An attribute missing from the object
            // simply leaves the matching job field unset.
            AttributeList jobAttr = completedJobBO.getAttributeValues(ctx, attributeList, true);
            AttributeItr jobAttrItr = new AttributeItr(jobAttr);

            while(jobAttrItr.next()) {
                Attribute curAttr = jobAttrItr.obj();
                String attributeName = curAttr.getName();
                String attributeValue = curAttr.getValue();

                _log.debug("pushToAnalytics attributeName {}, attributeValue {}", attributeName, attributeValue);
                if( attributeName.equalsIgnoreCase("ENOJobStartTime")) {
                    job.setJobStartTime(attributeValue);
                }
                if( attributeName.equalsIgnoreCase("ENOJobCategory")) {
                    job.setCategory(attributeValue);
                }
                if( attributeName.equalsIgnoreCase("ENOJobSource")) {
                    job.setJobSource(attributeValue);
                }
                if( attributeName.equalsIgnoreCase("ENOJobTarget")) {
                    job.setJobTarget(attributeValue);
                }
				if( attributeName.equalsIgnoreCase("ENOJobFamily")) {
                    job.setFamilyType(attributeValue);
                }
				if(attributeName.equalsIgnoreCase("ENOBatchInputParameters")) {
					// A value that is not a JSON object makes readObject throw. The outer catch
					// logs it and skips the insert entirely.
					JsonReader reader = Json.createReader(new StringReader(attributeValue));
                    JsonObject JobLineObj = reader.readObject();
                    job.decodeBatchParam(JobLineObj);
			    }
            }
            // The modification time is read after the commit, so it reflects this update.
            job.setJobEndTime(completedJobBO.getModified(ctx));
            _log.debug("Job to push {}", job.toString());
            ENODOUsageAnalyticsRequestManager dfcObj = new ENODOUsageAnalyticsRequestManager();
            dfcObj.insertData(job, tenant);
        }
        catch(Exception ex) {
            _log.error("Exception in DerivedOutput pushToAnalytics", ex);
        }
	}
}
