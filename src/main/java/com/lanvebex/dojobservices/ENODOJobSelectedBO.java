package com.lanvebex.dojobservices;

import java.util.Map;

/**
 * The object a job is created on (its model identifier): a representation, a family model or
 * another object, with the member references of its family when it has one.
 */
public class ENODOJobSelectedBO {

	/**
	 * These fields are package-private because PLMDOJobKeyAttributes and the job services read
	 * them directly.
	 */
	final String type;
	final String id;
	/** The family's member references {memberRefId: type}, null for no family. */
	final Map<String, String> familyIds;
	/** The most family objects a job built on this object takes as inputs. */
	final int maxFamilyObjects;

	/**
	 * @param type the object's type
	 * @param id the object's physicalid
	 * @param familyIds the member references of its family {memberRefId: type}, null for none
	 */
	public ENODOJobSelectedBO(String type, String id, Map<String, String> familyIds) {
		this.type = type;
		this.id = id;
		this.familyIds = familyIds;
		// With no cap, every family object added is kept.
		this.maxFamilyObjects = Integer.MAX_VALUE;
	}

	/**
	 * @param type the object's type
	 * @param id the object's physicalid
	 * @param maxFamilyObjects the most family objects a job on it takes as inputs
	 */
	public ENODOJobSelectedBO(String type, String id, int maxFamilyObjects) {
		this.type = type;
		this.id = id;
		// This form has no family members, only a cap on how many inputs addMapFamilyObjects
		// keeps.
		this.familyIds = null;
		this.maxFamilyObjects = maxFamilyObjects;
	}
}
