package expo.modules.dalteza

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the others: Android's classes are on the class path for the sandbox only.
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
  @Test fun aStreamThatEndsBeforeThePartSizeFails() {
    val error = assertThrows(IOException::class.java) {
      runBlocking { ApiClient().uploadToS3(ByteArray(10).inputStream(), 20, "http://localhost/unused") {} }
    }
    assert(error.message!!.contains("Expected: 20, Read: 10")) { error.message!! }
  }
}
