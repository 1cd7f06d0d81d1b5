package com.pelridor.rms.stubs;

import akka.actor.AbstractActor;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.pelridor.rms.node.common.NodeConfig;
import com.pelridor.rms.node.common.NodeConfigConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the RMS services that AkkaHttpClient calls, for the example and the tests:
 * an HTTP service on "rmsservice.host" and "rmsservice.port" that answers every method and path
 * with 200 and a JSON object of what it got, and an ActorSystem on clustering.worker.host/port
 * whose actor /user/service replies to each protobuf message with that same message.
 */
public class RmsServiceStub {

    public static final String SERVICE_NAME = "rmsservice";
    public static final String SERVICE_ACTOR_PATH = "/user/service";

    private final static Logger LOGGER = LoggerFactory.getLogger(RmsServiceStub.class);

    private static ActorSystem system;

    public static class ServiceActor extends AbstractActor {
        @Override
        public Receive createReceive() {
            return receiveBuilder()
                    .match(GeneratedMessageV3.class, message -> getSender().tell(message, getSelf()))
                    .build();
        }
    }

    /**
     * Starts the HTTP service and the service actor once in this JVM and returns the actor system.
     */
    public static synchronized ActorSystem start() throws IOException {
        if (system != null) {
            return system;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(NodeConfig.getString(SERVICE_NAME + ".host"), (int) NodeConfig.getLong(SERVICE_NAME + ".port")), 0);
        server.createContext("/", RmsServiceStub::handle);
        server.start();
        system = ActorSystem.create(NodeConfig.getString(NodeConfigConstants.ACTOR_SYSTEM_NAME.value()),
                ConfigFactory.parseString("akka.remote.classic.netty.tcp.port = " + NodeConfig.getString("clustering.worker.port"))
                        .withFallback(NodeConfig.getConfig()));
        system.actorOf(Props.create(ServiceActor.class), "service");
        LOGGER.info("RMS service stand-in on {} and {}", server.getAddress(), NodeConfig.workerUrl(system) + SERVICE_ACTOR_PATH);
        return system;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Struct received = Struct.newBuilder()
                .putFields("method", value(exchange.getRequestMethod()))
                .putFields("path", value(exchange.getRequestURI().toString()))
                .putFields("GUUID", value(exchange.getRequestHeaders().getFirst("GUUID")))
                .putFields("PROPERTY_CODE", value(exchange.getRequestHeaders().getFirst("PROPERTY_CODE")))
                .putFields("body", value(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                .build();
        byte[] answer = JsonFormat.printer().print(received).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Value value(String text) {
        return text == null ? Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build() : Value.newBuilder().setStringValue(text).build();
    }

    public static void main(String[] args) throws IOException {
        start().getWhenTerminated().toCompletableFuture().join();
    }
}
