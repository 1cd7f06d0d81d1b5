/*
 * Drives AkkaHttpClient against RmsServiceStub in one JVM: one HTTP request per METHOD value, an
 * ask to the stub's echo actor, and an ask that no actor answers. start builds the one shared
 * client before any test runs, and stop ends only the test's own actor system. The stub answers
 * with JSON of what it received, so send parses that into a Struct, and the tests read the method,
 * path, body and the GUUID and PROPERTY_CODE headers from it.
 */
package com.pelridor.rms.common.akka.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.AbstractActor;
import akka.actor.ActorIdentity;
import akka.actor.ActorSystem;
import akka.actor.Identify;
import akka.actor.Props;
import akka.pattern.AskTimeoutException;

import com.google.inject.Guice;
import com.google.inject.name.Names;
import com.google.protobuf.StringValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.METHOD;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.RmsAkkaMessage;
import com.pelridor.rms.common.akka.util.AkkaHttpClient.RmsHttpRequest;
import com.pelridor.rms.node.common.NodeConfig;
import com.pelridor.rms.node.common.NodeConfigConstants;
import com.pelridor.rms.stubs.RmsServiceStub;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AkkaHttpClientTest {

    private static ActorSystem system;
    private static AkkaHttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        RmsServiceStub.start();
        system = ActorSystem.create(NodeConfig.getString(NodeConfigConstants.ACTOR_SYSTEM_NAME.value()), NodeConfig.getConfig());
        // The client is injected with the system bound under the name "actorSystem".
        client = Guice.createInjector(binder -> binder.bind(ActorSystem.class).annotatedWith(Names.named("actorSystem")).toInstance(system))
                .getInstance(AkkaHttpClient.class);
    }

    @AfterClass
    public static void stop() {
        system.terminate();
    }

    /**
     * Waits at most 10 seconds for the reply, then parses its JSON text; a reply that is not a
     * JSON object makes merge throw.
     */
    private static Struct send(RmsHttpRequest request) throws Exception {
        Struct.Builder answer = Struct.newBuilder();
        JsonFormat.parser().merge(client.consumeServiceAsync(request).toCompletableFuture().get(10, TimeUnit.SECONDS), answer);
        return answer.build();
    }

    /** Counts the stream supervisors that the system's materializers have started. */
    private static int materializers() throws InterruptedException {
        AtomicInteger count = new AtomicInteger();
        system.actorOf(Props.create(AbstractActor.class, () -> new AbstractActor() {
            @Override
            public void preStart() {
                getContext().actorSelection("/system/Materializers/*").tell(new Identify(1), getSelf());
            }

            @Override
            public Receive createReceive() {
                return receiveBuilder().match(ActorIdentity.class, identity -> count.incrementAndGet()).build();
            }
        }));
        // Identify reaches each child of /system/Materializers, and each reply bumps the count;
        // this fixed sleep is the only wait, so later replies go uncounted.
        Thread.sleep(500);
        return count.get();
    }

    /**
     * A field the stub left out throws IllegalArgumentException, and a null value reads as ""
     * here, which is why null headers are checked by kind case instead.
     */
    private static String field(Struct answer, String name) {
        return answer.getFieldsOrThrow(name).getStringValue();
    }

    @Test
    public void callsTheServiceWithEachMethod() throws Exception {
        Struct booking = Struct.newBuilder().putFields("room", Value.newBuilder().setStringValue("101").build()).build();
        // "NYCMQ abc-123 x" yields PROPERTY_CODE NYCMQ and GUUID abc-123, and the Struct body
        // arrives in JsonFormat's printed form.
        Struct post = send(new RmsHttpRequest(booking, RmsServiceStub.SERVICE_NAME, "/bookings", "NYCMQ abc-123 x", METHOD.POST));
        assertEquals("POST", field(post, "method"));
        assertEquals("/bookings", field(post, "path"));
        assertEquals(JsonFormat.printer().print(booking), field(post, "body"));
        assertEquals("NYCMQ", field(post, "PROPERTY_CODE"));
        assertEquals("abc-123", field(post, "GUUID"));
        // Counted after the first request, so anything the client starts on first use is already
        // included; the last assertion then shows the next three requests start no new supervisor.
        int materializers = materializers();

        // Two tokens still give GUUID abc-123 but no PROPERTY_CODE, which the stub reports as a
        // null value.
        Struct put = send(new RmsHttpRequest("{\"room\":\"102\"}", RmsServiceStub.SERVICE_NAME, "/bookings/1", "abc-123 x", METHOD.PUT));
        assertEquals("PUT", field(put, "method"));
        assertEquals("{\"room\":\"102\"}", field(put, "body"));
        assertEquals("abc-123", field(put, "GUUID"));
        assertEquals(Value.KindCase.NULL_VALUE, put.getFieldsOrThrow("PROPERTY_CODE").getKindCase());

        Struct delete = send(new RmsHttpRequest("{}", RmsServiceStub.SERVICE_NAME, "/bookings/1", "abc-123", METHOD.DELETE));
        assertEquals("DELETE", field(delete, "method"));
        assertEquals("{}", field(delete, "body"));
        // fromString would reject "abc-123", so this passes only when the header holds a UUID.
        UUID.fromString(field(delete, "GUUID"));

        // The cast selects the String-body constructor.
        Struct get = send(new RmsHttpRequest((String) null, RmsServiceStub.SERVICE_NAME, "/bookings/1", null, METHOD.GET));
        assertEquals("GET", field(get, "method"));
        assertEquals(Value.KindCase.NULL_VALUE, get.getFieldsOrThrow("PROPERTY_CODE").getKindCase());
        UUID.fromString(field(get, "GUUID"));
        assertEquals(materializers, materializers());
    }

    @Test
    public void asksTheServiceActorOverAkkaTcp() throws Exception {
        // The stub's actor lives at the configured worker address, so differing addresses show the
        // reply crosses to another actor system.
        assertNotEquals(NodeConfig.workerUrl(), NodeConfig.workerUrl(system));
        StringValue message = StringValue.of("hello");
        assertEquals(message, client.ask(new RmsAkkaMessage(message, RmsServiceStub.SERVICE_ACTOR_PATH)).toCompletableFuture().get(10, TimeUnit.SECONDS));

        try {
            // The ask must time out within these 10 seconds, or get throws TimeoutException
            // instead and the test fails.
            client.ask(new RmsAkkaMessage(message, "/user/nobody")).toCompletableFuture().get(10, TimeUnit.SECONDS);
            // Being no ExecutionException, this error escapes the catch below.
            throw new AssertionError("no actor answered, yet the ask completed");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof AskTimeoutException);
        }
    }
}
