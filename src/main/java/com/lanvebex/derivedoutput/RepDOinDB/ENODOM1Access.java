package com.lanvebex.derivedoutput.RepDOinDB;

import com.lanvebex.derivedoutput.RepDOinCV.RepDerivedOutput;

import java.util.List;

import matrix.db.Context;

/**
 * Reads the streams of representations from the database.
 */
public class ENODOM1Access {

	/**
	 * @param ids   the representations (or other objects with files, such as documents)
	 * @param isRep whether the ids are asked for as representations; the streams are read from
	 *              the objects themselves either way
	 * @return the streams of the ids, read when asked
	 */
	public RepDerivedOutput ComputeForRepresentations(Context context, List<String> ids, boolean isRep) {
		// isRep changes nothing, and every call builds a new reader over the ids as given.
		return new RepDerivedOutput(context, ids);
	}
}
