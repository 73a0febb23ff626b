package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

/**
 * The streams of a set of representations.
 */
public class RepDerivedOutput {

	public IENODOStream getAuthoringStream(String repId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public IENODOStream getAuthoringVisu(String repId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public IENODOStream getLinkable(String repId) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public IENODOStream getRepDO(String repId, String streamId, String format) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
