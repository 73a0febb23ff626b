/*
 * Deletes derived-output job objects, either by age and status through a database query
 * (DeleteUnusedJobs) or from an explicit list of ids in a JSON request (deleteJobsWithIds), and
 * reports the count as JSON. The constructor reads obsolescence periods in days from environment
 * variables, and DeleteUnusedJobs falls back on them when a day argument is negative. Both
 * deletion paths reset and then increment the shared counter _nbDeletedJobs, which
 * WriteJSONResponseDeleteJobs reports. It must therefore be called after a deletion on the same
 * instance. Users who are not admins can only remove jobs whose owner equals _sUser.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Webservice DeleteOldJobs to delete all useless jobs in the database. 	
 * ServiceName : REST service
 *
 */
public class ENODOWebServiceDeleteOldJobs extends ENODOWebServiceBase
{

	private static final String CLASSNAME = "ENODOWebServiceDeleteOldJobs";
    
   
	/**
	 * Ages in days used as fallbacks by DeleteUnusedJobs; failed jobs default to 7 days and
	 * completed jobs to 1 day when the environment variable is unset or empty.
	 */
	private int _nFailedJobObsolescence = 0;		 
	private int _nCompletedJobObsolescence = 0;
	protected int _nbDeletedJobs= 0;

	// Use to build WHERE clause when sending one WS within the other
    public static final char WHERE_SEPARATOR = ',';
    public static final String MQL_WHERE_PHYSICALID_START = " physicalid" + " matchlist '";
    public static final String MQL_WHERE_PHYSICALID_END = "' ','";

		
	/**
	 * Constructor
	 * @param context
	 */
	
	public ENODOWebServiceDeleteOldJobs(final Context context) 
    {
		super(context);
		
		// Integer.parseInt throws NumberFormatException on a non-numeric value, so a malformed
		// variable makes construction fail instead of falling back to the default.
		String envValue=System.getenv("ENO_JOB_OBSOLESCENCE_FAILED");
		if (envValue != null && !envValue.isEmpty())
		{
			_nFailedJobObsolescence = Integer.parseInt(envValue);
		}
		else
		{
			_nFailedJobObsolescence = 7; // Default Value
		}
		
		
		envValue=System.getenv("ENO_JOB_OBSOLESCENCE_COMPLETED");
		if (envValue != null && !envValue.isEmpty())
		{
			_nCompletedJobObsolescence = Integer.parseInt(envValue);
		}
		else
		{
			_nCompletedJobObsolescence = 1; // Default Value
		}
		_nbDeletedJobs= 0;
	}

	// if days <0 default environment value is used
	public int DeleteUnusedJobs(final int failedDays, final int completedDays, final int allDays) throws MatrixException
	{
		// Returns 0 on success and 1 if a MatrixException occurs; jobs removed before the error
		// stay deleted and stay counted in _nbDeletedJobs.
		int nError = 0;
		
		_log.debug("{} DeleteUnusedJobs - entering faile={}; completed={}, all={}", CLASSNAME, failedDays, completedDays, allDays);
	
		_nbDeletedJobs= 0;
		// for query requirement on 'originated' which is a string
		// the following format is used : "yyyy/MM/dd@HH:mm:ss:z"
	    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd@HH:mm:ss:z");
	    // Cutoffs are computed in GMT and formatted to match the string form of 'originated' used
	    // in the query; for example, failedDays = -1 uses the default of 7, so only failed jobs
	    // originated more than 7 days before now match.
	    ZonedDateTime zonedUTCNow = ZonedDateTime.now(ZoneId.of( "GMT" ));
	    String sCompletedDateForQuery;
	    if (completedDays < 0)
	    {
	    	sCompletedDateForQuery = zonedUTCNow.minusDays(_nCompletedJobObsolescence).format(dateTimeFormatter);
	    }
	    else
	    {
	    	sCompletedDateForQuery = zonedUTCNow.minusDays(completedDays).format(dateTimeFormatter);
	    }	    		
	  
		String sFailedDateForQuery;
	    if (failedDays < 0)
	    {
	    	sFailedDateForQuery = zonedUTCNow.minusDays(_nFailedJobObsolescence).format(dateTimeFormatter);
	    }
	    else
	    {
	    	sFailedDateForQuery = zonedUTCNow.minusDays(failedDays).format(dateTimeFormatter);
	    }	    		
	  
	    // jobs of any status are only filtered on date when allDays >= 0
		String sAllDateForQuery;
		// A negative allDays leaves out the third branch, so only the completed and failed
		// conditions apply; allDays = 0 matches every job originated before now, whatever its
		// status.
		if (allDays >= 0)
		{
	    	sAllDateForQuery = zonedUTCNow.minusDays(allDays).format(dateTimeFormatter);
	    } else {
	    	sAllDateForQuery = null;
	    }
		
	    _log.debug("Completed jobs older than: {}", sCompletedDateForQuery);
	    _log.debug("Failed    jobs older than: {}", sFailedDateForQuery);

		
		
		Query query = new Query();
		QueryIterator itrTargetBO = null;

		try {
		
			StringBuffer strbWhere = new StringBuffer(256);

			// This outer parenthesis groups the ORed branches so that the owner condition appended
			// below applies to the whole disjunction. Without it, the owner condition would apply
			// only to the last branch.
			strbWhere.append('(');
		
			// open parenthesis to N1 : Completed jobs

			strbWhere.append('(');
			
			strbWhere.append("attribute[");
			strbWhere.append("ENOJobStatus");
			strbWhere.append("]");
			strbWhere.append("==");
			// The job status attribute is compared with the constant's string form, so each branch
			// only selects jobs in that exact status.
			strbWhere.append(ENODOWebServiceConstants.ENOJobStatus.VAL_COMPLETED.toString());
			
			strbWhere.append(" AND ");
			
	    	strbWhere.append("originated");
	    	strbWhere.append("<");
			strbWhere.append("\"").append(sCompletedDateForQuery).append("\"");

			
			// close parenthesis for N1
			strbWhere.append(')');

			strbWhere.append(" OR ");

			// open parenthesis to N2 : Failed jobs
			strbWhere.append('(');

			strbWhere.append("attribute[");
			strbWhere.append("ENOJobStatus");
			strbWhere.append("]");
			strbWhere.append("==");
			strbWhere.append(ENODOWebServiceConstants.ENOJobStatus.VAL_FAILED.toString());

			strbWhere.append(" AND ");
			
	    	strbWhere.append("originated");
	    	strbWhere.append("<");
			strbWhere.append("\"").append(sFailedDateForQuery).append("\"");
			
			// close parenthesis for N2
			strbWhere.append(')');
			
			if (sAllDateForQuery != null)
			{
				_log.debug("All       jobs older than: {}", sAllDateForQuery);
				strbWhere.append(" OR ");
				// open parenthesis to N3 : all jobs
				strbWhere.append('(');

		    	strbWhere.append("originated");
		    	strbWhere.append("<");
				strbWhere.append("\"").append(sAllDateForQuery).append("\"");
				
				// close parenthesis for N3
				strbWhere.append(')');
				
			}		
		// close parenthesis
			strbWhere.append(')');

			// For Non administrator user add a filter based on job owner name =>  " AND owner == 'sUser' "
            if ( ! _bIsAdmin) {

                // Limits the whole selection to jobs owned by the current user.
                strbWhere.append(" AND ");
                strbWhere.append("owner");
                strbWhere.append("==").append("'").append(_sUser).append("'");

            }
			
			String sWhere = strbWhere.toString();
            _log.debug("Where clause is:\n {}", sWhere);
			
            StringList selectStmts = new StringList( "" );
			
            // Restricts the query to objects of type ENODerivedOutputJob, revision 1, in the vault
            // given by ENODOCommon.
            query.setBusinessObjectType("ENODerivedOutputJob");
            query.setBusinessObjectRevision("1");
            query.setVaultPattern(new ENODOCommon(_Context).getVaultName());
            query.setWhereExpression(sWhere);
            itrTargetBO = query.getIterator( _Context, selectStmts, (short) 6000 );

			// Each matched job is removed as it is read, and the counter grows by one per removal.
			while (itrTargetBO.hasNext())
			{
				BusinessObjectWithSelect bo = itrTargetBO.next();
				bo.remove(_Context);
				_nbDeletedJobs++;
			}
		} catch (MatrixException me) {
			_log.error("ERROR: an error occurred while deleting jobs", me);
			nError=1;
		}
		finally {
			// The iterator is closed in the finally block, so it is released after a
			// MatrixException as well as after success.
			if(null != itrTargetBO){
				itrTargetBO.close();
			}
		}	    	
		_log.debug("{} DeleteUnusedJobs - exiting", CLASSNAME);
		return nError;
	}
	
	// ------------------------------------------------------------------------------------------
	// WRITE DELETE JOBS RESPONSE METHOD
	// ------------------------------------------------------------------------------------------

	/**
	 * This method return the JSON string structure.
	 */
	public String WriteJSONResponseDeleteJobs()
	{
		_log.debug("{} WriteJSONResponseDeleteJobs - entering", CLASSNAME);
		// Create JSON response object
		JsonObjectBuilder oResponse = Json.createObjectBuilder();
		// success is always true here. countOfJobs is whatever the last deletion run on this
		// instance left in _nbDeletedJobs.
		oResponse.add("success", true);
		oResponse.add("countOfJobs", _nbDeletedJobs);
		_log.debug("{} WriteJSONResponseDeleteJobs - exiting", CLASSNAME);
		
		return (oResponse.build()).toString();
	}
	
	
	/**
	 * Expects a JSON body whose "ids" array holds job object ids. It returns 400 when the stream
	 * cannot be read, the JSON cannot be parsed or "ids" is missing, and otherwise returns 200
	 * with the deletion count.
	 */
	public Response deleteJobsWithIds(HttpServletRequest httpServletRequest) throws MatrixException{
		
		Response result = null;
		JsonReader jsonReader              = null;
		JsonObject jsonInputObject         = null;	

		// Resets the counter so that the response counts only the jobs removed by this request.
		_nbDeletedJobs=0;
		// get entity and convert it to JSON
		try {
			// get JSON object from input stream
			jsonReader = Json.createReader( httpServletRequest.getInputStream() );

		} catch (IOException e) {
			FinalizeService();
			_log.error("{} Can not read JSON Input Stream ", CLASSNAME, e);		
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}		
		
		if (jsonReader==null)
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		
		try {			
			jsonInputObject = jsonReader.readObject();			
		} catch ( JsonException jsonException ) {
			_log.error("{} JsonException : Can not read JSON Input Stream ", CLASSNAME, jsonException);
		} finally {
			// The reader is closed whether parsing succeeded or not.
			jsonReader.close();
		}
		
		if (jsonInputObject==null) {
			FinalizeService();
			return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
		}
		
		try {
			
			if((jsonInputObject.containsKey( "ids" ))){

			
				JsonArray jaInputs = jsonInputObject.getJsonArray( "ids" );

				int nbInputs = jaInputs.size();

				StringList listInputIds = new StringList();

				for (int i=0; i<nbInputs; i++)  
				{ 
					String jobId = jaInputs.getString(i);
					listInputIds.add(jobId);
				}		
				
				_log.debug("List of jobs id to delete : {}", listInputIds);

				StringList selectExpr=new StringList("owner");
				
				// Fetches the owner of every listed id in one call, so the ownership check below
				// needs no extra lookup per object.
				BusinessObjectWithSelectList list =BusinessObject.getSelectBusinessObjectData(_Context, listInputIds, selectExpr,false);
				
				if(list!=null){
					for (int i = 0; i < list.size(); i++) {
						BusinessObjectWithSelect o = list.getElement(i);
						
						
						 // For Non administrator user only his own jobs are deleted, as in DeleteUnusedJobs
						 if( o.getTypeName(_Context).equalsIgnoreCase("ENODerivedOutputJob") && (_bIsAdmin || o.getSelectData("owner").equals(_sUser))){
							 o.remove( _Context );
							 _nbDeletedJobs++;
						 }else
							 _log.warn("received OID {} is not a DOJob of the user", listInputIds.get(i));

					}
				}				

				
				result = Response.ok( WriteJSONResponseDeleteJobs(), MediaType.APPLICATION_JSON ).build();		
			}
			else
				result = Response.status(HttpServletResponse.SC_BAD_REQUEST).build();

		} catch (JsonException je) {
			// Nothing to do
		}

		_log.debug("  deleteJobsWithIds() - exiting");
		return result;
	}
	
}
