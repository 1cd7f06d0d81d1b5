/*
 * Checks NodeConfig in this JVM, where it reads the classpath settings. It also checks NodeConfig
 * in child JVMs started in a temporary working directory, whose src/main/resources files decide
 * what gets loaded. Each child runs this class's main, which prints the three compared values on
 * one line.
 */
package com.pelridor.rms.node.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import akka.actor.ActorSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeConfigTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsSettingsAndBuildsClusterUrls() {
        assertEquals("rms", NodeConfig.getString(NodeConfigConstants.ACTOR_SYSTEM_NAME.value()));
        assertEquals(3000L, NodeConfig.getLong("app.askTimeout"));
        assertEquals("127.0.0.1", NodeConfig.getConfig().getString("clustering.worker.host"));
        // getString on "app", which names an object, fails with StringIndexOutOfBoundsException,
        // and the test holds NodeConfig to that.
        assertThrows(StringIndexOutOfBoundsException.class, () -> NodeConfig.getString("app"));

        assertEquals("akka.tcp://rms@127.0.0.1:2551", NodeConfig.seedUrl());
        assertEquals("akka.tcp://rms@127.0.0.1:2552", NodeConfig.workerUrl());
        ActorSystem system = ActorSystem.create("rms", NodeConfig.getConfig());
        try {
            // workerUrl(system) gives the address the running system actually has.
            assertEquals(system.provider().getDefaultAddress().toString(), NodeConfig.workerUrl(system));
        } finally {
            system.terminate();
        }
    }

    @Test
    public void takesTheFirstSourceThatExists() throws Exception {
        File resources = new File(temp.getRoot(), "src/main/resources");
        resources.mkdirs();
        Files.writeString(new File(resources, "clustercommon.conf").toPath(),
                "app { askTimeout = 1000 }\nclustering { cluster.name = common, worker.host = ${clustering.cluster.name} }\n");
        Files.writeString(new File(resources, "local.conf").toPath(), "app.askTimeout = \"7000\"\nclustering.cluster.name = local\n");
        // local.conf wins over clustercommon.conf: askTimeout is 7000 (the quoted string still
        // reads as a long) and the cluster name is local. worker.host's ${clustering.cluster.name}
        // also resolves to local, so substitution runs after the files are merged.
        assertEquals("7000 local local", readInChildJvm());

        // application.conf comes first, and ConfigFactory.load() then reads the one on the classpath
        Files.writeString(new File(resources, "application.conf").toPath(), "app.askTimeout = 1\n");
        // These are the same values the first test reads in this JVM.
        assertEquals("3000 rms 127.0.0.1", readInChildJvm());
    }

    /**
     * NodeConfig loads once per JVM, from the working directory, so each case runs in a JVM of its own.
     */
    private String readInChildJvm() throws Exception {
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), NodeConfigTest.class.getName())
                .directory(temp.getRoot()).redirectErrorStream(true).start();
        // The output is read before waitFor so a full pipe cannot stall the child; log lines may
        // come first because stderr is merged, so only the last line counts.
        String[] lines = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\n");
        assertEquals(0, child.waitFor());
        return lines[lines.length - 1];
    }

    public static void main(String[] args) {
        System.out.println(NodeConfig.getLong("app.askTimeout") + " " + NodeConfig.getString("clustering.cluster.name") + " " + NodeConfig.getString("clustering.worker.host"));
    }
}
