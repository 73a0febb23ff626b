package com.lanvebex.dopojo;

/**
 * One object a conversion of the source produces output for.
 */
public class TargetOperation {

	private ReferencedObject targetObject;
	/**
	 * Set for the members of a family. It stays null for a plain part's own representation.
	 */
	private String itemName;

	public ReferencedObject getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(ReferencedObject targetObject) {
		this.targetObject = targetObject;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
}
