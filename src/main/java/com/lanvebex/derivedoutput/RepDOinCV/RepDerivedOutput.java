package com.lanvebex.derivedoutput.RepDOinCV;

import com.lanvebex.derivedoutput.dointerfaces.ENODOStream;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The streams of a set of representations, read from the platform when asked: a stream is the
 * files of one format of the representation, in sync when checked in no earlier than the latest
 * authoring file.
 */
public class RepDerivedOutput {

	private static final Logger _log = LoggerFactory.getLogger(RepDerivedOutput.class);

	private final Context _context;
	private final List<String> _repIds;

	/**
	 * @param repIds the representations whose streams can be asked for
	 */
	public RepDerivedOutput(Context context, List<String> repIds) {
		_context = context;
		_repIds = repIds;
	}

	/**
	 * @return the authoring stream, null when the representation does not exist or has none
	 */
	public IENODOStream getAuthoringStream(String repId) {
		return getRepDO(repId, "authoring", null);
	}

	public IENODOStream getAuthoringVisu(String repId) {
		return getRepDO(repId, "authoringvisu", null);
	}

	public IENODOStream getLinkable(String repId) {
		return getRepDO(repId, "linkable", null);
	}

	/**
	 * @param format the file format wanted (extension in upper case), null for any
	 * @return the first stream of the id (and format), null when there is none
	 */
	public IENODOStream getRepDO(String repId, String streamId, String format) {
		try {
			for (IENODOStream stream : getStreams(repId, streamId)) {
				// Formats are compared ignoring case; a null format takes the first file of the
				// stream.
				if (format == null || format.equalsIgnoreCase(stream.getFormat()))
					return stream;
			}
		}
		catch (MatrixException e) {
			// A read failure is logged, and the caller gets null just as when there is no stream.
			_log.error("cannot read stream {} of {}", streamId, repId, e);
		}
		return null;
	}

	/**
	 * @return one stream per file of the format streamId, empty for a representation not in the
	 *         set or no longer in the platform
	 */
	List<IENODOStream> getStreams(String repId, String streamId) throws MatrixException {
		List<IENODOStream> streams = new ArrayList<>();
		BusinessObject rep = new BusinessObject(repId);
		// An id outside the set answers empty without reading the platform.
		if (!_repIds.contains(repId) || !rep.exists(_context))
			return streams;
		// For example, streamId STEP gives the selects format[STEP].file.name, .size and
		// .modified.
		String files = "format[" + streamId + "].file.";
		String authoringDates = "format[authoring].file.modified";
		StringList selects = new StringList();
		selects.add(files + "name");
		selects.add(files + "size");
		selects.add(files + "modified");
		selects.add(authoringDates);
		BusinessObjectWithSelect data = rep.select(_context, selects);
		SimpleDateFormat dateFormat = DateFormatUtil.initDateFormat(_context);
		try {
			Date authoring = null;
			// The latest authoring check-in date is used; with no authoring file it stays null.
			for (String date : data.getSelectDataList(authoringDates)) {
				Date d = dateFormat.parse(date);
				if (authoring == null || d.after(authoring))
					authoring = d;
			}
			StringList names = data.getSelectDataList(files + "name");
			StringList sizes = data.getSelectDataList(files + "size");
			StringList dates = data.getSelectDataList(files + "modified");
			// The three lists are read as parallel: the i-th name, size and date belong to one
			// file.
			for (int i = 0; i < names.size(); i++) {
				// A file checked in at the same moment as the latest authoring file is in sync
				// (10:00 vs 10:00), one a minute earlier is not; with no authoring file nothing is
				// in sync.
				boolean synchro = authoring != null && !dateFormat.parse(dates.get(i)).before(authoring);
				streams.add(new ENODOStream(repId, streamId, names.get(i), Long.parseLong(sizes.get(i)), synchro));
			}
		}
		catch (ParseException e) {
			// Rethrown as MatrixException, so getRepDO logs it and getDerivedOutputBulk turns it
			// into a CommonWebException like any other read failure.
			throw new MatrixException("unreadable check-in date on " + repId + ": " + e.getMessage());
		}
		return streams;
	}
}
