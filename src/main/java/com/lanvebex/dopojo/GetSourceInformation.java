package com.lanvebex.dopojo;

/**
 * One element of a getSourceInformation request, which the service completes with its source
 * information.
 */
public class GetSourceInformation {

	private ReferencedObject referencedObject;
	/**
	 * Stays null until the service completes this element for the referenced object.
	 */
	private SourceInfo sourceInfo;

	public ReferencedObject getReferencedObject() {
		return referencedObject;
	}

	public void setReferencedObject(ReferencedObject referencedObject) {
		this.referencedObject = referencedObject;
	}

	public SourceInfo getSourceInfo() {
		return sourceInfo;
	}

	public void setSourceInfo(SourceInfo sourceInfo) {
		this.sourceInfo = sourceInfo;
	}
}
