package com.lanvebex.derivedoutput.analytics;

import com.lanvebex.dowebservices.utils.ENODerivedOutputJob;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the usage record of a completed job to the analytics service, whose URL is the system
 * property ENO_DO_ANALYTICS_URL, else the environment variable of that name.
 */
public class ENODOUsageAnalyticsRequestManager {

	private static final Logger _log = LoggerFactory.getLogger(ENODOUsageAnalyticsRequestManager.class);
	private static final String ANALYTICS_URL = "ENO_DO_ANALYTICS_URL";

	/**
	 * Posts the job's usage record as a JSON object with the fields tenant, jobName, status,
	 * category, source, target, family, inputStreamId, outputStreamId, inputIds (array),
	 * creationTime, startTime and endTime. Nothing is sent when no URL is set; a failure is logged.
	 * @param job the completed job
	 * @param tenant the tenant the job ran for
	 */
	public void insertData(ENODerivedOutputJob job, String tenant) {
		// The system property wins; the environment variable is only its default.
		String url = System.getProperty(ANALYTICS_URL, System.getenv(ANALYTICS_URL));
		if (url == null || url.isEmpty()) {
			_log.info("{} not set: usage of job {} not sent", ANALYTICS_URL, job.getJobName());
			return;
		}
		JsonArrayBuilder inputIds = Json.createArrayBuilder();
		// A null input list still sends inputIds, as an empty array.
		if (job.getInputIds() != null) {
			job.getInputIds().forEach(inputIds::add);
		}
		// JsonObjectBuilder.add throws NullPointerException on a null value, so each getter used
		// here must return a value.
		JsonObject record = Json.createObjectBuilder()
				.add("tenant", tenant)
				.add("jobName", job.getJobName())
				.add("status", job.getJobStatus().toString())
				.add("category", job.getCategory())
				.add("source", job.getJobSource())
				.add("target", job.getJobTarget())
				.add("family", job.getFamilyType())
				.add("inputStreamId", job.getInputStreamId())
				.add("outputStreamId", job.getOutputStreamId())
				.add("inputIds", inputIds)
				.add("creationTime", job.getJobCreationTime())
				.add("startTime", job.getJobStartTime())
				.add("endTime", job.getJobEndTime())
				.build();
		_log.debug("usage record to {}: {}", url, record);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(record.toString()))
				.build();
		try {
			// Any answer counts as sent: its status, even an error one, is only logged.
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			_log.debug("analytics service answered {}", response.statusCode());
		} catch (IOException | InterruptedException e) {
			_log.error("usage of job {} not sent to {}", job.getJobName(), url, e);
		}
	}
}
