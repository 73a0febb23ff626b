package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A representation with the derived output streams to download.
 */
public class RepWith1DO {

	public RepWith1DO(String repId, IENODOStream stream) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public static XMLStreamWriter initXMLWriter(OutputStream out) throws XMLStreamException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public static void endXMLWriter(XMLStreamWriter writer) throws XMLStreamException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public void writeinXMLWrite(XMLStreamWriter writer, boolean onlyUpToDate) throws XMLStreamException {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public void addDO(IENODOStream stream) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public List<IENODOStream> getAllDOStreams() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public String getRepId() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public String getRepTitle() {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public void setRepTitle(String title) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}

	public void setRepType(String type) {
		throw new UnsupportedOperationException("Structure and derived outputs: not implemented yet");
	}
}
