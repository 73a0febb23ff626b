/*
 * Holds one stored file of a representation's stream. Every value is fixed at construction except
 * the title, which starts as the stored name and can be replaced through setTitle.
 */
package com.lanvebex.derivedoutput.dointerfaces;

/**
 * A stream read from the platform: one file of one format of a representation.
 */
public class ENODOStream implements IENODOStream {

	private final String _repId;
	private final String _streamId;
	private final String _name;
	private final long _filesize;
	private final boolean _synchro;
	private String _title;

	public ENODOStream(String repId, String streamId, String name, long filesize, boolean synchro) {
		_repId = repId;
		_streamId = streamId;
		_name = name;
		_title = name;
		_filesize = filesize;
		_synchro = synchro;
	}

	@Override
	public String getRepId() {
		return _repId;
	}

	@Override
	public String getStreamId() {
		return _streamId;
	}

	@Override
	public String getFormat() {
		// The format is the text after the last dot of the stored name, upper-cased:
		// "part.v2.step" gives "STEP". A name without a dot gives "", and so does a trailing dot,
		// as in "part.".
		int dot = _name.lastIndexOf('.');
		return (dot < 0) ? "" : _name.substring(dot + 1).toUpperCase();
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public void setTitle(String title) {
		_title = title;
	}

	@Override
	public long getFilesize() {
		return _filesize;
	}

	@Override
	public boolean getSynchroStatus() {
		return _synchro;
	}

	@Override
	public String toString() {
		return _repId + "/" + _streamId + "/" + _name + (_synchro ? " (sync)" : " (not sync)");
	}
}
