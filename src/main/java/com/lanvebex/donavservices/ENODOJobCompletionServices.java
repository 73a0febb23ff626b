package com.lanvebex.donavservices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
 * Navigation in the product structure for the job services: a reference (VPMReference) reaches its
 * representations through VPMRepInstance, a family member reference its family model
 * (XCADModelRepReference) through XCADFamilyMember.
 */
public class ENODOJobCompletionServices {

	private static final Logger _log = LoggerFactory.getLogger(ENODOJobCompletionServices.class);
	private static final String REFERENCE = "VPMReference";
	private static final String REPS = "from[VPMRepInstance].to.";
	private static final String MODEL = "to[XCADFamilyMember].from.";
	private static final String MEMBERS = "from[XCADFamilyMember].to.";

	private final Context _context;
	/** The family models this instance has already been asked about. */
	private final Set<String> _processedFamilies = new HashSet<>();

	/**
	 * @param context the context the structure is read with
	 */
	public ENODOJobCompletionServices(Context context) {
		_context = context;
	}

	/**
	 * Each name in selects becomes one select, read from the object with this instance's context.
	 */
	private BusinessObjectWithSelect select(String id, String... selects) throws MatrixException {
		StringList list = new StringList(selects.length);
		list.addAll(Arrays.asList(selects));
		return new BusinessObject(id).select(_context, list);
	}

	/**
	 * @return the objects related through the select prefix ({physicalid: type}, in store order),
	 *     empty when the object cannot be read
	 */
	private Map<String, String> related(String id, String prefix) {
		Map<String, String> result = new LinkedHashMap<>();
		try {
			BusinessObjectWithSelect bo = select(id, prefix + "physicalid", prefix + "type");
			StringList ids = bo.getSelectDataList(prefix + "physicalid");
			StringList types = bo.getSelectDataList(prefix + "type");
			// Ids and types are paired by position, so both lists must come back in the same
			// order. A physicalid seen twice keeps its first position and takes the later type.
			for (int i = 0; i < ids.size(); i++) {
				result.put(ids.get(i), types.get(i));
			}
		} catch (MatrixException e) {
			// An unreadable object gives an empty map, so IsPartOfFamily reports it as no family
			// member.
			_log.error("Cannot read {} of {}", prefix, id, e);
		}
		return result;
	}

	/**
	 * @return whether the object carries the interface PartSupply
	 * @throws Exception when the object cannot be read
	 */
	public boolean isPartSupplyComponent(String id) throws Exception {
		return select(id, "interface").getSelectDataList("interface").contains("PartSupply");
	}

	/**
	 * @return whether the reference is a member of a family (has a family model)
	 */
	public boolean IsPartOfFamily(String id) {
		return !related(id, MODEL).isEmpty();
	}

	/**
	 * @return whether this instance was already asked about the family of this member
	 */
	public boolean IsFamilyAlreadyProcessed(String id) {
		Map<String, String> model = GetModelIdentifier(id);
		// Set.add returns false only when the model is already recorded. So the first call for a
		// family records it and answers false, and every later call for any of its members answers
		// true. A reference without a model answers false and records nothing.
		return !model.isEmpty() && !_processedFamilies.add(model.keySet().iterator().next());
	}

	/**
	 * @return the family model of a member reference, {modelId: its type}; empty for no family
	 */
	@SuppressWarnings("unchecked")
	public <V> Map<String, V> GetModelIdentifier(String id) {
		// The values are always type names (String). V only lets the caller choose the declared
		// map type.
		return (Map<String, V>) related(id, MODEL);
	}

	/**
	 * @return the member references of a family model, {memberRefId: its type}
	 */
	public Map<String, String> GetFamilyIds(String modelId) {
		return related(modelId, MEMBERS);
	}

	/**
	 * @return for a reference, its representation {repId: type}: the first 3DShape or
	 *     XCADModelRepReference, else the first of any type, empty when it has none; for any other
	 *     object, {id: its type}; empty when the object cannot be read
	 */
	@SuppressWarnings("unchecked")
	public <V> Map<String, V> getRepresentation(String id) {
		Map<String, String> result = new LinkedHashMap<>();
		try {
			String type = select(id, "type").getSelectData("type");
			// Anything other than a VPMReference is its own representation.
			if (!REFERENCE.equals(type)) {
				result.put(id, type);
				return (Map<String, V>) result;
			}
		} catch (MatrixException e) {
			_log.error("Cannot read the type of {}", id, e);
			// An unreadable type gives an empty map, the same as a reference without
			// representations.
			return (Map<String, V>) result;
		}
		for (Map.Entry<String, String> rep : related(id, REPS).entrySet()) {
			// The first representation is kept as a fallback and is replaced by the first 3D one,
			// which ends the search. For example, [Drawing d, 3DShape s, XCADModelRepReference x]
			// gives {s: 3DShape}.
			boolean rep3D = rep.getValue().equals("3DShape") || rep.getValue().equals("XCADModelRepReference");
			if (result.isEmpty() || rep3D) {
				result.clear();
				result.put(rep.getKey(), rep.getValue());
				if (rep3D) {
					break;
				}
			}
		}
		return (Map<String, V>) result;
	}

	/**
	 * @return the first value of the select on the object's representation (the object itself when
	 *     it is no reference), "" when there is none
	 */
	private String onRepresentation(String id, String selectable) {
		Map<String, String> rep = getRepresentation(id);
		if (rep.isEmpty()) {
			return "";
		}
		try {
			// The map holds at most one entry, the chosen representation.
			return select(rep.keySet().iterator().next(), selectable).getSelectData(selectable);
		} catch (MatrixException e) {
			// The log names the asked object, not its representation.
			_log.error("Cannot read {} of {}", selectable, id, e);
			return "";
		}
	}

	/**
	 * @return the CAD origin (attribute XCADRepExtension.V_CADFileOrigin) of the object's
	 *     representation, "" when there is none
	 */
	public String getCADOrigin(String id) {
		return onRepresentation(id, "attribute[XCADRepExtension.V_CADFileOrigin]");
	}

	/**
	 * @return the extension of the authoring file of the object's representation (e.g. SLDPRT for
	 *     part.SLDPRT), "" when there is none
	 */
	public String getSourceFormat(String id) {
		String fileName = onRepresentation(id, "format[authoring].file.name");
		// The split is at the last dot. "a.b.SLDPRT" gives SLDPRT, "part" gives "" and "part."
		// gives "".
		int dot = fileName.lastIndexOf('.');
		return (dot < 0) ? "" : fileName.substring(dot + 1);
	}

	/**
	 * @return the interfaces of a representation, empty when it cannot be read
	 */
	public Set<String> getRepInterfaces(String id) {
		try {
			// The set keeps the store order and drops repeated interfaces.
			return new LinkedHashSet<>(select(id, "interface").getSelectDataList("interface"));
		} catch (MatrixException e) {
			_log.error("Cannot read the interfaces of {}", id, e);
			return new LinkedHashSet<>();
		}
	}
}
