package com.lc.ibps.socket.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.socket.init.NettySocketComponent;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.server.NettyServer;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpClient;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

/**
 * Starts that differ from the example host's own settings, each server on a port of its own:
 * disabled, TLS, an unloadable key store, and NettyServer called without settings.
 */
@ExtendWith(OutputCaptureExtension.class)
class ServerStartsTest {

    /** Starts the example host with these settings as command-line arguments, over its own. */
    static ConfigurableApplicationContext startHost(String... properties) {
        return new SpringApplicationBuilder(ExampleApplication.class)
                .run(Arrays.stream(properties).map(p -> "--" + p).toArray(String[]::new));
    }

    static void assertNothingListens(int port) {
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    static IMData.InitData init(int heartbeat, int timeout, int reconnectMaxNum, int reconnect) {
        return IMData.InitData.newBuilder().setHeartbeatMS(heartbeat).setTimeoutMS(timeout)
                .setReconnectMaxNum(reconnectMaxNum).setReconnectMS(reconnect).setAllowAccess(true).build();
    }

    @Test
    void disabledHostListensNowhereAndUnsetKeysTakeTheirDefaults() throws Exception {
        NettySocketComponent bare = new NettySocketComponent();
        bare.setEnv(new MockEnvironment());
        assertFalse(bare.isEnabled());
        assertEquals(5888, bare.getPort());

        try (ConfigurableApplicationContext host = startHost("socket.enabled=false", "socket.port=5892")) {
            NettyServerConf conf = host.getBean(NettySocketComponent.class).genNettyServerConf();
            assertEquals(5892, conf.getPort());
            assertEquals(3000, conf.getHeartbeatMS());
            assertEquals(30000, conf.getTimeoutMS());
            assertEquals(10, conf.getReconnectMaxNum());
            assertEquals(3000, conf.getReconnectMS());
            Thread.sleep(1000);
            assertNothingListens(5892);
        }
    }

    @Test
    void tlsHostSpeaksWssWithTls12() throws Exception {
        File keyStore = new File("target/tls-test.p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        startHost("socket.port=5893", "server.ssl.key-store=file:" + keyStore.getPath(),
                "server.ssl.key-store-type=PKCS12", "server.ssl.key-store-password=changeit").close();

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);

        WsClient client = new WsClient(HttpClient.newBuilder().sslContext(ssl).build(), "wss://127.0.0.1:5893/alice-token");
        assertEquals(init(3000, 30000, 10, 3000), client.next(IMData.class).getInitData());
        try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.1", 5893)) {
            socket.startHandshake();
            assertEquals("TLSv1.2", socket.getSession().getProtocol());
        }
    }

    @Test
    void unloadableKeyStoreIsLoggedWithItsLocationAndNothingListens(CapturedOutput output) throws Exception {
        startHost("socket.port=5894", "server.ssl.key-store=file:target/missing.p12",
                "server.ssl.key-store-password=changeit").close();
        long deadline = System.currentTimeMillis() + 10000;
        while (!output.getOut().contains("Could not load key store ' file:target/missing.p12'")) {
            assertTrue(System.currentTimeMillis() < deadline, "no key store error logged");
            Thread.sleep(100);
        }
        assertNothingListens(5894);
    }

    @Test
    void startWithoutSettingsListensOn8888WithTheServerDefaults() throws Exception {
        NettyServer.start(new ExampleWebSocketService(new MockEnvironment().withProperty("example.users.t", "tim")), null);
        WsClient client = new WsClient("ws://127.0.0.1:8888/t");
        assertEquals(init(3000, 30000, 30, 3000), client.next(IMData.class).getInitData());
    }
}
