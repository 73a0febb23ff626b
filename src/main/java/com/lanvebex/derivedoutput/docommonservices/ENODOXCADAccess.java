package com.lanvebex.derivedoutput.docommonservices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the CAD links of the structure.
 */
public class ENODOXCADAccess {

	private static final Logger _log = LoggerFactory.getLogger(ENODOXCADAccess.class);
	private static final String SEL_DRAWINGS = "to[XCADDrawingLink].from.physicalid";

	private final Context _context;

	public ENODOXCADAccess(Context context) {
		_context = context;
	}

	/**
	 * @param refIDVusageMap the references of the structure (keys)
	 * @return each drawing that shows some of the references (XCADDrawingLink), with those
	 *         references; a reference that cannot be read is left out
	 */
	public Map<String, ArrayList<String>> RunGetXCADDrawings(Map<String, String> refIDVusageMap) {
		// Insertion order is kept, so drawings come out in the order they were first reached.
		Map<String, ArrayList<String>> drawings = new LinkedHashMap<>();
		for (String refId : refIDVusageMap.keySet()) {
			try {
				// Only the keys are read and their usage values take no part. A reference on no
				// drawing adds nothing, and a drawing shared by several references lists them in
				// key order.
				for (String drawingId : new BusinessObject(refId).select(_context, new StringList(SEL_DRAWINGS)).getSelectDataList(SEL_DRAWINGS)) {
					drawings.computeIfAbsent(drawingId, k -> new ArrayList<>()).add(refId);
				}
			}
			catch (MatrixException e) {
				// The failing reference is logged and skipped so that the remaining references
				// still report their drawings.
				_log.error("cannot read the drawings of {}", refId, e);
			}
		}
		return drawings;
	}
}
