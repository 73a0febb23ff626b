package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.IDerivedOuptutManagement;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.model.CommonWebException;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Reads the derived output streams of representations and their download tickets.
 */
public class DerivedOuptutManagement implements IDerivedOuptutManagement {

	public DerivedOuptutManagement(Context context) {
	}

	@Override
	public Map<String, List<IENODOStream>> getDerivedOutputBulk(List<String> repIds, List<String> formats) throws CommonWebException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public Map<String, List<IENODOStream>> getDerivedOutputBulk(List<String> repIds, List<String> formats, boolean b) throws CommonWebException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	@Override
	public List<DownloadTicketData> getDerivedOutputTicket(List<IENODOStream> streams) throws CommonWebException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
