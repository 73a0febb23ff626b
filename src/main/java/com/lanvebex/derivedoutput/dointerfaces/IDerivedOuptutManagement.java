package com.lanvebex.derivedoutput.dointerfaces;

import com.lanvebex.platform.model.CommonWebException;

import java.util.List;
import java.util.Map;

/**
 * Access to the derived outputs of representations.
 */
public interface IDerivedOuptutManagement {

	/**
	 * @return for each representation, its streams of the wanted formats
	 */
	Map<String, List<IENODOStream>> getDerivedOutputBulk(List<String> repIds, List<String> formats) throws CommonWebException;

	/**
	 * @return the download tickets of the streams' files
	 */
	List<DownloadTicketData> getDerivedOutputTicket(List<IENODOStream> streams) throws CommonWebException;
}
