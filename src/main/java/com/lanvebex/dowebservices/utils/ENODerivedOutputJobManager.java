package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups jobs by job identifier while keeping first-seen order, then hands out one job per group
 * that has no running job, skipping groups that contain one. The others in that group are the ones
 * to delete.
 */
public class ENODerivedOutputJobManager {

	private HashMap<String, Jobs> _JobsMap = null;
	private List<String> _listOfJobIdsByCreationDate = null;
	private int _jobIndex;
	private ENODerivedOutputJob _chosenJob = null;
	
	public ENODerivedOutputJobManager()
	{
		_JobsMap = new HashMap<String,Jobs>();
		_listOfJobIdsByCreationDate = new ArrayList<String>();
		_jobIndex = 0;
		_chosenJob = null;
	}

	/**
	 * add the input job and sort job by job identifier and by creation date as soon as one job with a job identifier has a RUNNING status
	 * @param newJob : the new job
	 * @return 1 if job Identifier already existing, 0 otherwise
	 */
	public int processJobByCreationDate(ENODerivedOutputJob newJob)
	{
		// Returns 1 if the identifier was seen before, else 0.
		boolean bJobIdentifierExists = false;
		String jobIdentifier = newJob.getJobIdentifier();
		boolean isRunning = newJob.getJobStatus().equals(ENODOWebServiceConstants.ENOJobStatus.VAL_RUNNING);
		
		if (_JobsMap.containsKey(jobIdentifier) == true) 
		{
			bJobIdentifierExists = true;
			Jobs job = _JobsMap.get(jobIdentifier);
			if (isRunning) 
			{
				job._bContainsRunningJobs = true;
			}
			else
			{
				// A running job is never stored in an existing group; it only marks the group. A
				// first-seen running job is stored, but its group is skipped anyway.
				job._listOfJobs.add(newJob);
			}

		}
		else
		{
			// The order of first appearance is the order candidates are returned in, so the caller
			// must feed jobs oldest first.
			_listOfJobIdsByCreationDate.add(jobIdentifier);
			Jobs job = new Jobs();
			
			if (isRunning)
			{
				job._bContainsRunningJobs = true;
			}
			job._listOfJobs.add(newJob);
			_JobsMap.put(jobIdentifier, job);
			
		}// else
		
		return bJobIdentifierExists?1:0;
	}// processJobByCreationDate

	
	/**
	 * get the next job to process : not running && the oldest
	 * @return
	 */
	public ENODerivedOutputJob getNextJobCandidateToProcess()
	{
		
		_chosenJob = null;
		boolean bGotTheJob = false;

		// _jobIndex only moves forward and is never reset, so each group is offered at most once;
		// once all groups are used, the method returns null.
		while(_jobIndex < _listOfJobIdsByCreationDate.size() && bGotTheJob==false)
		{		
			Jobs jobsList = _JobsMap.get(_listOfJobIdsByCreationDate.get(_jobIndex));
			// no running job in this Jobs list
			if (!jobsList._bContainsRunningJobs)
			{
				bGotTheJob = true;
				// We'll create only one job from this jobs set so we only keep the last one
				int nbJobs = jobsList._listOfJobs.size();
				// The most recently added job of the group wins. Groups are never empty because
				// creating one always adds its first job.
				_chosenJob = jobsList._listOfJobs.get(nbJobs-1);
			}
			_jobIndex++;

		}

		return _chosenJob;
	}// getNextJobCandidateToProcess
	
	/**
	 * get the chosen job
	 * @return
	 */
	public  ENODerivedOutputJob getChosenJob()
	{
	  return _chosenJob;
	}

	/**
	 * get the list of jobs not chosen so that we can delete them
	 * @return list of job
	 */
	public List<ENODerivedOutputJob> getListOfJobsToDelete()
	{
		List<ENODerivedOutputJob> listOfJobs = new ArrayList<ENODerivedOutputJob>();
		
		if (null != _chosenJob)
		{
			String jobIdentifier = _chosenJob.getJobIdentifier();
			if (_JobsMap.containsKey(jobIdentifier) ==true)
			{
				Jobs jobsList = _JobsMap.get(jobIdentifier);
				int nbJobs = jobsList._listOfJobs.size();
				
				if (nbJobs > 1)
				{
					// Everything except the last job; with one job the list is empty.
					listOfJobs.addAll(jobsList._listOfJobs.subList(0, nbJobs - 1));
				}
			}
		}
		return listOfJobs;
	}// getListOfJobsToDelete
	
	/**
	 * set the job to update
	 * @param job
	 */
	
	public void setJobToUpdate(ENODerivedOutputJob job)
	{
		// Overwrites the chosen job, which changes what getListOfJobsToDelete returns.
		_chosenJob = job;
	}

	/**
	 * get the job to update whatever the job : chosen or not
	 * @return
	 */
	
	public ENODerivedOutputJob getJobToUpdate()
	{
		return _chosenJob;
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		for(int i = 0; i < _listOfJobIdsByCreationDate.size(); ++i) {
			s.append(_listOfJobIdsByCreationDate.get(i));
			s.append(" - {");
			s.append(_JobsMap.get(_listOfJobIdsByCreationDate.get(i)).toString());
			s.append("}\n");
		}
		
		return s.toString();
	}

}// ENODerivedOutputJobManager
