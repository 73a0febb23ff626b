package com.lanvebex.derivedoutput.docommonservices;

/**
 * Constants shared by the Derived Output web services.
 */
public class ENODOWebServiceConstants {

	/**
	 * Values of the ENOJobStatus attribute of a job; toString gives the stored label.
	 */
	public enum ENOJobStatus {
		VAL_CREATED("Created"), VAL_SUBMITTED("Submitted"), VAL_RUNNING("Running"), VAL_FAILED("Failed"),
		VAL_COMPLETED("Completed"), VAL_SUCCEEDED("Succeeded"), VAL_NONE("None"), VAL_PARTIAL("Partial");

		private final String label;

		ENOJobStatus(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			// The label is the value stored in ENOJobStatus. The job services compare it in
			// queries and against job states, so changing a label stops existing jobs from
			// matching.
			return label;
		}
	}
}
