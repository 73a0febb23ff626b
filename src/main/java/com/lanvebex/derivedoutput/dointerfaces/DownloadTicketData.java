/*
 * Holds one download ticket, its action URL and the names of the files it sends. All three are set
 * once by the constructor and only read afterwards.
 */
package com.lanvebex.derivedoutput.dointerfaces;

import java.util.List;

/**
 * A download ticket and the files it sends.
 */
public class DownloadTicketData {

	private final String _ticket;
	private final String _actionURL;
	private final List<String> _filenames;

	public DownloadTicketData(String ticket, String actionURL, List<String> filenames) {
		_ticket = ticket;
		_actionURL = actionURL;
		_filenames = filenames;
	}

	public String getTicket() {
		return _ticket;
	}

	public String getActionURL() {
		return _actionURL;
	}

	public List<String> getFilenames() {
		return _filenames;
	}

	@Override
	public String toString() {
		// Shows only the file names and the URL, leaving the ticket out of the text.
		return _filenames + " from " + _actionURL;
	}
}
