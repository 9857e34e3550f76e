package app.braravik.request2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.braravik.config.ApiConfig;
import app.braravik.legacy.api.request.HeartbeatTask;
import app.braravik.task.CloudTasksTest;
import app.braravik.v2.api.request.SyncLoginTask;
import backend.Backend;
import com.galsario.remote.braravik2.xml.BraravikHeartbeatXML;
import com.galsario.streamer.BraravikContextWrapper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The v2 XML tasks the on-premises jobs run, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTasksTest {
    static final String DEVICE = "dev-0002";

    Backend backend;
    BraravikContextWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        backend = CloudTasksTest.startBackend("{}");
        wrapper = wrapper(backend.getUrl(), "demo@example.com", "demo-pass");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The v2 config as BraravikContextWrapper sets it for an on-premises sign-in. */
    static BraravikContextWrapper wrapper(String server, String email, String password) {
        BraravikContextWrapper wrapper = new BraravikContextWrapper.BraravikContextWrapperBuilder(RuntimeEnvironment.getApplication())
                .setDeviceUuid(DEVICE)
                .setDeviceName("Lobby tablet")
                .setUserAgent("1.5.93")
                .setApiKey("15")
                .build();
        wrapper.setAuthMode2(braravik.core.Account2.ServerKind.SRS);
        wrapper.setConnectionMode2(braravik.core.Account2.ConnectionMode.galsario2);
        wrapper.setPlatform2(braravik.core.Account2.SessionMode.STP);
        wrapper.setServerUrl(server);
        wrapper.setUsername(email);
        wrapper.setPassword(password);
        return wrapper;
    }

    static int run(ApiTask task) {
        return new SyncLoginTask(task).await();
    }

    HeartbeatTask2 streamLogin(ApiConfig config) {
        return new HeartbeatTask2(config, "Lobby tablet", 6783, "a1b2c3", "SERIAL-1", 0);
    }

    @Test
    public void streamLoginSignsInAndRegistersWithTheServersIntervals() {
        HeartbeatTask2 task = streamLogin(wrapper.getConfig());
        assertEquals(ApiTask.CODE_OK, run(task));
        assertEquals(60, task.getOptions().getHb_period());
        assertTrue(backend.server(DEVICE).get("online").getAsBoolean());
    }

    @Test
    public void streamLoginWithAWrongPasswordFailsAuthentication() {
        wrapper.setPassword("not-it");
        assertEquals(ApiTask.CODE_AUTH_FAILED, run(streamLogin(wrapper.getConfig())));
    }

    @Test
    public void legacyHeartbeatRegistersThenShutdownTakesTheDeviceOffline() {
        HeartbeatTask init = new HeartbeatTask(wrapper.getConfig(), BraravikHeartbeatXML.Code.init, "127.0.0.1", 6783, 0);
        init.setSessionId("SERIAL-1");
        assertEquals(ApiTask.CODE_OK, run(init));
        assertEquals(300, init.getOptions().getHb_relay_period());

        assertEquals(ApiTask.CODE_OK, run(new HeartbeatTask(wrapper.getConfig(), BraravikHeartbeatXML.Code.shutdown, 0)));
        assertFalse(backend.server(DEVICE).get("online").getAsBoolean());
    }

    @Test
    public void relayLookupGivesTheRelay() {
        RelayTask task = new RelayTask(wrapper.getConfig());
        assertEquals(ApiTask.CODE_OK, run(task));
        assertEquals(18443, task.getRelay().getPort());
    }

    @Test
    public void signUpAddsAnAccountThatCanSignInAndRefusesItTwice() {
        assertEquals(ApiTask.CODE_OK, run(new SystemCrisisTask(wrapper.getConfig(), "new@example.com", "secret", "secret")));
        BraravikContextWrapper newcomer = wrapper(backend.getUrl(), "new@example.com", "secret");
        assertEquals(ApiTask.CODE_OK, run(streamLogin(newcomer.getConfig())));

        SystemCrisisTask again = new SystemCrisisTask(wrapper.getConfig(), "new@example.com", "secret", "secret");
        assertEquals(ApiTask.CODE_FAILED, run(again));
        assertEquals("Email has already been taken", again.getFirstError());
    }

    @Test
    public void passwordResetAnswersForAKnownAddressOnly() {
        assertEquals(ApiTask.CODE_OK, run(new DelayedTask(wrapper.getConfig(), "demo@example.com")));
        assertEquals(ApiTask.CODE_AUTH_FAILED, run(new DelayedTask(wrapper.getConfig(), "nobody@example.com")));
    }

    @Test
    public void signedRequestsNeedAServerOfTheSameProduct() throws Exception {
        wrapper.setCertificate(true, "device-key".getBytes("UTF-8"));
        assertEquals(ApiTask.CODE_OK, run(new RelayTask(wrapper.getConfig())));

        HttpServer stranger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stranger.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        stranger.start();
        try {
            wrapper.setServerUrl("http://127.0.0.1:" + stranger.getAddress().getPort());
            assertEquals(ApiTask.CODE_AGENT_INVALID, run(new RelayTask(wrapper.getConfig())));
        } finally {
            stranger.stop(0);
        }
    }

    @Test
    public void aRetryTaskSendsARefusedRequestAgain() throws Exception {
        InetSocketAddress address;
        try (ServerSocket free = new ServerSocket(0)) {
            address = new InetSocketAddress("127.0.0.1", free.getLocalPort());
        }
        HttpServer late = HttpServer.create();
        late.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        wrapper.setServerUrl("http://127.0.0.1:" + address.getPort());
        SyncLoginTask waiter = new SyncLoginTask(new RetryTask(wrapper.getConfig(), new RelayTask(wrapper.getConfig())));
        waiter.setListener((task, code, finished) -> {
            if (code == ApiTask.CODE_TIMEOUT) {
                try {
                    late.bind(address, 0);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                late.start();
            }
        });
        try {
            assertEquals(ApiTask.CODE_OK, waiter.await());
        } finally {
            late.stop(0);
        }
    }
}
