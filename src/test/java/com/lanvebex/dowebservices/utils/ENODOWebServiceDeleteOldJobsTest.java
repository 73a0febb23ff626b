/*
 * Drives the job-deletion endpoints through the test server and checks which jobs are gone by
 * looking the objects up as admin. The age-based test runs several DELETE calls in sequence. Each
 * call removes jobs that the next call no longer sees, so its assertions depend on that order. The
 * id-list tests use the other seed jobs, b1..b4, so they do not interfere with it.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dowebservices.ServiceTestServer;

import java.net.http.HttpResponse;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ENODOWebServiceDeleteOldJobsTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/deletejobs.json");
    }

    /**
     * Fails the test unless the answer is 200, showing the body as the failure message, and
     * returns the body for an exact string comparison.
     */
    private static String delete(String user, String query) throws Exception {
        HttpResponse<String> r = ServiceTestServer.call(user, "DELETE", "derivedoutput_services/deleteUnusedJobs" + query, null);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /**
     * Looks the object up under an admin context, independent of the user who made the delete
     * call.
     */
    private static boolean exists(String physicalid) throws Exception {
        return new BusinessObject(physicalid).exists(new Context("admin"));
    }

    /** The fresh jobs of the seed are never obsolete here, so the other test does not depend on this one. */
    @Test
    void deletesTheCallersObsoleteJobsByDays() throws Exception {
        // defaults: completed for more than 1 day, failed for more than 7 days; only the designer's own
        assertEquals("{\"success\":true,\"countOfJobs\":2}", delete("designer", ""));
        assertFalse(exists("a1") || exists("a2"));
        assertTrue(exists("a3") && exists("a4") && exists("a5"));
        // A limit of 36500 days deletes nothing for the designer. The limit of 1000 then deletes
        // only a4, so a4 is older than 1000 days and younger than 36500.
        assertEquals("{\"success\":true,\"countOfJobs\":0}", delete("designer", "?AllJobObsolescence=36500"));
        assertEquals("{\"success\":true,\"countOfJobs\":1}", delete("designer", "?AllJobObsolescence=1000"));
        assertFalse(exists("a4"));
        // a5 survives the designer's call but falls to the admin's call with the same 1000-day
        // limit, so ownership, not age, kept it before. a3 outlives both calls.
        assertEquals("{\"success\":true,\"countOfJobs\":1}", delete("admin", "?CompletedJobObsolescence=1000"));
        assertFalse(exists("a5"));
        assertTrue(exists("a3"));
    }

    @Test
    void deletesTheListedJobsOnly() throws Exception {
        HttpResponse<String> r = ServiceTestServer.call("admin", "POST", "derivedoutput_services/deleteJobsWithIds", "{\"ids\":[\"b1\",\"b2\"]}");
        // Unlike the delete helper, this call has its own status check, because it posts a JSON
        // body of ids.
        assertEquals(200, r.statusCode());
        // Two ids are listed but only one job is counted and deleted; b2 stays.
        assertEquals("{\"success\":true,\"countOfJobs\":1}", r.body());
        assertFalse(exists("b1"));
        assertTrue(exists("b2"));
    }

    @Test
    void aUserWhoIsNotAdminDeletesOnlyHisOwnListedJobs() throws Exception {
        HttpResponse<String> r = ServiceTestServer.call("designer", "POST", "derivedoutput_services/deleteJobsWithIds", "{\"ids\":[\"b3\",\"b4\"]}");
        // The designer lists b3 and b4, but only b4 is deleted and counted; b3 is kept.
        assertEquals("{\"success\":true,\"countOfJobs\":1}", r.body());
        assertTrue(exists("b3"));
        assertFalse(exists("b4"));
    }
}
