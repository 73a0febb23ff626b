package com.lanvebex.derivedoutput.dointerfaces;

/**
 * One stream of a representation: a file of one format.
 */
public interface IENODOStream {

	/**
	 * @return the representation the stream belongs to
	 */
	String getRepId();

	/**
	 * @return the stream id: the platform format the file is stored in (authoring, STEP, ...)
	 */
	String getStreamId();

	/**
	 * @return the file's extension in upper case
	 */
	String getFormat();

	/**
	 * @return the stored file name
	 */
	String getName();

	/**
	 * @return the name the file is given when it is handed out, the stored name until set
	 */
	String getTitle();

	/**
	 * This changes only the handed-out name; getName keeps returning the stored name.
	 */
	void setTitle(String title);

	long getFilesize();

	/**
	 * @return true when the stream was checked in no earlier than the authoring file
	 */
	boolean getSynchroStatus();
}
