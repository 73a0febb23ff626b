/*
 * Holds the id, type and source of one object as plain bean properties, in the form a
 * getSourceInformation request or answer carries them in its JSON.
 */
package com.lanvebex.dopojo;

/**
 * An object named in a getSourceInformation request or answer.
 */
public class ReferencedObject {

	private String id;
	private String type;
	private String source;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
