package com.lanvebex.derivedoutput.RepDOinDB;

import com.lanvebex.derivedoutput.RepDOinCV.RepDerivedOutput;

import java.util.List;

import matrix.db.Context;

/**
 * Reads the streams of representations from the database.
 */
public class ENODOM1Access {

	public RepDerivedOutput ComputeForRepresentations(Context context, List<String> ids, boolean isRep) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
