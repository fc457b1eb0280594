package sanity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.assertEquals;
@RunWith(RobolectricTestRunner.class)
public class SanityTest {
  @Test public void res() {
    assertEquals("Orbit Saga", RuntimeEnvironment.getApplication().getString(jp.co.braralio.orbitsaga.R.string.app_name));
  }
}
