package com.lanvebex.derivedoutput.docommonservices;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query on the derived output jobs (type ENODerivedOutputJob, revision 1, in the jobs' vault). The
 * filters are ANDed into one where expression; setting a filter again replaces its former value.
 */
public class ENODOJobQuery {

	private static final Logger _log = LoggerFactory.getLogger(ENODOJobQuery.class);
	private static final String STATUS = "attribute[ENOJobStatus]";
	/**
	 * Always selected, so every job has a physicalid to be returned and looked up by.
	 */
	private static final String[] KEYS = {"name", "type", "revision", "physicalid"};

	private final Context _context;
	private final StringList _orderBy;
	/**
	 * Keyed by filter, so setting one again replaces it in place; the insertion order is the order
	 * of the where expression.
	 */
	private final Map<String, String> _filters = new LinkedHashMap<String, String>();
	private final StringList _selects = new StringList();
	private final Map<String, Map<String, String>> _jobAttributes = new HashMap<String, Map<String, String>>();

	/**
	 * @param context the context the query runs with
	 */
	public ENODOJobQuery(Context context) {
		this(context, new StringList());
	}

	/**
	 * @param context the context the query runs with
	 * @param orderBy the selects the jobs are sorted on, in order; a leading "-" sorts that key
	 *            descending. Numbers sort as numbers, dates as dates, the rest as text.
	 */
	public ENODOJobQuery(Context context, StringList orderBy) {
		_context = context;
		_orderBy = orderBy;
	}

	/**
	 * Keeps the jobs of this site (ENOJobSiteID).
	 */
	public void setFilterOnSiteID(String siteId) {
		_filters.put("site", "attribute[ENOJobSiteID]==" + quote(siteId));
	}

	/**
	 * Keeps the jobs of this owner.
	 */
	public void setFilterOnOwner(String owner) {
		_filters.put("owner", "owner==" + quote(owner));
	}

	/**
	 * Keeps the jobs whose ENOJobDataSize (KB) is at most the given size.
	 */
	public void setFilterOnMaxDataSize(long maxDataSize) {
		_filters.put("dataSize", "attribute[ENOJobDataSize]<=" + quote(String.valueOf(maxDataSize)));
	}

	/**
	 * Keeps the jobs whose ENOJobStatus is one of the statuses, or is the failed status while their
	 * state is one of the states.
	 */
	public void setFilterOnStatus(StringList statuses, String failedStatus, StringList states) {
		// For example, statuses A and B, failed status F and state S give
		// ((attribute[ENOJobStatus]=="A" OR attribute[ENOJobStatus]=="B") OR
		// (attribute[ENOJobStatus]=="F" AND (current=="S"))).
		_filters.put("status", "(" + anyOf(STATUS, statuses) + " OR (" + STATUS + "==" + quote(failedStatus)
				+ " AND " + anyOf("current", states) + "))");
	}

	/**
	 * Keeps the jobs whose ENOJobStatus is one of the statuses.
	 */
	public void setFilterOnENOJobStatus(StringList statuses) {
		// Shares the key "status" with setFilterOnStatus, so the later of the two replaces the
		// other.
		_filters.put("status", anyOf(STATUS, statuses));
	}

	/**
	 * Keeps the jobs whose select has the value; a new value for the same select replaces the
	 * former one.
	 */
	public void setFilterOnObjectWithAttributeKeyAndValue(String select, String value) {
		// The select text is the key, next to the fixed keys site, owner, dataSize and status.
		_filters.put(select, select + "==" + quote(value));
	}

	/**
	 * Adds selects whose values getDOJobAttributes gives.
	 */
	public void addSelectAttribute(StringList selects) {
		_selects.addAll(selects);
	}

	/**
	 * Runs the query and keeps each job's selected values for getDOJobAttributes.
	 * @param limit the most jobs returned, 0 for all
	 * @return the physicalids of the jobs, sorted by the order keys
	 */
	public List<String> getJobInfoBulk(int limit) throws MatrixException {
		StringList selects = new StringList();
		selects.addAll(_selects);
		for (String key : KEYS) {
			selects.add(key);
		}
		for (String key : _orderBy) {
			// Order keys are selected without their "-", so every key compare reads has a value.
			selects.add(key.startsWith("-") ? key.substring(1) : key);
		}
		List<Map<String, String>> jobs = new ArrayList<Map<String, String>>();
		QueryIterator it = query(selects);
		try {
			while (it.hasNext()) {
				BusinessObjectWithSelect bo = it.next();
				Map<String, String> job = new HashMap<String, String>();
				for (String select : selects) {
					job.put(select, bo.getSelectData(select));
				}
				jobs.add(job);
			}
		} finally {
			it.close();
		}
		// Every job is read and sorted in memory before the limit applies, so the limit keeps the
		// first jobs of the sorted order, not the first found; List.sort is stable, so equal jobs
		// keep the query's order.
		jobs.sort(this::compare);
		List<String> result = new ArrayList<String>();
		// Reset on each run: getDOJobAttributes answers only for the jobs this run returned, those
		// past the limit excluded.
		_jobAttributes.clear();
		for (Map<String, String> job : jobs) {
			if (limit > 0 && result.size() == limit) {
				break;
			}
			result.add(job.get("physicalid"));
			_jobAttributes.put(job.get("physicalid"), job);
		}
		return result;
	}

	/**
	 * @return the values of the job read by the last getJobInfoBulk: each select, name, type,
	 *         revision and physicalid, "" when absent; null for a job it did not return
	 */
	public Map<String, String> getDOJobAttributes(String physicalid) {
		return _jobAttributes.get(physicalid);
	}

	/**
	 * @return the number of jobs the current filters select
	 */
	public long getQueryCount() throws MatrixException {
		long count = 0;
		QueryIterator it = query(new StringList());
		try {
			while (it.hasNext()) {
				it.next();
				count++;
			}
		} finally {
			it.close();
		}
		return count;
	}

	private QueryIterator query(StringList selects) throws MatrixException {
		String where = String.join(" AND ", _filters.values());
		_log.debug("job query where: {}", where);
		Query query = new Query();
		query.setBusinessObjectType("ENODerivedOutputJob");
		query.setBusinessObjectRevision("1");
		query.setVaultPattern(new ENODOCommon(_context).getVaultName());
		query.setWhereExpression(where);
		return query.getIterator(_context, selects, (short) 1000);
	}

	private int compare(Map<String, String> a, Map<String, String> b) {
		for (String key : _orderBy) {
			boolean descending = key.startsWith("-");
			String select = descending ? key.substring(1) : key;
			int c = compareValues(a.get(select), b.get(select));
			if (c != 0) {
				return descending ? -c : c;
			}
		}
		return 0;
	}

	private int compareValues(String a, String b) {
		try {
			// Two numbers compare as numbers, so "9" comes before "10".
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			// not both numbers
		}
		Date da = date(a);
		Date db = date(b);
		if (da != null && db != null) {
			return da.compareTo(db);
		}
		// Neither both numbers nor both dates: plain case-sensitive text order.
		return a.compareTo(b);
	}

	private Date date(String value) {
		SimpleDateFormat format = DateFormatUtil.initDateFormat(_context);
		ParsePosition at = new ParsePosition(0);
		Date d = format.parse(value, at);
		// The whole value must parse, so a date followed by more text counts as no date.
		return (at.getIndex() == value.length()) ? d : null;
	}

	private static String anyOf(String select, StringList values) {
		List<String> tests = new ArrayList<String>();
		for (String value : values) {
			tests.add(select + "==" + quote(value));
		}
		return "(" + String.join(" OR ", tests) + ")";
	}

	/**
	 * @return the value in double quotes, with backslash and double quote escaped, for a platform
	 *         where expression
	 */
	public static String quote(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes "a\"b".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
