package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonParsingException;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODOWebServiceGetNextJob extends ENODOWebServiceBase {

	/**
	 * Constructor
	 * 
	 * @param c
	 *            context
	 */
	public ENODOWebServiceGetNextJob(Context c) {
		super(c);
		// The timeout check is off by default and is enabled only by SetTimeOut.
		_bCheckTimeOut = false;
		_JobManager = new ENODerivedOutputJobManager();
		enoDO = new ENODOCommon(c);
	}

	/**
	 * Set the timeout check flag
	 */
	public void SetTimeOut() {
		_bCheckTimeOut = true;
	}

	private boolean _bCheckTimeOut;
	private ENODOCommon enoDO = null;

	/**
	 * Build MQL command to query all the jobs.
	 * <p>
	 * The command queries all the Derived Output jobs of the vault matching
	 * the where clause, ordered by origination date, and returns the
	 * selected attributes in JSON format.
	 * 
	 * @return the MQL GetAllJobs command
	 */
	private StringBuffer BuildMqlCommandGetAllJobs() {
		_log.debug(" BuildMqlCommandGetAllJobs - entering");
		StringBuffer command = new StringBuffer();

		StringBuffer selectable = new StringBuffer();
		StringBuffer whereclause = new StringBuffer();

		whereclause = BuildMqlWhereClause();
		selectable = BuildMqlSelectClause();
		/*
		 * Format
		 * temp query bus <type> <name> <revision> <owner> <vault> <where>
		 * <select> <dump> <format>
		 */
		command.append("temp").append(" ").append("query").append(" ");
		command.append("bus").append(" ");
		command.append("ENODerivedOutputJob").append(" ");
		// Name and revision are wildcards, so only the type, vault and where clause filter the
		// jobs.
		command.append("*").append(" "); // name
		command.append("*").append(" "); // revision
		command.append("vault").append(" ").append("'")
				.append(enoDO.getVaultName()).append("'").append(" "); // vault
		// Where
		command.append(whereclause).append(" ");
		// Order
		command.append("orderby").append(" ")
				.append("originated").append(" ");
		// Select
		command.append(selectable).append(" ");
		// add mql param to get json format response
		// sample: mql temp query bus <type> <name> <revision> <owner> <vault>
		// <where> <select> dump <format>
		command.append(" dump").append(" ").append("json").append(";");
		_log.debug(" BuildMqlCommandGetAllJobs - exiting");
		return command;
	}

	/**
	 * Build MQL command to query all the jobs matching the job status and the
	 * user who should be the job owner.
	 * 
	 * Notes: check for failed jobs which have been already corrected (current
	 * state still at created or submitted)
	 */
	private StringBuffer BuildMqlWhereClause() {
		_log.debug(" BuildMqlWhereClause - entering");
		StringBuffer whereclause = new StringBuffer();
		whereclause.append(" where ");
		whereclause.append("\"");
		whereclause.append("(");
		whereclause.append("attribute[").append("ENOJobStatus")
				.append("]");
		whereclause.append(" matchlist ");
		whereclause.append("'");
		whereclause.append(
				ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString())
				.append(" ");
		whereclause.append(
				ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING.toString())
				.append("'");
		whereclause.append(" ");
		// The second quoted string is the matchlist delimiter. The list "SUBMITTED RUNNING" is
		// split on the single space.
		whereclause.append("'").append(" ").append("'"); // delimiter
		whereclause.append(" OR ");
		// case jobs status failed
		whereclause.append("(").append("attribute[").append("ENOJobStatus")
				.append("]");
		whereclause.append("==").append(
				ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString());
		whereclause.append(" AND ");
		// check if job has been not corrected
		whereclause.append("(");
		whereclause.append("const").append("'")
				.append(ENODOWebServiceConstants.ENOJobStatus.VAL_CREATED.toString())
				.append("'").append("==").append("current");
		whereclause.append(" OR ");
		whereclause.append("const").append("'").append(
				ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED.toString())
				.append("'").append("==").append("current");
		whereclause.append(")");
		whereclause.append(")");
		whereclause.append(")");

		// the owner
		if (!_bIsAdmin) {
			whereclause.append(" AND ");
			whereclause.append("owner").append("==").append("'")
					.append(_sUser).append("'");
		}
		// The closing double quote wraps the whole expression, including the owner test, as one
		// MQL argument.
		whereclause.append("\"");
		_log.debug(" BuildMqlWhereClause - exiting");
		return whereclause;
	}

	/**
	 * Build MQL select query parameter
	 * 
	 * The JSON response who reports all the jobs getting from the mql query
	 * contains some fields like the fields generated from the MQL SELECT clause
	 */
	private StringBuffer BuildMqlSelectClause() {
		_log.debug(" BuildMqlSelectClause - entering");
		StringBuffer select = new StringBuffer();

		select.append(" select ");
		select.append("attribute[").append("ENOJobStatus").append("]")
				.append(" ");
		select.append("attribute[").append("Server Unique Identifier")
				.append("]").append(" ");
		select.append("attribute[").append("ENOJobSiteID").append("]")
				.append(" ");
		select.append("attribute[").append("ENOJobPriority").append("]")
				.append(" ");
		select.append("attribute[")
				.append("ENOBeforeExecuteAction").append("]")
				.append(" ");
		select.append("attribute[").append("ENOJobCategory").append("]")
				.append(" ");
		select.append("attribute[").append("ENOJobUsage").append("]")
				.append(" ");
		select.append("attribute[").append("ENOJobDataSize").append("]");
		_log.debug(" BuildMqlSelectClause - exiting");
		return select;
	}

	/**
	 * run MQL query and return JSON response
	 * 
	 * @return JSON response
	 */
	public String RunMqlCommandGetAllJobs() throws MatrixException {
		_log.debug(" RunMqlCommandGetAllJobs - entering");
		String sHistory = "";
		// Run MQL request
		MQLCommand cmd = new MQLCommand();
		cmd.open(_Context);

		StringBuffer sFixCommand = BuildMqlCommandGetAllJobs();
		String sCommand = sFixCommand.toString();
		_log.debug("Run mql: " + sCommand);
		// If the command fails, an empty string is returned rather than an exception being thrown.
		if (cmd.executeCommand(_Context, sCommand)) {
			sHistory = cmd.getResult();
		}
		cmd.close(_Context);
		_log.debug(" RunMqlCommandGetAllJobs - exiting");
		return sHistory;
	}

	/**
	 * Parse mql response to get all jobs matching criteria.
	 */

	public int ParseJsonMqlResponse(String sMqlResponse) throws JsonException,
			IllegalStateException, MatrixException {
		_log.debug("Start reading Json mql response - entering");
		int iReturnStatus = -1;

		JsonReader jsonReader = Json.createReader(new StringReader(
				sMqlResponse));
		// A null reader yields status 1 without reading anything.
		if (jsonReader == null)
			return 1;
		try {
			JsonArray jaRequests = jsonReader.readArray();
			int iSize = jaRequests.size();
			_log.debug("The number of jobs is: {}", iSize);
			// The status becomes 0 once the array is read, so an empty array also returns 0.
			iReturnStatus = 0;
			for (int i = 0; i < iSize; i++) {
				JsonObject joRequest = jaRequests.getJsonObject(i);

				if (joRequest.getValueType() == JsonValue.ValueType.OBJECT) {
					String sRequestType = joRequest.getString("type");
					String sRequestName = joRequest.getString("name");
					String sRequestRevision = joRequest.getString("revision");
					String sJobIdentifier = "";
					String sJobStatus = "";
					String sSiteId = "";
					String sRuleId = "";
					String sCategory = "";
					// When the attributes are absent, priority defaults to 2 and the data size to
					// -1.
					int iJobPriority = 2;
					int iRepSize = -1;
					JsonObject joSelectData = joRequest
							.getJsonObject("selectdata");
					if (joSelectData.getValueType() == JsonValue.ValueType.OBJECT) {
						sJobIdentifier = joSelectData
								.getString("attribute[Server Unique Identifier]");
						sJobStatus = joSelectData
								.getString("attribute[ENOJobStatus]");
						if (joSelectData.containsKey("attribute[ENOJobSiteID]"))
							sSiteId = joSelectData
									.getString("attribute[ENOJobSiteID]");
						if (joSelectData
								.containsKey("attribute[ENOBeforeExecuteAction]"))
							sRuleId = joSelectData
									.getString("attribute[ENOBeforeExecuteAction]");
						if (joSelectData.containsKey("attribute[ENOJobCategory]"))
							sCategory = joSelectData
									.getString("attribute[ENOJobCategory]");
						if (joSelectData.containsKey("attribute[ENOJobDataSize]")) {
							// Numeric attributes arrive as JSON strings, so they are converted
							// from text.
							iRepSize = new Integer(joSelectData.getString("attribute[ENOJobDataSize]")).intValue();
							_log.debug("repsize={}", iRepSize);
						}
						if (joSelectData.containsKey("attribute[ENOJobPriority]"))
							iJobPriority = new Integer(
									joSelectData.getString("attribute[ENOJobPriority]")).intValue();
					}

					ENODerivedOutputJob oDerivedOutputJob = new ENODerivedOutputJob(
							sRequestType, sRequestName, sRequestRevision,
							sJobIdentifier, sJobStatus);

					oDerivedOutputJob.setCategory(sCategory);
					oDerivedOutputJob.setRuleId(sRuleId);
					oDerivedOutputJob.setSiteId(sSiteId);
					oDerivedOutputJob.setJobPriority(iJobPriority);
					oDerivedOutputJob.setRepSize(iRepSize);
					
					// A timeout check is only made for RUNNING jobs, and only after SetTimeOut has
					// been called.
					if (sJobStatus
							.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING
									.toString())
							&& _bCheckTimeOut) {
						iReturnStatus = checkJobTimeOut(oDerivedOutputJob);
					}
					// The returned status is the one from the last job handed to the job manager.
					iReturnStatus = _JobManager.processJobByCreationDate(oDerivedOutputJob);	
				}
			}
			_log.debug("Job manager:\n {}", _JobManager);
		} catch (JsonException jException) {
			_log.error(" ERROR: JsonException : Can not read JSON Input Stream ",
					jException);
		} catch (IllegalStateException ISException) {
			_log.error(" ERROR: IllegalStateException : Can not read JSON Input Stream ",
					ISException);
		} catch (MatrixException mException) {
			_log.error(" ERROR: A problem occurred while accessing to one of the BO",
					mException);
		}
		_log.debug("End reading Json mql response.( return status={})",
				iReturnStatus);
		return iReturnStatus;
	}

	private int getTimeOutInMinutes() {
		int iTimeOut = 0;
		// The timeout comes from the ENOJOB_TIMEOUT_MINUTES environment variable. It falls back to
		// 120 minutes when the variable is unset or empty. A non-numeric value makes parseInt
		// throw NumberFormatException.
		String sTimeOut = System.getenv("ENOJOB_TIMEOUT_MINUTES");
		if ((sTimeOut != null) && (!sTimeOut.isEmpty())) {
			iTimeOut = Integer.parseInt(sTimeOut);
		} else {
			iTimeOut = 120;
		}
		return iTimeOut;
	}

	/**
	 * Check if a RUNNING job is time out.
	 * <p>
	 * The algorithm calculates the time difference between the actual time and
	 * the beginning of the job execution. If the time out is reached pass the
	 * job to status SUBMITTED (the job will be taken into account by the future
	 * demand)
	 * 
	 * @throws MatrixException
	 */
	private int checkJobTimeOut(ENODerivedOutputJob oDerivedOutputJob)
			throws MatrixException {
		_log.debug(" CheckJobTimeOut - entering");
		int iRet = -1;
		if (oDerivedOutputJob != null) {
			StringBuffer sType = new StringBuffer();
			StringBuffer sName = new StringBuffer();
			StringBuffer sRev = new StringBuffer();
			oDerivedOutputJob.getJobTNR(sType, sName, sRev);
			_log.debug("Job check time out TNR: {} {} {}", sType.toString(),
					sName.toString(), sRev.toString());
			try {
				BusinessObject oJobBO = new BusinessObject(sType.toString(),
						sName.toString(), sRev.toString(),
						enoDO.getVaultName());
				if (oJobBO != null) {
					// A transaction is started only when none is active. The lock below needs one,
					// and the commit ends it.
					if (!_Context.isTransactionActive()) {
						_log.debug("Transaction has been started");
						_Context.start(true);
					}
					oJobBO.lockForUpdate(_Context);
					Attribute attribute = null;

					attribute = oJobBO
							.getAttributeValues(_Context, "ENOJobStartTime",
									true);
					if (attribute != null) {
						String sStartTime = attribute.getValue();

						if (!sStartTime.isEmpty()) {
							Date date = DateFormatUtil.initDateFormat(_Context)
							.parse(sStartTime);
							
							// The start time is compared in milliseconds, so the minute value is
							// multiplied by 60 * 1000. With the default of 120 minutes the limit
							// is 7,200,000 ms, and a job started 2 h 1 min ago is reset. The
							// product is int arithmetic.
							if (new Date().getTime() - date.getTime() > getTimeOutInMinutes() * 60 *1000) {
								_log.debug("This job is time out: reset it");
								AttributeList attList = new AttributeList();
								AttributeType attType1 = new AttributeType(
										"ENOJobStatus");
								AttributeType attType2 = new AttributeType(
										"ENOJobStartTime");
								attList.add(new Attribute(attType1,
										ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED
												.toString()));
								// The start time is cleared together with the status change back
								// to SUBMITTED. A later timeout check then sees an empty start
								// time and skips the date parse.
								attList.add(new Attribute(attType2, ""));
								oJobBO.setAttributeValues(_Context, attList);
								// The lifecycle state is moved as well as the attribute, because
								// the where clause also tests "current".
								oJobBO.current(
										_Context,
										ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED
												.toString());

								oDerivedOutputJob
										.setJobStatus(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED);
							}
						}
					}
					_Context.commit();
				}
			} catch (MatrixException mException) {
				_log.error("ERROR: MatrixException in CheckJobTimeOut",
						mException);
				_Context.abort();
			} catch (ParseException e) {
				_log.error("ERROR: ParseException in CheckJobTimeOut", e);
				_Context.abort();
			}
			// The result is 0 even when a MatrixException or ParseException was caught, logged and
			// its transaction aborted. It stays -1 only for a null job.
			iRet = 0;
		}
		_log.debug(" CheckJobTimeOut - exiting");
		return iRet;
	}

	/**
	 * Find a job to proceed and to update database
	 * 
	 * Ask the JobManager for a job candidate. If there is one, the job will be
	 * proceed to update the database.
	 * 
	 * @return: 0 if a job was taken, 1 if no job is available, -1 on error
	 * 
	 */
	public int findJobToProcessAndUpdateDatabase() throws MatrixException {
		_log.debug(" FindJobToProcessAndUpdateDatabase - entering");
		int iReturnStatus = -1;

		// Ask the JobManager for a job to process
		ENODerivedOutputJob oDerivedOutputJob = _JobManager
				.getNextJobCandidateToProcess();
		if (oDerivedOutputJob != null) {
			// the submitted jobs list is not empty
			_log.debug("Job to proceed: {}", oDerivedOutputJob);

			// The candidate is re-checked against the database before it is reported as taken.
			iReturnStatus = CheckAndUpdateJob(oDerivedOutputJob);

		} else {
			// Status 1 means the job manager has no candidate left.
			iReturnStatus = 1;
			_log.debug("No more jobs");
		}
		_log.debug("Job manager now:\n {}", _JobManager.toString());
		_log.debug(" FindJobToProcessAndUpdateDatabase - exiting");
		return iReturnStatus;
	}

	/**
	 * Check and update a job
	 * 
	 * Mark the job BO as running if its status is still submitted or failed,
	 * otherwise try the next job candidate.
	 * 
	 * @param : the job to complete
	 * 
	 * @return: 0 if a job was taken, 1 if no job is available, -1 on error
	 */
	private int CheckAndUpdateJob(ENODerivedOutputJob oDerivedOutputJob)
			throws MatrixException {
		_log.debug(" CheckAndUpdateJob - entering");
		int iRet = -1;
		if (oDerivedOutputJob != null) {
			StringBuffer sType = new StringBuffer();
			StringBuffer sName = new StringBuffer();
			StringBuffer sRev = new StringBuffer();
			oDerivedOutputJob.getJobTNR(sType, sName, sRev);
			_log.debug("Job TNR: {} {} {}", sType.toString(), sName.toString(),
					sRev.toString());
			try {
				BusinessObject oJobBO = new BusinessObject(sType.toString(),
						sName.toString(), sRev.toString(),
						enoDO.getVaultName());
				if (oJobBO != null) {
					if (!_Context.isTransactionActive()) {
						_log.debug("transaction restarted");
						_Context.start(true);
					}
					{
						// lock the BO
						_log.debug("Mark Job as running");
						_log.debug("Lock Job");
						oJobBO.lockForUpdate(_Context);

						// check the attribute if the status is still submitted
						Attribute attribute = null;
						attribute = oJobBO.getAttributeValues(_Context,
								"ENOJobStatus", true);
						if (attribute != null) {
							String sStatus = attribute.getValue();
							// The status is read again after lockForUpdate, because it may have
							// changed since the query ran. Only SUBMITTED or FAILED jobs may be
							// taken. Any other status moves on to the next candidate.
							if (!(sStatus.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED
									.toString()))
									&& !(sStatus.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED
											.toString()))) {
								_log.debug("Job has been modified. Take next one.");

								// the job is not submitted anymore. Try to find
								// next one.
								ENODerivedOutputJob oNextDerivedOutputJob = _JobManager
										.getNextJobCandidateToProcess();
								if (oNextDerivedOutputJob != null) {
									// This recursion walks the job manager's candidates until one
									// is still free or none remain. Its depth is bounded by the
									// number of candidates.
									iRet = CheckAndUpdateJob(oNextDerivedOutputJob);
								} else {
									_log.debug("No more jobs.");
									// nothing is claimed: the abort releases the locks of the skipped jobs
									_Context.abort();
									iRet = 1;
								}
							} else {
								// update request status and start time
								AttributeList attList = new AttributeList();
								AttributeType attType1 = new AttributeType(
										"ENOJobStatus");
								AttributeType attType2 = new AttributeType(
										"ENOJobStartTime");
								AttributeType attType3 =new AttributeType("Start Date");

								attList.add(new Attribute(
										attType1,
										ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING
												.toString()));
								Date date = new Date();
								SimpleDateFormat formatter = DateFormatUtil
										.initDateFormat(_Context);
								attList.add(new Attribute(attType2, formatter
										.format(date)));
								attList.add(new Attribute(attType3, formatter
										.format(date)));
								oJobBO.setAttributeValues(_Context, attList);
								oJobBO.current(
										_Context,
										ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING
												.toString());
								// The RUNNING state is committed before the extra attributes are
								// read. Once committed, the job is claimed even if a later read
								// throws.
								_Context.commit();
								String sBatchParams = "";
								Attribute attibuteBatchInputParams = null;
								attibuteBatchInputParams = oJobBO
										.getAttributeValues(_Context,
												"ENOBatchInputParameters",
												true);
								if (attibuteBatchInputParams != null) {
									sBatchParams = attibuteBatchInputParams
											.getValue();
								}

								// The model id given with the job is the physicalid
								StringList selectStmts = new StringList();
								selectStmts.add("physicalid");
								// The model id returned to the caller is the BO physicalid, not
								// its name.
								BusinessObjectWithSelect bos = oJobBO.select(_Context, selectStmts);
								String sModelPhysicalId = bos.getSelectData("physicalid");

								String sSource = "";
								String sTarget = "";
								String sUsage = "";
								String sFamily = "";

								// Get the source, target, usage and family for this request
								Attribute oSourceAttribute = oJobBO
										.getAttributeValues(_Context,
												"ENOJobSource", true);
								if (oSourceAttribute != null) {
									sSource = oSourceAttribute.getValue();
								}

								Attribute oTargetAttribute = oJobBO
										.getAttributeValues(_Context,
												"ENOJobTarget", true);
								if (oTargetAttribute != null) {
									sTarget = oTargetAttribute.getValue();
								}

								Attribute oUsageAttribute = oJobBO
										.getAttributeValues(_Context,
												"ENOJobUsage", true);
								if (oUsageAttribute != null) {
									sUsage = oUsageAttribute.getValue();
								}
								
								Attribute oFamilyAttribute = oJobBO.getAttributeValues(_Context, "ENOJobFamily", true);
								if(oFamilyAttribute!= null){
									sFamily = oFamilyAttribute.getValue();			
								}

								oDerivedOutputJob.setAdditionalInformation(sModelPhysicalId, sBatchParams, sSource, sTarget, sUsage, sFamily);

								iRet = 0;
							}
						}

					}
				}
			} catch (MatrixException mException) {
				_log.error("ERROR: MatrixException in CheckAndUpdateJob",
						mException);
				// an error after the commit above finds no transaction left to abort
				if (_Context.isTransactionActive()) {
					_Context.abort();
				}
			}
		}
		_log.debug(" CheckAndUpdateJob - exiting");
		return iRet;
	}

	/**
	 * Delete all the duplicate jobs.
	 * <P>
	 * Retrieve all the duplicate jobs from the JobManager and delete them when
	 * they are same format and converter parameters
	 * 
	 * @return: the result of the last CheckAndDeleteBO call, -1 if none
	 * @throws MatrixException
	 * 
	 */
	public int DeleteDuplicateJobs() throws MatrixException {
		_log.debug(" DeleteDuplicateJobs - entering");
		int iReturnStatus = -1;

		List<ENODerivedOutputJob> lDerivedOutputJobs = _JobManager
				.getListOfJobsToDelete();
		if (lDerivedOutputJobs != null) {
			_log.debug("Jobs to delete:\n" + lDerivedOutputJobs.toString());
			int iSize = lDerivedOutputJobs.size();
			ENODerivedOutputJob oDerivedOutputJob = null;
			// One transaction is opened for the loop. Each CheckAndDeleteBO call commits it, and
			// the next call restarts it if needed; with no job to delete it is aborted after the loop.
			if (!_Context.isTransactionActive()) {
				_log.debug("transaction restarted");
				_Context.start(true);
			}
			for (int i = 0; i < iSize; i++) {
				oDerivedOutputJob = lDerivedOutputJobs.get(i);
				if (oDerivedOutputJob != null) {
					try {
						// The result is that of the last call only. Errors on one job are logged,
						// and the loop goes on with the rest.
						iReturnStatus = CheckAndDeleteBO(oDerivedOutputJob);
					} catch (MatrixException mException) {
						_log.error("Error in check and delete job", mException);
					}
				}
			}
			if (_Context.isTransactionActive()) {
				_Context.abort();
			}
		}
		_log.debug(" DeleteDuplicateJobs - exiting");
		return iReturnStatus;
	}

	/**
	 * Check and delete a BO
	 * 
	 * Get the BO and check if it can be deleted.
	 * <p>
	 * The BO is deleted when the job status is submitted or failed and it has
	 * the same target format and converter options as the chosen job
	 * <p>
	 * 
	 * 
	 * @param : the job to check
	 * 
	 * @return: -1
	 */
	private int CheckAndDeleteBO(ENODerivedOutputJob oDerivedOutputJob)
			throws MatrixException {
		_log.debug(" CheckAndDeleteBO - entering");
		int iRet = -1;
		if (oDerivedOutputJob != null) {
			StringBuffer sType = new StringBuffer();
			StringBuffer sName = new StringBuffer();
			StringBuffer sRev = new StringBuffer();
			oDerivedOutputJob.getJobTNR(sType, sName, sRev);
			_log.debug("Job TNR: {} {} {}", sType.toString(), sName.toString(),
					sRev.toString());
			try {
				BusinessObject oJobBO = new BusinessObject(sType.toString(),
						sName.toString(), sRev.toString(),
						enoDO.getVaultName());
				if (oJobBO != null) {
					if (!_Context.isTransactionActive()) {
						_log.debug("transaction restarted");
						_Context.start(true);
					}
					oJobBO.lockForUpdate(_Context);

					// check the attribute if the status is still submitted or
					// failed
					Attribute attribute = null;
					attribute = oJobBO.getAttributeValues(_Context,
							"ENOJobStatus", true);
					if (attribute != null) {
						String sStatus = attribute.getValue();
						// Only SUBMITTED or FAILED duplicates are removed. Jobs already RUNNING
						// are left untouched.
						if (sStatus
								.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_SUBMITTED
										.toString())
								|| sStatus
										.equals(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED
												.toString())) {

							ENODerivedOutputJob oChosenDerivedOutputJob = _JobManager
									.getChosenJob();
							if (oChosenDerivedOutputJob != null) {
								
								String sChosenTarget = oChosenDerivedOutputJob
										.getJobTarget();
								JsonObject joChosenOptions = oChosenDerivedOutputJob
										.getBatchParams();
								
								// Get business object target format
								attribute = oJobBO.getAttributeValues(_Context, "ENOJobTarget", true);
								String sTarget = attribute.getValue();

								// Compare chosen job and the one to be deleted
								if (sTarget.equals(sChosenTarget)) {
									_log.debug("Target format matchs {}",
											sTarget);
									
									// Get business object converter options parameters
									attribute = oJobBO.getAttributeValues(
											_Context,
											"ENOBatchInputParameters", true);
									String sBatchParams = attribute.getValue();
									if (IsConverterOptionsEqual(sBatchParams,
											joChosenOptions.toString())) {
										_log.debug("Duplicate job found: delete it!!!!!");
										oJobBO.remove(_Context);

									}
								}
							}
						}
					}
					// The commit also runs when nothing was removed, which releases the lock.
					_Context.commit();
				}
			} catch (MatrixException mException) {
				_log.error("Error occured in chexk and delete job", mException);
				_Context.abort();
			}
		}
		_log.debug(" CheckAndDeleteBO - exiting");
		return iRet;
	}

	/**
	 * Check if two converter options parameters are equal.
	 * 
	 * @param iBatchParams1
	 *            : the first converter options parameters
	 * @param iBatchParams2
	 *            : the second converter options parameters
	 * @return: true if both parameters are equal otherwise false
	 */
	private boolean IsConverterOptionsEqual(String iBatchParams1,
			String iBatchParams2) {
		_log.debug(" IsConverterOptionsEqual - entering");
		boolean bIsEqual = false;

		JsonObject joBatchParams1 = null;
		JsonObject joBatchParams2 = null;

		try {
			joBatchParams1 = Json
					.createReader(new StringReader(iBatchParams1)).readObject();
			joBatchParams2 = Json
					.createReader(new StringReader(iBatchParams2)).readObject();
		} catch (JsonParsingException Jex) {
			_log.error("pb while parsing json parameters ", Jex);
			_log.error("iBatchParams1={} ", iBatchParams1);
			_log.error("iBatchParams2={} ", iBatchParams2);
			Jex.printStackTrace();
		}
		// If either string fails to parse, both objects are not compared and the result is false.
		if (joBatchParams1 != null && joBatchParams2 != null) {
			String sOpt1Version = joBatchParams1.getString("version");
			String sOpt2Version = joBatchParams2.getString("version");

			if (sOpt1Version.equals(sOpt2Version)) {
				// For version "1.0" the options are treated as equal without comparing any other
				// content.
				if (sOpt1Version.equals("1.0")) {
					bIsEqual = true;
				} else if (sOpt1Version.equals("2.0")) {

					JsonArray jaConvInputs1 = joBatchParams1
							.getJsonArray("convinputs");
					JsonArray jaConvInputs2 = joBatchParams2
							.getJsonArray("convinputs");
					// If either version "2.0" object has no "convinputs" array, bIsEqual stays
					// false.
					if ((jaConvInputs1 != null) && (jaConvInputs2 != null)) {
						int iSizeOptions1 = jaConvInputs1.size();
						if (iSizeOptions1 == jaConvInputs2.size()) {
							// every input of the first list must match a distinct input of the second
							HashMap<Integer, JsonObject> lConvertionOption2 = new HashMap<Integer, JsonObject>(
									iSizeOptions1);
							for (int i = 0; i < jaConvInputs2.size(); i++) {
								JsonObject joConv2 = jaConvInputs2
										.getJsonObject(i);
								lConvertionOption2.put(i, joConv2);
							}
							bIsEqual = true;
							for (int i = 0; i < iSizeOptions1; i++) {
								JsonObject joConv1 = jaConvInputs1
										.getJsonObject(i);
								// Each entry of the first list must consume a distinct entry of
								// the second. values().remove drops only one matching entry, so
								// repeated inputs are counted. For example, [a,a] against [a,b] is
								// unequal, while [a,b] against [b,a] is equal.
								if (lConvertionOption2.containsValue(joConv1)) {
									lConvertionOption2.values().remove(joConv1);

								} else {
									bIsEqual = false;
									break;
								}
							}
						} else {
							bIsEqual = false;
						}
					}
					_log.debug(String.valueOf(jaConvInputs1) + " and\n"
							+ String.valueOf(jaConvInputs2));
				} else {
					bIsEqual = false;
				}
			} else {
				bIsEqual = false;
			}
		}
		_log.debug("IsConverterOptionsEqual ? " + bIsEqual);
		_log.debug(" IsConverterOptionsEqual - exiting");
		return bIsEqual;
	}

	public int WriteJSONResponseGetNextJob(JsonObjectBuilder outBuilder) {
		_log.debug(" WriteJSONResponseGetNextJob - entering");
		int iReturnStatus = 0;

		ENODerivedOutputJob oChosenDerivedOutputJob = _JobManager
				.getChosenJob();
		if (oChosenDerivedOutputJob != null) {
			String sJobName = oChosenDerivedOutputJob.getJobName();
			String sJobPhysicalid = oChosenDerivedOutputJob
					.getJobPhysicalid();
			String sJobIdentifier = oChosenDerivedOutputJob
					.getJobIdentifier();
			String sJobSource = oChosenDerivedOutputJob.getJobSource();
			String sJobTarget = oChosenDerivedOutputJob.getJobTarget();
			String sJobUsage = oChosenDerivedOutputJob.getJobUsage();
			String sFamilyType = oChosenDerivedOutputJob.getFamilyType();
			String sJobCat = oChosenDerivedOutputJob.getCategory();
			String sJobSiteId = oChosenDerivedOutputJob.getJobSiteId();
			String sJobRuleId = oChosenDerivedOutputJob.getJobRuleId();
			int iJobPriority = oChosenDerivedOutputJob.getJobPriority();

			outBuilder.add("job_name", sJobName);
			outBuilder.add("job_physicalid", sJobPhysicalid);

			JsonObjectBuilder modelBuilder = Json.createObjectBuilder();
			// A null family is treated like an empty one.
			if (null==sFamilyType) sFamilyType="";
			
			// An empty or "NotSet" family, in any letter case, falls back to the default model
			// type.
			if ((sFamilyType.equalsIgnoreCase(""))||(sFamilyType.equalsIgnoreCase("NotSet")))
			{
				//default model type when no family is set
				modelBuilder.add("type", "XCADModelRepReference");
			}else
			{
				//use the model family as type
				modelBuilder.add("type", sFamilyType);
			}
			
			modelBuilder.add("id", sJobIdentifier);
			outBuilder.add("model_identifier", modelBuilder);
			outBuilder.add("source", sJobSource);
			outBuilder.add("target", sJobTarget);
			outBuilder.add("usage", sJobUsage);
			outBuilder.add("category", sJobCat);
			outBuilder.add("siteId", sJobSiteId);
			outBuilder.add("ruleId", sJobRuleId);
			outBuilder.add("priority", iJobPriority);

			JsonObject jobBatchParams = oChosenDerivedOutputJob
					.getBatchParams();
			_log.debug("Batch parameters: " + jobBatchParams.toString());
			outBuilder.add("batch_parameters", jobBatchParams);
		} else {
			_log.debug("No job response");
			// When no job was chosen, only a "status" field is written, and the return value is
			// still 0.
			outBuilder.add("status", "No job available");

		}

		_log.debug(" WriteJSONResponseGetNextJob - exiting");
		return iReturnStatus;
	}

}
