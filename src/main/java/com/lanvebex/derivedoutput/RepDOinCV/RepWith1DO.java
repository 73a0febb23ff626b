package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A representation with the derived output streams to download, and its entry in the download
 * report: DOReport.xml holds a root element DOReport with one Representation element (id, title,
 * type) per representation, holding one DerivedOutput element (stream, format, file, size, sync)
 * per stream; file is the name the stream has in the download.
 */
public class RepWith1DO {

	private final String _repId;
	private final List<IENODOStream> _streams = new ArrayList<>();
	private String _repTitle = "";
	private String _repType = "";

	public RepWith1DO(String repId, IENODOStream stream) {
		_repId = repId;
		// The list is never empty: every instance starts with one stream.
		_streams.add(stream);
	}

	/**
	 * Starts the report document.
	 */
	public static XMLStreamWriter initXMLWriter(OutputStream out) throws XMLStreamException {
		// The encoding is given both to the writer and to the declaration, so the bytes match what
		// the document declares.
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("DOReport");
		return writer;
	}

	/**
	 * Ends the report document and flushes it; the output stream stays open.
	 */
	public static void endXMLWriter(XMLStreamWriter writer) throws XMLStreamException {
		// Closes the DOReport element opened by initXMLWriter; every writeinXMLWrite call must
		// come between the two.
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();
	}

	/**
	 * Writes the representation's report entry.
	 * @param onlyUpToDate leave out the streams that are not in sync
	 */
	public void writeinXMLWrite(XMLStreamWriter writer, boolean onlyUpToDate) throws XMLStreamException {
		writer.writeStartElement("Representation");
		writer.writeAttribute("id", _repId);
		writer.writeAttribute("title", _repTitle);
		writer.writeAttribute("type", _repType);
		for (IENODOStream stream : _streams) {
			// The Representation element is written even when every stream is left out, as an
			// empty element.
			if (onlyUpToDate && !stream.getSynchroStatus())
				continue;
			// The attributes that follow attach to this empty element; the next element written
			// closes it.
			writer.writeEmptyElement("DerivedOutput");
			writer.writeAttribute("stream", stream.getStreamId());
			writer.writeAttribute("format", stream.getFormat());
			// The title set by UpdateRepWith1DOwithnewDOName, not the stream's name, since it is
			// the name in the download.
			writer.writeAttribute("file", stream.getTitle());
			writer.writeAttribute("size", String.valueOf(stream.getFilesize()));
			writer.writeAttribute("sync", String.valueOf(stream.getSynchroStatus()));
		}
		writer.writeEndElement();
	}

	public void addDO(IENODOStream stream) {
		_streams.add(stream);
	}

	public List<IENODOStream> getAllDOStreams() {
		// The list itself is returned, so streams added through it join this representation.
		return _streams;
	}

	public String getRepId() {
		return _repId;
	}

	public String getRepTitle() {
		return _repTitle;
	}

	public void setRepTitle(String title) {
		_repTitle = title;
	}

	public void setRepType(String type) {
		_repType = type;
	}

	@Override
	public String toString() {
		return _repId + " " + _repTitle + " " + _streams;
	}
}
