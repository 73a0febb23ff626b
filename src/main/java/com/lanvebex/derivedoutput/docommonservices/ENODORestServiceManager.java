package com.lanvebex.derivedoutput.docommonservices;

import com.matrixone.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;

import matrix.db.Context;

/**
 * Helpers for the answers and sessions of the REST services.
 */
public class ENODORestServiceManager {

	/** The caller's context recorded by capture3DSpaceSession on the request's thread. */
	private static final ThreadLocal<Context> CAPTURED_SESSION = new ThreadLocal<>();

	/**
	 * @return a cache control that forbids any caching of the answer
	 */
	public static CacheControl noCache() {
		CacheControl cc = new CacheControl();
		// Together no-cache, no-store and must-revalidate keep browsers and proxies from storing
		// or reusing the answer.
		cc.setNoCache(true);
		cc.setNoStore(true);
		cc.setMustRevalidate(true);
		return cc;
	}

	/**
	 * Records, on the request's thread, the caller's context of the signed-in session: a job
	 * creation moved to a background thread takes its frame context from it.
	 */
	public static void capture3DSpaceSession(HttpServletRequest request) {
		// Replaces any context recorded earlier on this thread.
		CAPTURED_SESSION.set(Framework.getFrameContext(request));
	}

	/**
	 * Takes (and forgets) what capture3DSpaceSession recorded on this thread.
	 *
	 * @param context the caller's context as the service got it
	 * @return the recorded context when it is of the same user, else the given context
	 */
	public static Context takeCaptured3DSpaceSession(Context context) {
		Context captured = CAPTURED_SESSION.get();
		// Removed before use, so a pooled thread never hands this context to a later request.
		CAPTURED_SESSION.remove();
		// The user check keeps a context recorded for someone else from being used; the given
		// context must not be null.
		return (captured != null && captured.getUser().equals(context.getUser())) ? captured : context;
	}
}
