package com.lanvebex.derivedoutput.docommonservices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;

/**
 * Helpers for the answers and sessions of the REST services.
 */
public class ENODORestServiceManager {

	/**
	 * @return a cache control that forbids any caching of the answer
	 */
	public static CacheControl noCache() {
		CacheControl cc = new CacheControl();
		cc.setNoCache(true);
		cc.setNoStore(true);
		cc.setMustRevalidate(true);
		return cc;
	}

	public static void capture3DSpaceSession(HttpServletRequest request) {
		throw new UnsupportedOperationException("Job creation and job information: not implemented yet");
	}
}
