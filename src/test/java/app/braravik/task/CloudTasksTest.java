package app.braravik.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.braravik.core.task.api.BraravikHeartbeatTask;
import app.braravik.task2.DeployTeamTask;
import app.braravik.task2.NotifyTask;
import app.braravik.task2.RelayInfoTask;
import app.braravik.task2.SessionReportTask;
import backend.Backend;
import braravik.core.Account2;
import braravik.core.DeviceType;
import com.galsario.braravik.json.BraravikPolicysJson;
import com.galsario.braravik.json.BraravikServerJson;
import com.galsario.braravik.json.BraravikServiceTokenJson;
import com.galsario.streamer.BraravikContextWrapper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The v3 JSON tasks the app runs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTasksTest {
    static final String DEVICE = "dev-0001";

    Backend backend;
    Account2 account;

    @Before
    public void setUp() throws Exception {
        backend = startBackend("{}");
        account = account(backend.getUrl(), "demo@example.com", "demo-pass");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The backend on a free port, with a copy of its data file and the given managed policy. */
    public static Backend startBackend(String managedPolicy) throws Exception {
        Path data = Files.createTempFile("backend", ".json");
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/backend.json")), "UTF-8");
        Files.write(data, json.replace("\"policy\": {}", "\"policy\": " + managedPolicy).getBytes("UTF-8"));
        System.setProperty("backend.port", "0");
        return Backend.start(data);
    }

    /** The same, behind HTTPS with a self-signed certificate for 127.0.0.1 made now. */
    public static Backend startBackendBehindHttps() throws Exception {
        Path keystore = Files.createTempFile("backend", ".p12");
        Files.delete(keystore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("backend.keystore", keystore.toString());
        try {
            return startBackend("{}");
        } finally {
            System.clearProperty("backend.keystore");
        }
    }

    /** The v3 context as BraravikContextWrapper sets it for a hosted sign-in. */
    static Account2 account(String server, String email, String password) {
        BraravikContextWrapper wrapper = new BraravikContextWrapper.BraravikContextWrapperBuilder(RuntimeEnvironment.getApplication())
                .setDeviceUuid(DEVICE)
                .setDeviceName("Lobby tablet")
                .setUserAgent("1.5.93")
                .setRemoteEnabled(true)
                .build();
        wrapper.setServerUrl(server);
        wrapper.setUsername(email);
        wrapper.setPassword(password);
        return wrapper.getRemoteConfig();
    }

    static int run(BraravikTask task) throws InterruptedException {
        return new TaskWaiter(task).await();
    }

    BraravikServerJson serverJson() {
        BraravikServerJson server = new BraravikServerJson();
        server.setDevUuid(DEVICE);
        server.setName(account.getDeviceName());
        server.setOs(DeviceType.ANDROID);
        return server;
    }

    static BraravikPolicysJson policy(String sharing) {
        BraravikPolicysJson.BraravikPolicyItemJson devName = new BraravikPolicysJson.BraravikPolicyItemJson();
        devName.setSetting("Lobby tablet");
        devName.setMode("RW");
        BraravikPolicysJson.BraravikPolicyItemJson share = new BraravikPolicysJson.BraravikPolicyItemJson();
        share.setSetting(sharing);
        share.setMode("RW");
        BraravikPolicysJson.BraravikPolicy items = new BraravikPolicysJson.BraravikPolicy();
        items.setDevName(devName);
        items.setSharing(share);
        BraravikPolicysJson policies = new BraravikPolicysJson();
        policies.setDevUuid(DEVICE);
        policies.setPolicy(items);
        return policies;
    }

    void register() throws Exception {
        assertEquals(BraravikTask.RESULT_FINISH, run(new ServerSessionTask(account, false, serverJson())));
    }

    @Test
    public void loginChainRegistersTakesThePolicyAndGetsAServiceToken() throws Exception {
        backend.stop();
        backend = startBackend("{\"sharing\": {\"setting\": \"1\"}}");
        account = account(backend.getUrl(), "demo@example.com", "demo-pass");
        ServerSessionTask task = new ServerSessionTask(account, false, serverJson());
        task.setPolicies(policy("0"));
        BraravikServiceTokenJson token = new BraravikServiceTokenJson();
        token.setCategory(8);
        token.setMode(1);
        token.setKind(1);
        token.setStatus(true);
        task.setServiceToken(token);

        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertNotNull(account.getAccept());
        assertTrue(backend.server(DEVICE).get("online").getAsBoolean());
        assertEquals(60, task.getHeartbeat().getIntervals().getDefaultInterval());
        assertEquals("1", task.getPolicies().getPolicy().getSharing().getSetting());
        assertTrue(backend.hasServiceToken(task.getServiceTokens().getToken().getToken()));
    }

    @Test
    public void wrongPasswordEndsInAuthFailure() throws Exception {
        account = account(backend.getUrl(), "demo@example.com", "not-it");
        ServerSessionTask task = new ServerSessionTask(account, false, serverJson());
        assertEquals(BraravikTask.RESULT_AUTHFAIL, run(task));
        assertNull(account.getAccept());
        assertNull(backend.server(DEVICE));
    }

    @Test
    public void sosConnectSignsInAndRegisters() throws Exception {
        ConnectStateHandler task = new ConnectStateHandler(account, serverJson());
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertNotNull(task.getUser().getAuthToken());
        assertEquals(30, task.getHeartbeat().getIntervals().getSessionInterval());
        assertNotNull(backend.server(DEVICE));
    }

    @Test
    public void teamLookupNamesTheTeam() throws Exception {
        register();
        TeamsTask task = new TeamsTask(account, "TEAM-1");
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertEquals("Front Desk", task.getTeams().getBusinessTeam().getName());
    }

    @Test
    public void deployCodeLeadsToItsTeamAndAnUnknownCodeIsAnError() throws Exception {
        register();
        DeployTeamTask task = new DeployTeamTask(account, "DEPLOY-1");
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertEquals("owner@example.com", task.getTeamsJson().getBusinessTeam().getOwner());

        DeployTeamTask unknown = new DeployTeamTask(account, "no such code");
        assertEquals(BraravikTask.RESULT_ERROR, run(unknown));
        assertNull(unknown.getTeamsJson());
    }

    @Test
    public void heartbeatGivesIntervalsAndThePendingCommandOnce() throws Exception {
        register();
        backend.command(DEVICE, "force_logoff");
        BraravikHeartbeatTask first = new BraravikHeartbeatTask(account);
        assertEquals(BraravikTask.RESULT_FINISH, run(first));
        assertEquals(300, first.getHeartbeatJson().getIntervals().getRelayInterval());
        assertTrue(first.getLastCommand().isForceLogOff());

        BraravikHeartbeatTask second = new BraravikHeartbeatTask(account);
        run(second);
        assertNull(second.getLastCommand());
    }

    @Test
    public void policyUpdateEndsOnceTheServerHasNothingToChange() throws Exception {
        register();
        PolicyUpdateRequest task = new PolicyUpdateRequest(account, policy("0"));
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertNotNull(task.getPolicy());
    }

    @Test
    public void streamOffAndUnlinkReachTheServer() throws Exception {
        register();
        assertEquals(BraravikTask.RESULT_FINISH, run(new NotifyTask(account)));
        assertFalse(backend.server(DEVICE).get("online").getAsBoolean());
        assertEquals(BraravikTask.RESULT_FINISH, run(new LogoutTask(account, DEVICE)));
    }

    @Test
    public void relayInfoGivesTheRelayAndAFreshKey() throws Exception {
        register();
        RelayInfoTask task = new RelayInfoTask(account, null, null);
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertEquals(18443, task.getRelayJson().getPort());
        assertNotNull(task.getRelayJson().getRelayKeySrs());
    }

    @Test
    public void sessionReportIsKept() throws Exception {
        register();
        SessionReportTask task = new SessionReportTask(account, 1, 0, 2, true, "peer-udid", null);
        assertEquals(BraravikTask.RESULT_FINISH, run(task));
        assertEquals(DEVICE, backend.sessionReports().get(0).get("srs_dev_uuid"));
    }

    @Test
    public void serviceTokenIsCreatedAndRemoved() throws Exception {
        register();
        ServiceTokenTask create = new ServiceTokenTask(account, 8, 1, 1, 1, null);
        assertEquals(BraravikTask.RESULT_FINISH, run(create));
        String token = create.getToken().getToken();
        assertTrue(backend.hasServiceToken(token));

        assertEquals(BraravikTask.RESULT_FINISH, run(new SessionTask(account, token)));
        assertFalse(backend.hasServiceToken(token));
    }

    @Test
    public void redirectMovesLaterRequestsToTheNewServer() throws Exception {
        register();
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", backend.getUrl() + exchange.getRequestURI());
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        old.start();
        try {
            account.setServerUrl("http://127.0.0.1:" + old.getAddress().getPort());
            assertEquals(BraravikTask.RESULT_FINISH, run(new TeamsTask(account, "TEAM-1")));
            assertEquals(backend.getPort(), account.getPort());
        } finally {
            old.stop(0);
        }
    }
}
