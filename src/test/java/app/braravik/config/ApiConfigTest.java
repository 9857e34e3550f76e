package app.braravik.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
}
