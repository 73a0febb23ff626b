package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvebex.dowebservices.ServiceTestServer;

import java.net.http.HttpResponse;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The input check of getNextJobFromQueue. Seed: 3DShape c1 (authoringvisu in sync, STEP out of
 * sync), c2 (authoringvisu out of sync), c3 (no authoringvisu); jobs a1..a6 in priority order,
 * a1 and a6 on the representation ee, which does not exist.
 */
class ENODOWebServiceGetNextJobInputTest {

	@BeforeAll
	static void start() throws Exception {
		ServiceTestServer.start("/seeds/inputready.json");
	}

	private static String next() throws Exception {
		HttpResponse<String> answer = ServiceTestServer.call("designer", "GET", "derivedoutput_services/getNextJobFromQueue", null);
		// 400 means no job is left. Otherwise the name is cut from the raw body by a regex, and a
		// body without job_name comes back unchanged.
		return (answer.statusCode() == 400) ? "none" : answer.body().replaceFirst(".*\"job_name\":\"([^\"]*)\".*", "$1");
	}

	@Test
	void jobsWithAnInputMissingOrOutOfSyncAreSkippedAndJobsOfAGoneRepresentationDeleted() throws Exception {
		// Each call hands out the next job in priority order that passes the input check.
		assertEquals("j-ready", next());
		// an authoring input is not checked (unless the output is linkable)
		assertEquals("j-authoring", next());
		assertEquals("none", next());
		Context context = new Context("designer");
		// a1 is on the missing representation ee, so it is deleted rather than handed out.
		assertFalse(new BusinessObject("a1").exists(context));
		for (String skipped : new String[] {"a2", "a3", "a4"}) {
			// Skipped jobs are left Submitted and are not claimed.
			assertEquals("Submitted", ENODOWebServiceGetNextJobNewTest.value(skipped, "current"));
		}
	}
}
