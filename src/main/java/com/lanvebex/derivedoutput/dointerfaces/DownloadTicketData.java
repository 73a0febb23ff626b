package com.lanvebex.derivedoutput.dointerfaces;

import java.util.List;

/**
 * A download ticket and the files it sends.
 */
public class DownloadTicketData {

	public String getTicket() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public String getActionURL() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public List<String> getFilenames() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
