/*
 * Runs the web services for integration tests. start launches, once per JVM, a Jetty server whose
 * sign-in filter guards the Jersey application, and call sends requests to it. start must run
 * before call, since call resolves paths against the base URI that start sets; later start calls
 * return that URI and ignore their seed.
 */
package com.lanvebex.dowebservices;

import com.matrixone.servlet.SignInFilter;

import jakarta.servlet.DispatcherType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the application in an embedded Jetty on a free port, behind the sign-in filter, on the
 * platform store loaded from the test's seed (one store per JVM: each test class runs in its own).
 * Seed persons have their name as password.
 */
public final class ServiceTestServer {
    private static Server server;
    private static URI base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static synchronized URI start(String seedResource) throws Exception {
        if (server == null) {
            System.setProperty("plm.seed", Paths.get(ServiceTestServer.class.getResource(seedResource).toURI()).toString());
            System.setProperty("plm.store", Files.createTempDirectory("plm-test-store").toString());
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            handler.addFilter(SignInFilter.class, "/resources/*", EnumSet.of(DispatcherType.REQUEST));
            handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(ENODerivedOutputWSModeler.class))),
                    "/resources/PLMDerivedOutputWSAPI/*");
            // Port 0 lets the system pick a free port, and the actual port is read back from the
            // first connector once the server has started.
            server = new Server(0);
            server.setHandler(handler);
            server.start();
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            base = URI.create("http://localhost:" + port + "/resources/PLMDerivedOutputWSAPI/");
        }
        return base;
    }

    /** Calls the service as the user (none when null), with a JSON body when json is not null. */
    public static HttpResponse<String> call(String user, String method, String path, String json, String... headers) throws Exception {
        return call(CLIENT, user, method, path, json, HttpResponse.BodyHandlers.ofString(), headers);
    }

    /**
     * Takes the client, so that callers can keep a session cookie across requests, and the body
     * handler, so that bytes can be read as well as text.
     */
    public static <T> HttpResponse<T> call(HttpClient client, String user, String method, String path, String json,
            HttpResponse.BodyHandler<T> handler, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            // Basic authentication with user:user encoded in Base64, e.g. designer becomes
            // designer:designer.
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // headers holds names and values in turn, as HttpRequest.Builder.headers expects; an odd
        // count makes that call throw.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), handler);
    }
}
