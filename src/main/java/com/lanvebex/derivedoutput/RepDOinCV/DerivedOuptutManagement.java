package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.IDerivedOuptutManagement;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.model.CommonWebException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * Reads the derived output streams of representations and their download tickets.
 */
public class DerivedOuptutManagement implements IDerivedOuptutManagement {

	private final Context _context;

	public DerivedOuptutManagement(Context context) {
		_context = context;
	}

	/**
	 * @param formats the stream ids wanted (platform formats such as STEP)
	 */
	@Override
	public Map<String, List<IENODOStream>> getDerivedOutputBulk(List<String> repIds, List<String> formats) throws CommonWebException {
		return getDerivedOutputBulk(repIds, formats, false);
	}

	/**
	 * @param b not used: every representation asked gets an entry, empty when it has no stream of
	 *          the formats
	 * @return for each representation, its streams of the formats, in the order of the formats
	 */
	public Map<String, List<IENODOStream>> getDerivedOutputBulk(List<String> repIds, List<String> formats, boolean b) throws CommonWebException {
		// The set given here is every id asked, so getStreams never answers empty merely because
		// an id is outside the set.
		RepDerivedOutput repDO = new RepDerivedOutput(_context, repIds);
		// A LinkedHashMap keeps the order of repIds; an id asked twice keeps its first place and
		// gets the same streams again.
		Map<String, List<IENODOStream>> streams = new LinkedHashMap<>();
		try {
			for (String repId : repIds) {
				List<IENODOStream> repStreams = new ArrayList<>();
				for (String format : formats) {
					// Streams are grouped by format in the order of formats, then by file within a
					// format.
					repStreams.addAll(repDO.getStreams(repId, format));
				}
				streams.put(repId, repStreams);
			}
		}
		catch (MatrixException e) {
			throw new CommonWebException("cannot read the derived outputs", e);
		}
		return streams;
	}

	/**
	 * @return one download ticket per stream
	 */
	@Override
	public List<DownloadTicketData> getDerivedOutputTicket(List<IENODOStream> streams) throws CommonWebException {
		List<DownloadTicketData> tickets = new ArrayList<>(streams.size());
		try {
			for (IENODOStream stream : streams) {
				// The same one-name list goes into the ticket request and into DownloadTicketData,
				// so the ticket and its recorded file names always match.
				List<String> fileNames = List.of(stream.getName());
				TicketWrapper ticket = new BusinessObject(stream.getRepId()).getDownloadTicket(_context, stream.getStreamId(), fileNames);
				tickets.add(new DownloadTicketData(ticket.getExportString(), ticket.getActionURL(), fileNames));
			}
		}
		catch (MatrixException e) {
			throw new CommonWebException("cannot get the download tickets", e);
		}
		return tickets;
	}
}
