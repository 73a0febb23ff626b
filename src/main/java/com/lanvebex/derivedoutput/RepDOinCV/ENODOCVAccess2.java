package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.model.CommonWebException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands structures and reads their representations from the index, which is answered here from
 * the platform: a reference's children through VPMInstance, its representations through
 * VPMRepInstance. The index holds no filtering data, so every filter, as {"all":1}, keeps the
 * whole structure. One instance serves one request: the getters read what the last expand and
 * the index reads since found.
 */
public class ENODOCVAccess2 {

	private static final Logger _log = LoggerFactory.getLogger(ENODOCVAccess2.class);
	private static final String SEL_TYPE = "type";
	private static final String SEL_NAME = "name";
	private static final String SEL_TITLE = "attribute[PLMEntity.V_Name]";
	private static final String SEL_USAGE = "attribute[PLMEntity.V_usage]";
	private static final String SEL_CADMASTER = "attribute[XCADRepExtension.V_CADFileOrigin]";
	private static final String SEL_CHILDREN = "from[VPMInstance].to.physicalid";
	private static final String SEL_REPS = "from[VPMRepInstance].to.physicalid";

	/**
	 * Kind of a selected object.
	 */
	public enum SELECTIONTYPE {
		REP3D, DRAWING, UNKNOWNREP, REP, PART, OTHER
	}

	private final Context _context;
	/** the objects read, null for an id that is no object */
	private final Map<String, BusinessObjectWithSelect> _objects = new HashMap<>();
	/** the objects found by the last expand and the representations of the index reads since */
	private final Set<String> _results = new LinkedHashSet<>();
	/** the representations found by the last index read */
	private final List<String> _indexReps = new ArrayList<>();
	/**
	 * Filled by both expand and retrieveAllDOsfromIndex and never cleared, so it collects every
	 * reference read through this instance; a reference read again keeps its latest usage.
	 */
	private final Map<String, String> _refIDVusageMap = new HashMap<>();

	public ENODOCVAccess2(Context context) {
		_context = context;
	}

	/**
	 * Expands the structures under the roots, drawings included.
	 * @return {"results":[{resourceid, ds6w:type, ds6w:cadMaster (the CAD origin, "3DEXPERIENCE"
	 *         when none), flattenedtaxonomies ("types/VPMReference", "types/VPMRepReference/"
	 *         and the type for a representation, else "types/" and the type), ds6w:label}, ...],
	 *         "infos":{"nresults":n}}
	 */
	public JsonObject expandAndCreateJobwithCVExpandV2(List<String> roots, JsonArray filters) {
		// expand clears _results, so representations added by earlier index reads are dropped
		// here.
		expand(roots, true);
		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : _results) {
			String type = getrepType(id);
			// Every id in _results was just added by expand, which keeps only ids that read finds,
			// so read is not null here.
			String cadMaster = read(id).getSelectData(SEL_CADMASTER);
			SELECTIONTYPE kind = getSelectionType(id);
			// For example, a 3DShape gives "types/VPMRepReference/3DShape", a VPMReference
			// "types/VPMReference", and any other type T gives "types/T".
			String taxonomy = (kind == SELECTIONTYPE.PART) ? "types/VPMReference" : isRep(kind) ? "types/VPMRepReference/" + type : "types/" + type;
			results.add(Json.createObjectBuilder().add("resourceid", id).add("ds6w:type", type)
					.add("ds6w:cadMaster", cadMaster.isEmpty() ? "3DEXPERIENCE" : cadMaster)
					.add("flattenedtaxonomies", taxonomy).add("ds6w:label", getRepTitle(id)));
		}
		return Json.createObjectBuilder().add("results", results).add("infos", Json.createObjectBuilder().add("nresults", _results.size())).build();
	}

	/**
	 * Expands the structures under the roots (a root that is no reference is found alone); the
	 * objects found are then read by getResultByType, the references' usages by
	 * get_refIDVusageMap.
	 * @param withDrawings false leaves the drawings out
	 * @return each reference found, with its representation (see retrieveAllDOsfromIndex)
	 */
	public Map<String, String> subAssemblyScope(List<String> roots, JsonArray filters, boolean withDrawings) {
		return expand(roots, withDrawings);
	}

	/**
	 * Reads the ids from the index: a reference gives its representations and its usage, a
	 * representation itself. getRepByType then reads the representations found, which also join
	 * the objects found by the last expand (getResultByType).
	 * @return each reference of the ids with its representation: the first 3D one, else the first
	 */
	public Map<String, String> retrieveAllDOsfromIndex(List<String> ids) throws Exception {
		// Only _indexReps is reset; _results keeps the last expand and every index read since, and
		// a repeated id is kept once.
		_indexReps.clear();
		Map<String, String> refRepMap = new LinkedHashMap<>();
		for (String id : ids) {
			SELECTIONTYPE type = getSelectionType(id);
			if (type == SELECTIONTYPE.PART) {
				mapReference(id, refRepMap);
				// All the reference's representations are taken whatever their kind; getRepByType
				// keeps the kind it wants.
				_indexReps.addAll(read(id).getSelectDataList(SEL_REPS));
			}
			else if (isRep(type)) {
				_indexReps.add(id);
			}
		}
		_results.addAll(_indexReps);
		return refRepMap;
	}

	/**
	 * @return the usage (PLMEntity.V_usage, "" when none) of each reference read
	 */
	public Map<String, String> get_refIDVusageMap() {
		return _refIDVusageMap;
	}

	/**
	 * @param type a kind; REP stands for the three kinds of representation
	 * @return the objects of the kind found by the last expand
	 */
	public List<String> getResultByType(SELECTIONTYPE type) {
		List<String> ids = new ArrayList<>();
		for (String id : _results) {
			SELECTIONTYPE kind = getSelectionType(id);
			// REP matches the three representation kinds; every other kind matches only itself.
			if (kind == type || (type == SELECTIONTYPE.REP && isRep(kind)))
				ids.add(id);
		}
		return ids;
	}

	/**
	 * @return REP3D (3DShape, XCADModelRepReference), DRAWING, UNKNOWNREP (VPMRepReference), PART
	 *         (VPMReference) or OTHER (any other type, or no object)
	 */
	public SELECTIONTYPE getSelectionType(String id) {
		// An id that is no object gets the type "", which falls to OTHER.
		switch (getrepType(id)) {
		case "3DShape":
		case "XCADModelRepReference":
			return SELECTIONTYPE.REP3D;
		case "Drawing":
			return SELECTIONTYPE.DRAWING;
		case "VPMRepReference":
			return SELECTIONTYPE.UNKNOWNREP;
		case "VPMReference":
			return SELECTIONTYPE.PART;
		default:
			return SELECTIONTYPE.OTHER;
		}
	}

	/**
	 * @return the object's PLMEntity.V_Name, else its name; "" for no object
	 */
	public String getRepTitle(String repId) {
		BusinessObjectWithSelect bo = read(repId);
		if (bo == null)
			return "";
		String title = bo.getSelectData(SEL_TITLE);
		return title.isEmpty() ? bo.getSelectData(SEL_NAME) : title;
	}

	/**
	 * @return the object's type, "" for no object
	 */
	public String getrepType(String repId) {
		BusinessObjectWithSelect bo = read(repId);
		return (bo == null) ? "" : bo.getSelectData(SEL_TYPE);
	}

	/**
	 * @param kind "2D" for the drawings, else the 3D representations
	 * @param format the stream id wanted
	 * @return the representations of the kind found by the last index read that have streams of
	 *         the format, with those streams
	 */
	public List<RepWith1DO> getRepByType(String kind, String format) throws CommonWebException {
		List<RepWith1DO> reps = new ArrayList<>();
		// A null format answers empty without reading the platform.
		if (format == null)
			return reps;
		// Any kind but "2D", null included, asks for REP3D; UNKNOWNREP representations are never
		// returned.
		SELECTIONTYPE wanted = "2D".equals(kind) ? SELECTIONTYPE.DRAWING : SELECTIONTYPE.REP3D;
		// distinct drops a representation found both directly and through its reference, keeping
		// its first position.
		List<String> ids = _indexReps.stream().distinct().filter(id -> getSelectionType(id) == wanted).toList();
		// The bulk answer has an entry for every id, so ids with no stream of the format are
		// skipped below.
		for (Map.Entry<String, List<IENODOStream>> entry : new DerivedOuptutManagement(_context).getDerivedOutputBulk(ids, List.of(format)).entrySet()) {
			List<IENODOStream> streams = entry.getValue();
			if (streams.isEmpty())
				continue;
			RepWith1DO rep = new RepWith1DO(entry.getKey(), streams.get(0));
			streams.subList(1, streams.size()).forEach(rep::addDO);
			rep.setRepTitle(getRepTitle(entry.getKey()));
			rep.setRepType(getrepType(entry.getKey()));
			reps.add(rep);
		}
		return reps;
	}

	private static boolean isRep(SELECTIONTYPE type) {
		return type == SELECTIONTYPE.REP3D || type == SELECTIONTYPE.DRAWING || type == SELECTIONTYPE.UNKNOWNREP;
	}

	private Map<String, String> expand(List<String> roots, boolean withDrawings) {
		_results.clear();
		Map<String, String> refRepMap = new LinkedHashMap<>();
		// Breadth first: a reference's representations and children are queued after everything
		// already waiting.
		Deque<String> todo = new ArrayDeque<>(roots);
		while (!todo.isEmpty()) {
			String id = todo.poll();
			SELECTIONTYPE type = getSelectionType(id);
			// An id that is no object, an excluded drawing, or an id already found is skipped; the
			// last check stops cycles and keeps a shared sub-assembly from being expanded twice.
			if (read(id) == null || (type == SELECTIONTYPE.DRAWING && !withDrawings) || !_results.add(id))
				continue;
			// Only references are expanded; every other kind is a leaf.
			if (type == SELECTIONTYPE.PART) {
				mapReference(id, refRepMap);
				// Representations are queued before the children, so they follow their reference
				// closely in _results.
				todo.addAll(read(id).getSelectDataList(SEL_REPS));
				todo.addAll(read(id).getSelectDataList(SEL_CHILDREN));
			}
		}
		_log.debug("expand of {} found {}", roots, _results);
		return refRepMap;
	}

	/** Records the reference's usage and maps it to its first 3D representation, else its first. */
	private void mapReference(String refId, Map<String, String> refRepMap) {
		_refIDVusageMap.put(refId, read(refId).getSelectData(SEL_USAGE));
		List<String> reps = read(refId).getSelectDataList(SEL_REPS);
		// The first REP3D in the platform's listing order wins; failing that, the first
		// representation of any kind; a reference with none gets no entry.
		for (String repId : reps) {
			if (getSelectionType(repId) == SELECTIONTYPE.REP3D) {
				refRepMap.put(refId, repId);
				return;
			}
		}
		if (!reps.isEmpty())
			refRepMap.put(refId, reps.get(0));
	}

	/** @return the object with the selects of this class, null when there is none */
	private BusinessObjectWithSelect read(String id) {
		// containsKey rather than a null test, so an id that is no object, or whose read failed,
		// is asked of the platform only once per instance and stays null after.
		if (!_objects.containsKey(id)) {
			BusinessObjectWithSelect bo = null;
			try {
				BusinessObject object = new BusinessObject(id);
				if (object.exists(_context)) {
					StringList selects = new StringList();
					// Every select the class uses is read in one call, so each object costs a
					// single platform read.
					selects.addAll(List.of(SEL_TYPE, SEL_NAME, SEL_TITLE, SEL_USAGE, SEL_CADMASTER, SEL_CHILDREN, SEL_REPS));
					bo = object.select(_context, selects);
				}
			}
			catch (MatrixException e) {
				_log.error("cannot read {}", id, e);
			}
			_objects.put(id, bo);
		}
		return _objects.get(id);
	}
}
