package app.braravik.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {

  private ApiConfig.Builder builder() throws Exception {
    return new ApiConfig.Builder(RuntimeEnvironment.getApplication())
        .setDeviceName("Tablet")
        .setClientVersion("5.4b2")
        .setUuid("dev-1")
        .setSystemVersion("15")
        .setPlatform("android")
        .setServiceType(ApiConfig.ServerType.SRS)
        .setRegion(ApiConfig.Region.galsario2)
        .setProductCode(ApiConfig.Product.STP)
        .setServerUrl("http://127.0.0.1:8080");
  }

  @Test
  public void legacyConfigPointsAtV2ApiAndTagsRequests() throws Exception {
    ApiConfig config = builder().build();
    assertEquals("http://127.0.0.1:8080/api/braravik/v2/", config.serverUri.toString());
    assertEquals("SRS/5.402 galsario2 android STP", config.userAgent);
    assertEquals(config.serverUri, config.toBuilder().build().serverUri);
  }

  @Test
  public void legacyConfigRefusesMissingDeviceName() throws Exception {
    assertThrows(IllegalArgumentException.class, () -> builder().setDeviceName(null).build());
  }

  @Test
  public void trackingSendsEachCallAsAnAndroidDevice() throws Exception {
    BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      queries.add(exchange.getRequestURI().getQuery());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      ApiTracker tracker = ApiTracker.getInstance(builder().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort()).build());
      tracker.setEnabled(true);
      tracker.recordCall(tracker.now(), 200, 7);
      String query = queries.poll(10, TimeUnit.SECONDS);
      assertTrue(query, query.contains(",d=2,api=7,r=1,"));
    } finally {
      server.stop(0);
    }
  }
}
