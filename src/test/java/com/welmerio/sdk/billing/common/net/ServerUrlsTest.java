/*
 * Checks that ServerUrls reads HTTPS answers whole, whether they are long, empty or sent chunked.
 * Before each test the JDK's keytool makes a fresh RSA key pair for 127.0.0.1. One KeyStore
 * holding it serves as both the server's key and the trust store of the default HttpsURLConnection
 * socket factory. An HttpsServer on a free loopback port answers each path with the body put in
 * bodies, which the test may change between calls.
 */
package com.welmerio.sdk.billing.common.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welmerio.sdk.billing.common.SdkConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTPS answers of the config service and the order query, from a server on loopback that the test trusts. */
@RunWith(RobolectricTestRunner.class)
public class ServerUrlsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpsServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        File store = new File(folder.getRoot(), "server.p12");
        char[] password = "test-only".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
        // Exit code 0 means the keystore file was written; loading it would fail otherwise.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // A process-wide default: every HttpsURLConnection opened later in this JVM uses it unless
        // it is given its own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system pick a free port, read back below to build base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ex -> {
            byte[] body = bodies.get(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // chunked, in two pieces; none at all for an empty body
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : 0);
            try (OutputStream out = ex.getResponseBody()) {
                // For a 5-byte body the pieces are 2 and then 3 bytes, the flush sending the first
                // piece on its own.
                out.write(body, 0, body.length / 2);
                out.flush();
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        SdkConfig.context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void longAndEmptyAnswersAreReadWhole() {
        StringBuilder list = new StringBuilder("{\"sysConfig\":[");
        // 400 entries of about 50 characters each make a body of roughly 20 KB, far longer than
        // one read.
        for (int i = 0; i < 400; i++) {
            list.append("{\"key\":\"KEY_").append(i).append("\",\"value\":\"https://example.test/").append(i).append("\"},");
        }
        String addresses = list.append("{}]}").toString();
        bodies.put("/all", addresses);
        bodies.put("/query", "");
        ServerUrls.allUrl = base + "/all";
        ServerUrls.queryUrl = base + "/query";

        assertEquals(addresses, ServerUrls.getInstance().requestHttps("DSDK"));
        // An empty answer must come back as the empty string.
        assertEquals("", ServerUrls.getInstance().post("S-1"));
        // Changing the body between calls shows that each post fetches its answer anew.
        bodies.put("/query", addresses);
        assertEquals(addresses, ServerUrls.getInstance().post("S-1"));
    }
}
