package com.syrorex.config;

import static com.syrorex.config.IFWApplicationContextInitializer.PROPERTY_SOURCE_NAME;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.nacos.api.exception.NacosException;
import com.sun.net.httpserver.HttpServer;
import nacos.NacosStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

class IFWApplicationContextInitializerTest {

    private static final String ENABLED = "nacos.config.bootstrap.enable=true";

    /**
     * Without this setting the start fails with an unsupported-type error, as the fourth test
     * shows.
     */
    private static final String PROPERTIES = "nacos.config.type=properties";

    @TempDir
    Path folder;

    private HttpServer server;

    // whether the composite stood in the Environment once the post-processors had run
    private boolean loadedByPostProcessor;

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void loadsEveryDataIdFromAnApplicationConfigFile() throws IOException {
        serve("public/DEFAULT_GROUP/t1-a", "local.key=remote");
        serve("public/DEFAULT_GROUP/t1-b", "b.key=b");
        // The data-ids list holds a blank entry before t1-b, which is expected to be skipped, and
        // the file's own local.key must lose to the remote value.
        Path config = Files.writeString(folder.resolve("application.properties"), String.join("\n", ENABLED,
                PROPERTIES, start(null), "nacos.config.data-id=t1-a", "nacos.config.data-ids= ,t1-b", "local.key=local"));
        ConfigurableEnvironment env = run("spring.config.location=file:" + config);
        assertEquals("remote", env.getProperty("local.key"));
        assertEquals("b", env.getProperty("b.key"));
    }

    @Test
    void loadsCommandLineSettingsBeforeConfigFiles() throws IOException {
        serve("public/DEFAULT_GROUP/t2", "cli.key=remote");
        ConfigurableEnvironment env = run(ENABLED, PROPERTIES, start(null), "nacos.config.data-ids=t2", "cli.key=local");
        assertTrue(loadedByPostProcessor);
        // Settings passed as "--" arguments outrank application.properties, yet the remote value
        // still wins here, so the remote source must sit above the command-line arguments.
        assertEquals("remote", env.getProperty("cli.key"));
    }

    @Test
    void registersNothingUnlessExactlyTrueOrForBlankContent() throws IOException {
        serve("public/DEFAULT_GROUP/t3", "t3.key=remote");
        serve("public/DEFAULT_GROUP/t6", " \n");
        String server = start(null);
        // Only the exact lowercase true enables loading; TRUE leaves the source unregistered.
        ConfigurableEnvironment off = run("nacos.config.bootstrap.enable=TRUE", PROPERTIES, server, "nacos.config.data-id=t3");
        assertFalse(off.getPropertySources().contains(PROPERTY_SOURCE_NAME));
        // A config holding only whitespace also registers no source.
        ConfigurableEnvironment blank = run(ENABLED, PROPERTIES, server, "nacos.config.data-id=t6");
        assertFalse(blank.getPropertySources().contains(PROPERTY_SOURCE_NAME));
    }

    @Test
    void stopsTheStartOnBadSettingsAndRefusedReads() throws IOException {
        String server = start("secret");
        assertEquals("Not support type. Supported type include [properties].", assertThrows(IllegalArgumentException.class,
                () -> run(ENABLED, server, "nacos.config.data-id=t4")).getMessage());
        assertEquals("data-id or data-ids must be set.", assertThrows(IllegalArgumentException.class,
                () -> run(ENABLED, PROPERTIES, server, "nacos.config.data-ids= , ")).getMessage());
        RuntimeException refused = assertThrows(RuntimeException.class, () -> run(ENABLED, PROPERTIES, server,
                "nacos.config.data-id=t4", "nacos.config.username=nacos", "nacos.config.password=wrong"));
        assertInstanceOf(NacosException.class, refused.getCause());
    }

    @Test
    void readsFromTheNamespaceAfterALogin() throws IOException {
        // The namespace setting selects the tenant folder, so this config can only be reached
        // under t5-space, not public.
        serve("t5-space/DEFAULT_GROUP/t5", "t5.key=remote");
        ConfigurableEnvironment env = run(ENABLED, PROPERTIES, start("secret"), "nacos.config.data-id=t5",
                "nacos.config.namespace=t5-space", "nacos.config.username=nacos",
                "nacos.config.password=secret");
        assertEquals("remote", env.getProperty("t5.key"));
    }

    private void serve(String path, String content) throws IOException {
        Files.createDirectories(folder.resolve(path).getParent());
        Files.writeString(folder.resolve(path), content);
    }

    /** The user is nacos when a password is given. */
    private String start(String password) throws IOException {
        server = NacosStub.start(folder, 0, password == null ? null : "nacos", password);
        return "nacos.config.serverAddr=127.0.0.1:" + server.getAddress().getPort();
    }

    /** The initializer joins through spring.factories. */
    private ConfigurableEnvironment run(String... settings) {
        SpringApplication application = new SpringApplication(IFWApplicationContextInitializerTest.class);
        // No web server is started, so each run only builds the context.
        application.setWebApplicationType(WebApplicationType.NONE);
        application.addListeners(event -> {
            if (event instanceof ApplicationEnvironmentPreparedEvent prepared) {
                loadedByPostProcessor = prepared.getEnvironment().getPropertySources().contains(PROPERTY_SOURCE_NAME);
            }
        });
        // The "--" prefix makes each setting a command-line property; the context closes on
        // return, but the returned Environment stays readable for the assertions.
        try (ConfigurableApplicationContext context = application.run(Stream.of(settings).map(s -> "--" + s).toArray(String[]::new))) {
            return context.getEnvironment();
        }
    }
}
