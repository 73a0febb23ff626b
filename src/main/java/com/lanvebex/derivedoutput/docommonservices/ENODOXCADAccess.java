package com.lanvebex.derivedoutput.docommonservices;

import java.util.ArrayList;
import java.util.Map;

import matrix.db.Context;

/**
 * Access to the CAD links of the structure.
 */
public class ENODOXCADAccess {

	public ENODOXCADAccess(Context context) {
	}

	public Map<String, ArrayList<String>> RunGetXCADDrawings(Map<String, String> refIDVusageMap) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
