/*
 * Claims jobs through getNextJobFromQueue, then reads job attributes, states and locks directly
 * from the objects as admin. Each test filters on its own SiteID, so the tests share one seeded
 * queue without taking each other's jobs. Within a test the calls run in order: each claim takes a
 * job off the queue, so a repeated call moves on to the next job or to "none". A 400 answer means
 * no job is available and is turned into an empty object.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dowebservices.ServiceTestServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.http.HttpResponse;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each test claims the jobs of its own site (ENOJobSiteID) of the seed. */
class ENODOWebServiceGetNextJobNewTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/queue.json");
    }

    /**
     * A 400 status is read as an empty queue rather than a failure; any other status must be 200.
     */
    private static JsonObject next(String user, String query) throws Exception {
        HttpResponse<String> r = ServiceTestServer.call(user, "GET", "derivedoutput_services/getNextJobFromQueue?" + query, null);
        if (r.statusCode() == 400) {
            return JsonValue.EMPTY_JSON_OBJECT;
        }
        assertEquals(200, r.statusCode(), r.body());
        return Json.createReader(new StringReader(r.body())).readObject();
    }

    /** @return the name of the job handed out, "none" when there is none */
    private static String nextName(String user, String query) throws Exception {
        // The empty object returned for an empty queue has no job_name, which makes the default
        // "none" apply.
        return next(user, query).getString("job_name", "none");
    }

    /**
     * Package-visible so the other job tests can reuse it. Evaluates one select expression as
     * admin and returns its text, for example attribute[ENOJobStatus] or current.
     */
    static String value(String physicalid, String select) throws Exception {
        return new BusinessObject(physicalid).select(new Context("admin"), new StringList(select)).getSelectData(select);
    }

    @Test
    void handsOutTheWaitingJobRunningAndLocked() throws Exception {
        JsonObject job = next("admin", "SiteID=S1");
        assertEquals("q-next", job.getString("job_name"));
        assertEquals("a1", job.getString("job_physicalid"));
        assertEquals("Ma1", job.getJsonObject("model_identifier").getString("id"));
        assertEquals("S1", job.getString("siteId"));
        assertEquals("101", job.getString("ruleId"));
        assertEquals("CATPart", job.getString("source"));
        assertEquals("XVL", job.getJsonObject("batch_parameters").getString("outputStreamId"));
        assertEquals("Running", value("a1", "attribute[ENOJobStatus]"));
        assertEquals("Running", value("a1", "current"));
        // The claim sets a start time and copies the same value to Start Date.
        assertNotEquals("", value("a1", "attribute[ENOJobStartTime]"));
        assertEquals(value("a1", "attribute[ENOJobStartTime]"), value("a1", "attribute[Start Date]"));
        assertTrue(new BusinessObject("a1").isLocked(new Context("admin")));
        // no job left
        assertEquals(400, ServiceTestServer.call("admin", "GET", "derivedoutput_services/getNextJobFromQueue?SiteID=S1", null).statusCode());
    }

    @Test
    void filtersOnDataSizeStreamCadOriginAndPostTreatment() throws Exception {
        // All five query filters apply at once, and of site F only f-ok passes them.
        String filters = "SiteID=F&maxDataSize=5120&StreamID=STEP&CADOrigin=CATIA&ExcludedPostTreatment=Foo";
        assertEquals("f-ok", nextName("admin", filters));
        // f-ok is now claimed, so the same filters find nothing left.
        assertEquals("none", nextName("admin", filters));
    }

    @Test
    void minusOneMaxDataSizeIsNoLimitAndCreateCaseIsTheClaimedJobs() throws Exception {
        // g-linkable (no linkable stream yet) passes the input check, then the CAD origin filter skips it
        JsonObject job = next("admin", "SiteID=G&CADOrigin=CATIA&maxDataSize=-1");
        // The answer is g-xvl, not g-linkable, which the input check let through.
        assertEquals("g-xvl", job.getString("job_name", "none"));
        // createCase comes back as the string "false", not as a JSON boolean.
        assertEquals("false", job.getString("createCase"));
    }

    @Test
    void highestPriorityFirstThenOldestAmongSubmittedOrResubmittedFailed() throws Exception {
        // p-old comes first, with priority 10, then p-new and then p-low, after which site P is
        // empty.
        JsonObject first = next("admin", "SiteID=P");
        assertEquals("p-old", first.getString("job_name"));
        assertEquals("10", first.getString("priority"));
        assertEquals("p-new", nextName("admin", "SiteID=P"));
        assertEquals("p-low", nextName("admin", "SiteID=P"));
        assertEquals("none", nextName("admin", "SiteID=P"));
    }

    @Test
    void skipsJobsOfARunningModelIdentifierAndLockedJobs() throws Exception {
        assertEquals("l-free", nextName("admin", "SiteID=L"));
        assertEquals("none", nextName("admin", "SiteID=L"));
        // The job c2 that was passed over keeps its Submitted status.
        assertEquals("Submitted", value("c2", "attribute[ENOJobStatus]"));
    }

    @Test
    void nonAdminGetsOnlyItsOwnJobsAChildRoleOfVPLMAdminAllJobs() throws Exception {
        // The designer gets only o-designer, and a second call finds nothing it may claim.
        assertEquals("o-designer", nextName("designer", "SiteID=O"));
        assertEquals("none", nextName("designer", "SiteID=O"));
        // projadmin still receives o-admin, which the designer's calls did not hand out.
        assertEquals("o-admin", nextName("projadmin", "SiteID=O"));
    }

    @Test
    void timedOutRunningJobGoesBackToSubmitted() throws Exception {
        // With checkTimeOut=true the call hands out no job. The reset of e1 is then polled up to
        // 100 times at 50 ms, five seconds at most, since it may finish after the answer.
        assertEquals("none", nextName("admin", "checkTimeOut=true&SiteID=T"));
        for (int i = 0; i < 100 && !"Submitted".equals(value("e1", "current")); i++) {
            Thread.sleep(50);
        }
        assertEquals("Submitted", value("e1", "current"));
        assertEquals("Submitted", value("e1", "attribute[ENOJobStatus]"));
        // The reset empties the start time and unlocks the job.
        assertEquals("", value("e1", "attribute[ENOJobStartTime]"));
        assertFalse(new BusinessObject("e1").isLocked(new Context("admin")));
        // After the reset, site T hands out t-stale.
        assertEquals("t-stale", nextName("admin", "SiteID=T"));
    }
}
