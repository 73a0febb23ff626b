/*
 * Gathers what the service reports for one referenced object: the object a conversion reads, the
 * targets it produces output for, and the CAD origin and source format.
 */
package com.lanvebex.dopojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The source information of one referenced object.
 */
public class SourceInfo {

	private ReferencedObject sourceObject;
	/**
	 * Starts as an empty list with no setter, and only addTargetOperation appends to it, so the
	 * getter never returns null.
	 */
	private List<TargetOperation> targetOperations = new ArrayList<>();
	private String cadOrigin;
	private String sourceFormat;

	public ReferencedObject getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(ReferencedObject sourceObject) {
		this.sourceObject = sourceObject;
	}

	public List<TargetOperation> getTargetOperations() {
		return targetOperations;
	}

	public void addTargetOperation(TargetOperation targetOperation) {
		targetOperations.add(targetOperation);
	}

	public String getCadOrigin() {
		return cadOrigin;
	}

	public void setCadOrigin(String cadOrigin) {
		this.cadOrigin = cadOrigin;
	}

	public String getSourceFormat() {
		return sourceFormat;
	}

	public void setSourceFormat(String sourceFormat) {
		this.sourceFormat = sourceFormat;
	}
}
