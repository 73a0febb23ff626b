package com.lanvebex.derivedoutput.RepDOinCV;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Expands structures and reads their representations from the index.
 */
public class ENODOCVAccess2 {

	/**
	 * Kind of a selected object.
	 */
	public enum SELECTIONTYPE {
		REP3D, DRAWING, UNKNOWNREP, REP, PART, OTHER
	}

	public ENODOCVAccess2(Context context) {
	}

	public JsonObject expandAndCreateJobwithCVExpandV2(List<String> roots, JsonArray filters) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public Map<String, String> subAssemblyScope(List<String> roots, JsonArray filters, boolean withDrawings) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public Map<String, String> retrieveAllDOsfromIndex(List<String> ids) throws Exception {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public Map<String, String> get_refIDVusageMap() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public List<String> getResultByType(SELECTIONTYPE type) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public SELECTIONTYPE getSelectionType(String id) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public String getRepTitle(String repId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public String getrepType(String repId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public List<RepWith1DO> getRepByType(String kind, String format) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
