/*
 * Creates an actor system from NodeConfig and lets Guice build an AkkaHttpClient around it. It
 * then logs the reply to a GET, POST, PUT and DELETE on the rmsservice HTTP service and to an ask
 * of /user/service, followed by the configured seed and worker URLs and this system's own address.
 * Each call blocks on get() with no timeout, one after another, and the first failure is thrown
 * out of main.
 */
package com.pelridor.rms.example;

import akka.actor.ActorSystem;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.protobuf.StringValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.pelridor.rms.common.akka.util.AkkaHttpClient;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.METHOD;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.RmsAkkaMessage;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.RmsHttpRequest;
import com.pelridor.rms.node.common.NodeConfig;
import com.pelridor.rms.node.common.NodeConfigConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A caller's part: its own ActorSystem, handed to AkkaHttpClient through Guice, then one call of
 * each kind to the RMS service stand-in (stubs/), which must be running.
 */
public class Example {

    private final static Logger LOGGER = LoggerFactory.getLogger(Example.class);

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create(NodeConfig.getString(NodeConfigConstants.ACTOR_SYSTEM_NAME.value()), NodeConfig.getConfig());
        // Binding under the name "actorSystem" is how AkkaHttpClient is given this system.
        Injector injector = Guice.createInjector(binder -> binder.bind(ActorSystem.class).annotatedWith(Names.named("actorSystem")).toInstance(system));
        AkkaHttpClient client = injector.getInstance(AkkaHttpClient.class);
        try {
            Struct booking = Struct.newBuilder().putFields("room", Value.newBuilder().setStringValue("101").build()).build();
            // Of "NYCMQ abc-123 x", the first token travels as the PROPERTY_CODE header and the
            // second as GUUID.
            LOGGER.info("GET    -> {}", client.consumeServiceAsync(new RmsHttpRequest((String) null, "rmsservice", "/bookings/1", "NYCMQ abc-123 x", METHOD.GET)).toCompletableFuture().get());
            LOGGER.info("POST   -> {}", client.consumeServiceAsync(new RmsHttpRequest(booking, "rmsservice", "/bookings", "abc-123 x", METHOD.POST)).toCompletableFuture().get());
            LOGGER.info("PUT    -> {}", client.consumeServiceAsync(new RmsHttpRequest("{\"room\":\"102\"}", "rmsservice", "/bookings/1", "abc-123", METHOD.PUT)).toCompletableFuture().get());
            LOGGER.info("DELETE -> {}", client.consumeServiceAsync(new RmsHttpRequest("{}", "rmsservice", "/bookings/1", null, METHOD.DELETE)).toCompletableFuture().get());
            LOGGER.info("ASK    -> {}", client.ask(new RmsAkkaMessage(StringValue.of("hello"), "/user/service")).toCompletableFuture().get());
            LOGGER.info("seed {}, worker {}, this system {}", NodeConfig.seedUrl(), NodeConfig.workerUrl(), NodeConfig.workerUrl(system));
        } finally {
            // Terminating in finally, whether or not a call failed, stops the actor system's
            // threads, which would otherwise keep the JVM alive after main returns.
            system.terminate();
        }
    }
}
