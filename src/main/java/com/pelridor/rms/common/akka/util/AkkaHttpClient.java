/*
 * Sends requests to other services in two ways: as JSON over HTTP with consumeServiceAsync, or as
 * protobuf messages to a remote actor with ask. For HTTP, an RmsHttpRequest names the service,
 * whose host and port are read from NodeConfig under that name, and carries the path, method, body
 * and a context string that becomes PROPERTY_CODE and GUUID headers. For actors, an RmsAkkaMessage
 * names an actor path and, by default, the configured worker host and port. Both calls use the
 * injected actor system, so system must be set before either is called, and both return a stage
 * that completes with the reply.
 */
package com.pelridor.rms.common.akka.util;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.dispatch.ExecutionContexts;
import akka.http.javadsl.Http;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpHeader;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.unmarshalling.Unmarshaller;
import akka.pattern.Patterns;
import akka.stream.Materializer;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.util.JsonFormat;
import com.pelridor.rms.node.common.NodeConfig;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.compat.java8.FutureConverters;

public class AkkaHttpClient {

    /**
     * Set by Guice field injection from the binding named actorSystem; both calls below
     * dereference it.
     */
    @Inject
    @Named("actorSystem")
    ActorSystem system;
    /**
     * Read once when the class loads and passed to Patterns.ask as milliseconds, so a configured
     * 5000 means five seconds.
     */
    private static final long ASK_TIMEOUT = NodeConfig.getLong("app.askTimeout");

    private final static Logger LOGGER = LoggerFactory.getLogger(AkkaHttpClient.class);

    public enum METHOD {
        GET,
        PUT,
        POST,
        DELETE;
    }

    /**
     * Describes one HTTP call. Each constructor sets only one of request and requestString; for
     * POST, PUT and DELETE the protobuf message, when present, is printed as the body, otherwise
     * the raw string is sent. GET sends no body.
     */
    public static class RmsHttpRequest {
        private GeneratedMessageV3 request = null;
        private String requestContext = null;
        private METHOD method = null;
        /**
         * Prefix of config keys: service inventory is looked up as inventory.host and
         * inventory.port.
         */
        private String serviceName = null;
        /**
         * Appended right after the port, so it needs a leading slash, for example /rates?id=1.
         */
        private String uri = null;
        private String requestString = null;


        public RmsHttpRequest(GeneratedMessageV3 request, String serviceName, String uri, String requestContext, METHOD method) {
            this.request = request;
            this.serviceName = serviceName;
            this.uri = uri;
            this.requestContext = requestContext;
            this.method = method;
        }

        public RmsHttpRequest(String request, String serviceName, String uri, String requestContext, METHOD method) {
            this.requestString = request;
            this.serviceName = serviceName;
            this.uri = uri;
            this.requestContext = requestContext;
            this.method = method;
        }
    }

    /**
     * Describes one actor ask. The field initializers read the worker host and port from config
     * before either constructor runs, so those keys must exist even when the four-argument
     * constructor replaces them.
     */
    public static class RmsAkkaMessage {
        private GeneratedMessageV3 request = null;
        private String serviceActorPath = null;
        private String host = NodeConfig.getString("clustering.worker.host");
        private String port = NodeConfig.getString("clustering.worker.port");

        public RmsAkkaMessage(GeneratedMessageV3 request, String serviceActorPath) {
            this.request = request;
            this.serviceActorPath = serviceActorPath;
        }

        public RmsAkkaMessage(GeneratedMessageV3 request, String serviceActorPath, String host, String port) {
            this.request = request;
            this.serviceActorPath = serviceActorPath;
            this.host = host;
            this.port = port;
        }

    }


    /**
     * Builds the URL and headers, attaches a JSON body for every method but GET, sends one request
     * through Http.singleRequest and returns a stage that completes with the response body as a
     * string.
     */
    public CompletionStage<String> consumeServiceAsync(RmsHttpRequest request) {


        // The actor system's own materializer is shared by all calls and is only used to read the
        // response entity.
        final Materializer materializer = Materializer.matFromSystem(system);
        HttpHeader contentType = HttpHeader.parse("Content-Type", "application/json");
        final String requestContext = request.requestContext;

        // requestContext is a space-separated list of tokens carrying the property code and the GUUID
        String propertyCode = null;
        // With no requestContext, or one that is neither three nor two tokens, a random GUUID is sent.
        String guuid = UUID.randomUUID().toString();
        // Example with three tokens: P01 abc-123 x gives property code P01 and GUUID abc-123; with
        // two, abc-123 x gives GUUID abc-123 and no property code. The string is trimmed but split
        // on single spaces, so a double space inside it adds an empty token to the count.
        if (Optional.ofNullable(requestContext).isPresent()) {

            if (requestContext.trim().split(" ").length == 3) {
                guuid = requestContext.trim().split(" ")[1];
                propertyCode = requestContext.trim().split(" ")[0];
            } else if (requestContext.trim().split(" ").length == 2) {
                guuid = requestContext.trim().split(" ")[0];
                propertyCode = null;
            } else {
                guuid = UUID.randomUUID().toString();
                propertyCode = null;
            }

        }

        // Every METHOD constant has its own case, so default is taken by none of them; a null
        // method makes the switch throw NullPointerException before anything is sent.
        switch (request.method) {
            case GET: {
                // Host and port come from config under the service name; a missing key throws from
                // NodeConfig here, outside the returned stage.
                String url = "http://" + NodeConfig.getString(request.serviceName + ".host") + ":" + NodeConfig.getString(request.serviceName + ".port") + request.uri;
                LOGGER.info("Calling service - GET - {}", url);
                HttpRequest httpRequest = HttpRequest.GET(url);
                // PROPERTY_CODE is sent only when the context had three tokens, while GUUID is
                // sent on every request.
                if (null != propertyCode) {
                    httpRequest = httpRequest.addHeader(HttpHeader.parse("PROPERTY_CODE", propertyCode));
                }
                httpRequest = httpRequest.addHeader(HttpHeader.parse("GUUID", guuid));
                httpRequest = httpRequest.addHeader(contentType);
                // The body is read as a string whatever the status code, so an error response
                // completes the stage normally with the error body; the stage fails only if the
                // connection or the read fails.
                return Http.get(system)
                        .singleRequest(httpRequest)
                        .thenCompose(response -> Unmarshaller.entityToString()
                                .unmarshal(response.entity(), ExecutionContexts.global(), materializer));
            }
            case POST: {
                String url = "http://" + NodeConfig.getString(request.serviceName + ".host") + ":" + NodeConfig.getString(request.serviceName + ".port") + request.uri;
                LOGGER.info("Calling service - POST - {}", url);
                HttpRequest httpRequest = HttpRequest.POST(url);
                if (null != propertyCode) {
                    httpRequest = httpRequest.addHeader(HttpHeader.parse("PROPERTY_CODE", propertyCode));
                }
                httpRequest = httpRequest.addHeader(HttpHeader.parse("GUUID", guuid));
                httpRequest = httpRequest.addHeader(contentType);

                try {
                    String data = "{}";
                    // The protobuf message takes priority over requestString and is printed with
                    // the standard protobuf JSON mapping, using lowerCamelCase field names.
                    if (request.request != null) {
                        data = JsonFormat.printer().print(request.request);
                    } else {
                        data = request.requestString;
                    }
                    httpRequest = httpRequest.withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, data));
                    LOGGER.info("POST DATA - {}", data);
                } catch (Exception e) {
                    LOGGER.error("Error calling service - {}", url, e);
                }
                return Http.get(system)
                        .singleRequest(httpRequest)
                        .thenCompose(response -> Unmarshaller.entityToString()
                                .unmarshal(response.entity(), ExecutionContexts.global(), materializer));
            }
            case PUT: {

                // Same steps as POST: config lookup, headers from the context, then a JSON body.
                String url = "http://" + NodeConfig.getString(request.serviceName + ".host") + ":" + NodeConfig.getString(request.serviceName + ".port") + request.uri;
                LOGGER.info("Calling service - PUT - {}", url);
                HttpRequest httpRequest = HttpRequest.PUT(url);
                if (null != propertyCode) {
                    httpRequest = httpRequest.addHeader(HttpHeader.parse("PROPERTY_CODE", propertyCode));
                }
                httpRequest = httpRequest.addHeader(HttpHeader.parse("GUUID", guuid));
                httpRequest = httpRequest.addHeader(contentType);

                try {
                    String data = "{}";
                    if (request.request != null) {
                        data = JsonFormat.printer().print(request.request);
                    } else {
                        data = request.requestString;
                    }
                    httpRequest = httpRequest.withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, data));
                    LOGGER.info("PUT DATA - {}", data);
                } catch (Exception e) {
                    LOGGER.error("Error calling service - {}", url, e);
                }
                return Http.get(system)
                        .singleRequest(httpRequest)
                        .thenCompose(response -> Unmarshaller.entityToString()
                                .unmarshal(response.entity(), ExecutionContexts.global(), materializer));

            }
            // DELETE also carries a JSON body, built the same way as for POST and PUT.
            case DELETE: {

                String url = "http://" + NodeConfig.getString(request.serviceName + ".host") + ":" + NodeConfig.getString(request.serviceName + ".port") + request.uri;
                LOGGER.info("Calling service - DELETE - {}", url);
                HttpRequest httpRequest = HttpRequest.DELETE(url);
                if (null != propertyCode) {
                    httpRequest = httpRequest.addHeader(HttpHeader.parse("PROPERTY_CODE", propertyCode));
                }
                httpRequest = httpRequest.addHeader(HttpHeader.parse("GUUID", guuid));
                httpRequest = httpRequest.addHeader(contentType);

                try {
                    String data = "{}";
                    if (request.request != null) {
                        data = JsonFormat.printer().print(request.request);
                    } else {
                        data = request.requestString;
                    }
                    httpRequest = httpRequest.withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, data));
                    LOGGER.info("DELETE DATA - {}", data);
                } catch (Exception e) {
                    LOGGER.error("Error calling service - {}", url, e);
                }
                return Http.get(system)
                        .singleRequest(httpRequest)
                        .thenCompose(response -> Unmarshaller.entityToString()
                                .unmarshal(response.entity(), ExecutionContexts.global(), materializer));
            }
            default:
                return null;
        }
    }

    public CompletionStage<GeneratedMessageV3> ask(RmsAkkaMessage request) {
        String url = "akka.tcp://" + NodeConfig.getString("clustering.cluster.name") + "@" + request.host + ":" + request.port + request.serviceActorPath;
        ActorSelection selection = system.actorSelection(url);
        LOGGER.info("Invoking ASK on RMS Service Akka router - {} ", url);

        // The reply is cast inside thenApply, so a reply of any other type fails the stage with
        // ClassCastException instead of throwing here.
        return FutureConverters.toJava(Patterns.ask(selection, request.request, ASK_TIMEOUT)).thenApply(o -> (GeneratedMessageV3) o);

    }
}
