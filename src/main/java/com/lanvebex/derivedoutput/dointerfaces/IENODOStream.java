package com.lanvebex.derivedoutput.dointerfaces;

/**
 * One stream of a representation: a file of one format.
 */
public interface IENODOStream {

	String getStreamId();

	String getFormat();

	String getName();

	String getTitle();

	long getFilesize();

	/**
	 * @return true when the stream was checked in no earlier than the authoring file
	 */
	boolean getSynchroStatus();
}
