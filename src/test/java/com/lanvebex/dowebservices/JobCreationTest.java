/*
 * Drives job creation and job queries through the running web services on the jobcreation seed,
 * then checks each created job by reading its attributes directly from the store. A shared session
 * client gets the CSRF token once in start, and xvl sends createXVLDOJob with that session's
 * cookie and token. The other calls sign in on each request with basic credentials.
 */
package com.lanvebex.dowebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.matrixone.servlet.SignInFilter;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job creation and job information. Seed: parts b001..b010 with 3DShape c001..c010 (part.SLDPRT,
 * SOLIDWORKS), family f001 of b011 and b012, part-supply part b021, rules 1 (XVL) and 2 (STEP).
 */
class JobCreationTest {

	/**
	 * The cookie manager keeps the session cookie, so calls on this client stay signed in after
	 * the first one that carries credentials.
	 */
	private static final HttpClient SESSION = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static String token;

	@BeforeAll
	static void start() throws Exception {
		ServiceTestServer.start("/seeds/jobcreation.json");
		// Signs in once as designer on the test service and keeps the CSRF token from the response
		// header; orElseThrow fails start when that header is missing.
		token = ServiceTestServer.call(SESSION, "designer", "GET", "derivedoutput_services/test", null,
				HttpResponse.BodyHandlers.ofString()).headers().firstValue("ENO_CSRF_TOKEN").orElseThrow();
	}

	private static JsonValue parse(String json) {
		return Json.createReader(new StringReader(json)).readValue();
	}

	private static JsonObject post(String path, String json) throws Exception {
		HttpResponse<String> answer = ServiceTestServer.call("designer", "POST", "derivedoutput_services/" + path, json);
		assertEquals(200, answer.statusCode(), answer.body());
		// An empty body gives null instead of a parse error, which the asynchronous case relies
		// on.
		return answer.body().isEmpty() ? null : parse(answer.body()).asJsonObject();
	}

	/** createXVLDOJob in the signed-in session, with the CSRF token when it is not null. */
	private static HttpResponse<String> xvl(String query, String csrf, String json) throws Exception {
		// The header array holds a name and a value in turn, and is empty when no token is to be
		// sent, so that the refusal without a token can be tested.
		String[] header = (csrf == null) ? new String[0] : new String[] {"ENO_CSRF_TOKEN", csrf};
		// User null sends no credentials, so the call relies on the session cookie of SESSION
		// alone.
		return ServiceTestServer.call(SESSION, null, "POST", "derivedoutput_services/createXVLDOJob" + query, json,
				HttpResponse.BodyHandlers.ofString(), header);
	}

	private static String doJob(String id, String target, String quality, String extra) {
		// extra is spliced in raw right after target, so it must start with a comma, e.g.
		// ,"unifiedFormat":"AP242"; an empty string adds nothing.
		return "{\"model_identifier\":{\"type\":\"VPMReference\",\"id\":\"" + id + "\"},\"target\":\"" + target + "\"" + extra
				+ ",\"batch_parameters\":{\"convinputs\":[{\"quality\":\"" + quality + "\"}],\"inputs\":[]}}";
	}

	private static JsonObject create(String query, String... doJobs) throws Exception {
		return post("createDerivedFormatJobs" + query, "{\"DoJobs\":[" + String.join(",", doJobs) + "]}");
	}

	private static JsonArray jobsOf(String id) throws Exception {
		return post("getJobsInformation", "{\"ids\":[\"" + id + "\"]}").getJsonArray("ids").getJsonObject(0).getJsonArray("dojobs");
	}

	/** @return the value of a select on the job */
	private static String job(String name, String select) throws Exception {
		return new BusinessObject("ENODerivedOutputJob", name, "1", "eService Production")
				.select(new Context("designer"), new StringList(select)).getSelectData(select);
	}

	private static String attr(String name, String attribute) throws Exception {
		return job(name, "attribute[" + attribute + "]");
	}

	@Test
	void createDerivedFormatJobsSubmitsAJobOnTheRepresentationWithTheMatchingRule() throws Exception {
		// No priority is given here, so the stored priority below is the one the service picks by
		// itself.
		JsonObject answer = create("", doJob("b001", "XVL", "high", ""));
		assertEquals("TRUE", answer.getString("status"));
		assertEquals("1", answer.getString("countOfJobs"));
		String name = answer.getJsonArray("successJobNames").getString(0);
		assertEquals("Submitted", job(name, "current"));
		assertEquals("designer", job(name, "owner"));
		// The attributes are joined in this order: the job sits on the representation c001 with
		// family 3DShape, source SLDPRT taken from the authoring file extension,
		// ENOBeforeExecuteAction holding rule 1 and priority 2.
		assertEquals("c001 3DShape 3DPart SOLIDWORKS SLDPRT XVL 1 2 Submitted", String.join(" ", attr(name, "Server Unique Identifier"),
				attr(name, "ENOJobFamily"), attr(name, "ENOJobUsage"), attr(name, "ENOJobCategory"), attr(name, "ENOJobSource"),
				attr(name, "ENOJobTarget"), attr(name, "ENOBeforeExecuteAction"), attr(name, "ENOJobPriority"), attr(name, "ENOJobStatus")));
		// Comparing parsed JSON ignores key order and spacing in the stored parameters; the
		// streams go from authoring to the target, and the request's inputs and convinputs are
		// kept as given.
		assertEquals(parse("{\"version\":\"2.0\",\"inputStreamId\":\"authoring\",\"outputStreamId\":\"XVL\",\"inputs\":[],"
				+ "\"convinputs\":[{\"quality\":\"high\"}]}"), parse(attr(name, "ENOBatchInputParameters")));
	}

	@Test
	void createXVLDOJobSubmitsAnXVLJob() throws Exception {
		// The second object has no id, so one request yields one submitted job and one failure
		// entry.
		HttpResponse<String> answer = xvl("", token, "{\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"b002\"},{\"type\":\"VPMReference\"}]}");
		assertEquals(200, answer.statusCode(), answer.body());
		JsonObject member = parse(answer.body()).asJsonObject().getJsonArray("members").getJsonObject(0);
		assertEquals(2, parse(answer.body()).asJsonObject().getInt("totalItems"));
		JsonObject failed = parse(answer.body()).asJsonObject().getJsonArray("members").getJsonObject(1);
		assertEquals(" Failure: Invalid Input", failed.getString("id") + " " + failed.getString("status"));
		assertEquals("b002 Submitted", member.getString("id") + " " + member.getString("status"));
		String name = member.getString("jobName");
		assertEquals("c002 XVL SLDPRT SOLIDWORKS", String.join(" ", attr(name, "Server Unique Identifier"), attr(name, "ENOJobTarget"),
				attr(name, "ENOJobSource"), attr(name, "ENOJobCategory")));
	}

	@Test
	void createXVLDOJobRefusesAWrongTokenAnotherTypeAndClampsThePriority() throws Exception {
		String body = "{\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"b003\"}]}";
		// The call is refused with 403 when it has no token, or a token that the session did not
		// issue.
		assertEquals(403, xvl("", null, body).statusCode());
		assertEquals(403, xvl("", "forged", body).statusCode());
		String withDrawing = "{\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"b003\"},{\"type\":\"Drawing\",\"id\":\"b004\"}]}";
		// A single object whose type is not VPMReference makes the whole request fail with 400,
		// and no job is made for b003 either.
		assertEquals(400, xvl("", token, withDrawing).statusCode());
		assertEquals(0, jobsOf("b003").size());

		// Each row holds an id, the priority asked for and the priority stored: 9 is clamped to 7
		// and 0 to 1.
		for (String[] priority : new String[][] {{"b003", "9", "7"}, {"b004", "0", "1"}}) {
			HttpResponse<String> answer = xvl("", token, "{\"jobPriority\":" + priority[1] + ",\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"" + priority[0] + "\"}]}");
			String name = parse(answer.body()).asJsonObject().getJsonArray("members").getJsonObject(0).getString("jobName");
			assertEquals(priority[2], attr(name, "ENOJobPriority"));
		}
	}

	@Test
	void createXVLDOJobRefusesASessionWithoutTokenAndAnswersAFailureAsJson() throws Exception {
		// A proxy session whose getAttribute answers a designer context for the sign-in filter's
		// context key, and null for everything else, so the caller counts as signed in without a
		// real request.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") && SignInFilter.CONTEXT.equals(args[0]) ? new Context("designer") : null);
		// The request returns that session and an empty string for any header, so no CSRF token is
		// present and the call must answer 403.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getSession") ? session : method.getName().equals("getHeader") ? "" : null);
		assertEquals(403, new ENODerivedOutputServicesImpl().createXVLDOJob(request, null, null).getStatus());

		// A jobPriority that is not a number fails with 500, and the body is still JSON with
		// status 500.
		HttpResponse<String> answer = xvl("", token, "{\"jobPriority\":\"high\",\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"b003\"}]}");
		assertEquals("500 500", answer.statusCode() + " " + parse(answer.body()).asJsonObject().getString("status"));
	}

	@Test
	void createDerivedFormatJobsAnswers400WithoutDoJobsOrJson() throws Exception {
		for (String body : new String[] {"{}", "DoJobs"}) {
			assertEquals(400, ServiceTestServer.call("designer", "POST", "derivedoutput_services/createDerivedFormatJobs", body).statusCode());
		}
	}

	@Test
	void getSourceInformationAnswers500WhenAnEntryCannotBeRead() throws Exception {
		// An entry without referencedObject cannot be read, and that fails the whole request with
		// 500.
		assertEquals(500, ServiceTestServer.call("designer", "POST", "derivedoutput_services/getSourceInformation", "{\"referencedObjects\":[{}]}").statusCode());
	}

	@Test
	void getJobsInformationListsTheJobsOfAReferenceOrRepresentationInCreationOrder() throws Exception {
		// Two jobs for b005 with different targets and qualities; the STEP one also names the
		// unifiedFormat AP242.
		JsonObject answer = create("", doJob("b005", "XVL", "high", ""), doJob("b005", "STEP", "low", ",\"unifiedFormat\":\"AP242\""));
		JsonArray names = answer.getJsonArray("successJobNames");
		JsonArray jobs = jobsOf("b005");
		assertEquals(parse("[{\"target\":\"XVL\",\"name\":\"" + names.getString(0) + "\",\"status\":\"Submitted\","
				+ "\"converterAttributes\":[{\"quality\":\"high\"}],\"forceUpdate\":\"false\"},{\"target\":\"STEP\",\"name\":\""
				+ names.getString(1) + "\",\"status\":\"Submitted\",\"converterAttributes\":[{\"quality\":\"low\"}],\"forceUpdate\":\"false\"}]"), jobs);
		// Asking with the representation c005 lists the same jobs as asking with its reference
		// b005.
		assertEquals(jobs, jobsOf("c005"));
		assertEquals("2 STEP", attr(names.getString(1), "ENOBeforeExecuteAction") + " " + parse(attr(names.getString(1), "ENOBatchInputParameters")).asJsonObject().getString("outputStreamId"));
	}

	@Test
	void getSourceInformationGivesTheModelIdentifierAndTargetsOfFamilyAndPlainParts() throws Exception {
		JsonObject answer = post("getSourceInformation", "{\"referencedObjects\":[{\"referencedObject\":{\"id\":\"b011\",\"type\":\"VPMReference\",\"source\":\"s\"}},"
				+ "{\"referencedObject\":{\"id\":\"b006\",\"type\":\"VPMReference\",\"source\":\"s\"}}]}");
		// For a plain part, the source object and the only target are both its representation
		// c006, with no itemName.
		String c006 = "{\"id\":\"c006\",\"type\":\"3DShape\",\"source\":\"s\"}";
		// For the family member, the source is the family model f001, and the targets are the
		// representations of every member, each named by itemName.
		assertEquals(parse("{\"referencedObjects\":[{\"referencedObject\":{\"id\":\"b011\",\"type\":\"VPMReference\",\"source\":\"s\"},"
				+ "\"sourceInfo\":{\"sourceObject\":{\"id\":\"f001\",\"type\":\"XCADModelRepReference\",\"source\":\"s\"},\"targetOperations\":["
				+ "{\"targetObject\":{\"id\":\"c011\",\"type\":\"3DShape\",\"source\":\"s\"},\"itemName\":\"Bolt-M6\"},"
				+ "{\"targetObject\":{\"id\":\"c012\",\"type\":\"3DShape\",\"source\":\"s\"},\"itemName\":\"Bolt-M8\"}],"
				+ "\"cadOrigin\":\"SOLIDWORKS\",\"sourceFormat\":\"SLDPRT\"}},"
				+ "{\"referencedObject\":{\"id\":\"b006\",\"type\":\"VPMReference\",\"source\":\"s\"},\"sourceInfo\":{\"sourceObject\":" + c006
				+ ",\"targetOperations\":[{\"targetObject\":" + c006 + "}],\"cadOrigin\":\"SOLIDWORKS\",\"sourceFormat\":\"SLDPRT\"}}]}"), answer);
	}

	@Test
	void rulesMatchOnCategorySourceAndTargetAndOnConverterAndUnifiedFormatWhenGiven() throws Exception {
		PLMDerivedFormatJobServices services = new PLMDerivedFormatJobServices(new Context("designer"));
		Map<String, String> none = Map.of();
		// The source format sldprt still finds rule 1, so case does not matter there; an empty
		// converter or unified format is left out of the match.
		assertEquals("1", services.getTheRightRuleId("SOLIDWORKS", "", "", "3DShape", "sldprt", "XVL", "", none));
		assertEquals("2", services.getTheRightRuleId("SOLIDWORKS", "", "StepWriter", "3DShape", "SLDASM", "STEP", "AP242", none));
		// A converter that no rule names, a unified format other than AP242, another source format
		// or another category each find no rule.
		assertNull(services.getTheRightRuleId("SOLIDWORKS", "", "Other", "3DShape", "SLDPRT", "XVL", "", none));
		assertNull(services.getTheRightRuleId("SOLIDWORKS", "", "", "3DShape", "SLDPRT", "STEP", "AP214", none));
		assertNull(services.getTheRightRuleId("SOLIDWORKS", "", "", "3DShape", "CATPart", "XVL", "", none));
		assertNull(services.getTheRightRuleId("CATIA", "", "", "3DShape", "SLDPRT", "XVL", "", none));
	}

	@Test
	void aFamilyMembersJobGoesToItsModelAndProcessObjectFalseKeepsTheReference() throws Exception {
		// A job asked for the member b012 is created on its family model f001, with both member
		// references as batch inputs.
		String family = create("", doJob("b012", "XVL", "high", "")).getJsonArray("successJobNames").getString(0);
		assertEquals("f001 XCADModelRepReference 1", String.join(" ", attr(family, "Server Unique Identifier"), attr(family, "ENOJobFamily"),
				attr(family, "ENOBeforeExecuteAction")));
		assertEquals(parse("[{\"repId\":\"b011\",\"type\":\"VPMReference\"},{\"repId\":\"b012\",\"type\":\"VPMReference\"}]"),
				parse(attr(family, "ENOBatchInputParameters")).asJsonObject().get("inputs"));

		// With processObject=false the job stays on the reference b006 itself and takes its
		// category from the request. ENOBeforeExecuteAction stays empty, hence the trailing space.
		String kept = create("?processObject=false", doJob("b006", "XVL", "high", ",\"category\":\"CATIA\"")).getJsonArray("successJobNames").getString(0);
		assertEquals("b006 VPMReference CATIA ", String.join(" ", attr(kept, "Server Unique Identifier"), attr(kept, "ENOJobFamily"),
				attr(kept, "ENOJobCategory"), attr(kept, "ENOBeforeExecuteAction")));
	}

	@Test
	void aPartSupplyComponentGetsNoJob() throws Exception {
		// The part-supply part b021 is skipped, while b007 in the same request still gets its job.
		JsonObject answer = create("", doJob("b021", "XVL", "high", ""), doJob("b007", "XVL", "high", ""));
		assertEquals("1", answer.getString("countOfJobs"));
		assertEquals(0, jobsOf("b021").size());
		assertEquals(1, jobsOf("b007").size());
	}

	@Test
	void aRequestForAJobThatAlreadyWaitsIsSkipped() throws Exception {
		assertEquals("TRUE", create("", doJob("b008", "XVL", "high", "")).getString("status"));
		// The same target and quality again answers SKIPPED with no job, while a change in quality
		// makes a new one.
		JsonObject again = create("", doJob("b008", "XVL", "high", ""));
		assertEquals("SKIPPED 0 0", again.getString("status") + " " + again.getString("countOfJobs") + " " + again.getJsonArray("successJobNames").size());
		assertEquals("TRUE", create("", doJob("b008", "XVL", "low", "")).getString("status"));
		assertEquals(2, jobsOf("b008").size());
	}

	@Test
	void asynchronousCreationAnswersAtOnceAndCreatesTheJobsInTheBackground() throws Exception {
		// With createAsync=true the answer body is empty, so post returns null.
		assertNull(create("?createAsync=true", doJob("b009", "XVL", "high", "")));
		HttpResponse<String> answer = xvl("?createAsync=true", token, "{\"referencedObjects\":[{\"type\":\"VPMReference\",\"id\":\"b010\"}]}");
		assertEquals(200, answer.statusCode(), answer.body());
		// Polls every 100 ms, for up to about 10 seconds, until both background jobs exist.
		for (int i = 0; i < 100 && jobsOf("b009").size() + jobsOf("b010").size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, jobsOf("b009").size());
		assertEquals(1, jobsOf("b010").size());
		assertEquals("designer", job(jobsOf("b009").getJsonObject(0).getString("name"), "owner"));
	}
}
