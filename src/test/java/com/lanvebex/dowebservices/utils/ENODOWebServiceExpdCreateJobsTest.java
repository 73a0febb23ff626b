/*
 * Posts expandAndCreateJobs and getDOStatusForRep requests as the designer and reads the JSON
 * answers. jobsOf asks getJobsInformation about a single object and flattens its jobs to "target
 * status" strings, so whole lists can be compared. The two expand tests start from different
 * assemblies of the seed (a2 and a1), and the status test reads existing jobs on e1..e4, so no
 * test relies on jobs another one created.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.dowebservices.ServiceTestServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * expandAndCreateJobs, and getDOStatusForRep with the jobs. Seed: assembly a1 of b1, b2 (3DShape
 * c1 with the interface SheetMetal, c2), a2 of b3 (c3), rules 1 (XVL) and 2 (STEP); 3DShape e1..e4
 * without STEP output, with jobs.
 */
class ENODOWebServiceExpdCreateJobsTest {

	/**
	 * The XVL format carries ruleId 1. Both expand tests share it, inserted as raw JSON into their
	 * formatList.
	 */
	private static final String XVL = "{\"target\":\"XVL\",\"category\":\"SOLIDWORKS\",\"source\":\"SLDPRT\",\"ruleId\":\"1\"}";

	@BeforeAll
	static void start() throws Exception {
		ServiceTestServer.start("/seeds/expandjobs.json");
	}

	/**
	 * Every caller expects a 200 answer. The body is parsed as a JSON object so that single fields
	 * can be read, or the whole object compared through toString.
	 */
	private static JsonObject post(String path, String json) throws Exception {
		HttpResponse<String> answer = ServiceTestServer.call("designer", "POST", path, json);
		assertEquals(200, answer.statusCode(), answer.body());
		return Json.createReader(new StringReader(answer.body())).readObject();
	}

	/** @return the targets and statuses of the object's jobs */
	private static List<String> jobsOf(String id) throws Exception {
		List<String> jobs = new ArrayList<>();
		// Reads only the first entry of the answer's ids array, since the request names one id.
		// Each job becomes, for example, "XVL Submitted".
		for (JsonValue job : post("derivedoutput_services/getJobsInformation", "{\"ids\":[\"" + id + "\"]}").getJsonArray("ids")
				.getJsonObject(0).getJsonArray("dojobs")) {
			jobs.add(job.asJsonObject().getString("target") + " " + job.asJsonObject().getString("status"));
		}
		return jobs;
	}

	@Test
	void withContextENOWSES_APTheLastObjectOfEachPathGetsTheJobsOfItsCategory() throws Exception {
		String catia = "{\"target\":\"STEP\",\"category\":\"CATIA\",\"source\":\"SLDPRT\"}";
		JsonObject answer = post("derivedoutput_services/expandAndCreateJobs", "{\"context\":\"ENOWSES_AP\",\"selections\":[{\"paths\":[[\"a2\",\"b3\"]]}],"
				+ "\"formatList\":[" + XVL + "," + catia + "]}");
		// Only one of the two formats yields a job. The answer lists b3, the last object of the
		// path, with XVL alone, and the job itself is found on b3's representation c3.
		assertEquals("{\"jobsCreated\":1,\"listOfJobs\":[{\"physicalID\":\"b3\",\"formats\":[{\"target\":\"XVL\"}]}]}", answer.toString());
		assertEquals(List.of("XVL Submitted"), jobsOf("c3"));
	}

	@Test
	void theExpandGivesAJobPerRepresentationAndFormatAndAPartExtensionRuleOnlyToRepresentationsWithIt() throws Exception {
		String sheetMetal = "{\"target\":\"STEP\",\"category\":\"SOLIDWORKS\",\"source\":\"SLDPRT\",\"ruleId\":\"2\",\"partExtension\":\"SheetMetal\"}";
		JsonObject answer = post("derivedoutput_services/expandAndCreateJobs", "{\"selections\":[{\"root\":\"a1\"}],\"formatList\":[" + XVL + "," + sheetMetal + "]}");
		// Three jobs in all: XVL on c1 and on c2, and STEP only on c1, the representation with the
		// SheetMetal interface. This answer carries no listOfJobs, unlike the one made with a
		// context.
		assertEquals("{\"jobsCreated\":3}", answer.toString());
		assertEquals(List.of("XVL Submitted", "STEP Submitted"), jobsOf("c1"));
		assertEquals(List.of("XVL Submitted"), jobsOf("c2"));
	}

	@Test
	void withJobsAnOutputOutOfSyncTakesTheStatusOfTheLastJobOfItsFormat() throws Exception {
		JsonObject answer = post("derivedoutputonIndex_services/getDOStatusForRep", "{\"ids\":[\"e1\",\"e2\",\"e3\",\"e4\"],\"format\":\"STEP\",\"withjobs\":true}");
		List<String> status = new ArrayList<>();
		for (JsonValue id : answer.getJsonArray("ids")) {
			JsonObject stream = id.asJsonObject().getJsonArray("streams").getJsonObject(0);
			// A stream without a jobs member is printed as an empty array, so an out-of-sync
			// output with no job reads "NOTSYNC []".
			status.add(stream.getString("status") + " " + stream.getOrDefault("jobs", JsonValue.EMPTY_JSON_ARRAY));
		}
		// The answer keeps the order of the requested ids. e1..e3 each show one listed job with
		// the matching JOB status, and e4, with no job shown, stays NOTSYNC.
		assertEquals(List.of("JOBSUBMITTED [{\"name\":\"j-submitted\",\"status\":\"Submitted\",\"physicalId\":\"d1\"}]",
				"JOBRUNNING [{\"name\":\"j-running\",\"status\":\"Running\",\"physicalId\":\"d3\"}]",
				"JOBFAILED [{\"name\":\"j-failed\",\"status\":\"Failed\",\"physicalId\":\"d4\"}]", "NOTSYNC []"), status);
	}
}
