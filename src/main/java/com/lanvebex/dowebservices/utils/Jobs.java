/*
 * Holds the jobs sharing one job identifier, in the order they were added, plus a flag set once a
 * running job with that identifier was seen.
 */
package com.lanvebex.dowebservices.utils;

import java.util.ArrayList;
import java.util.List;

class Jobs 
{
		public Jobs()
		{
			_bContainsRunningJobs = false;
			_listOfJobs = new ArrayList<ENODerivedOutputJob>();
		}

		public boolean _bContainsRunningJobs = false;
		public List<ENODerivedOutputJob> _listOfJobs = null;
		
		/**
		 * dump this object value
		 */
		@Override
		public String toString()
		{
			StringBuffer s = new StringBuffer("Contains running: ");
			
			s.append(String.valueOf(_bContainsRunningJobs));
			s.append(" ");
			// Prints each job's own toString, so the dump can include each job's message and full
			// log text.
			s.append(_listOfJobs.toString());
			return s.toString();
			
		}
}// class Jobs
