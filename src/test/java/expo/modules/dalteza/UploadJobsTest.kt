/*
 * Runs startUpload and cancelUpload through the host against a local SignerServer, made anew for
 * each test and closed after it. Each test then checks what the server stored, how many PUTs it
 * took and what reached debug-upload-error.
 */
package expo.modules.dalteza

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signer.SignerServer

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private val host = Host()
  private val server = SignerServer()

  @After fun stop() = server.close()

  /**
   * Random bytes seeded by the size, so a given size always yields the same content.
   */
  private fun file(name: String, size: Int) = folder.newFile(name).apply { writeBytes(ByteArray(size).also { Random(size.toLong()).nextBytes(it) }) }

  /**
   * The same bucket, transfer id and path serve every upload, so stored keys read
   * path/<id>/<name>.
   */
  private fun upload(files: List<FileRecord>, multiparts: Map<String, PartRecord> = emptyMap()) =
    host.start("startUpload", files, multiparts, "bucket", "transfer-1", "path", server.url)

  @Test fun cancelUploadWithNothingRunningResolvesFalse() {
    assertEquals(false, host.call("cancelUpload"))
  }

  @Test fun singleFilesAreStoredUnderPathIdAndNameWithoutAccents() {
    val a = file("a.bin", 1000)
    val b = file("b.bin", 70_000)
    // b is given by its plain path, with no scheme.
    val result = host.await(upload(listOf(fileRecord(a, "f1", "Été à.bin"), fileRecord(b, "f2").apply { uri = b.path })))
    assertEquals(true, result)
    // Accents are dropped from the stored name and spaces kept: Été à.bin is stored as Ete a.bin.
    assertArrayEquals(a.readBytes(), server.objects["path/f1/Ete a.bin"])
    assertArrayEquals(b.readBytes(), server.objects["path/f2/b.bin"])
  }

  @Test fun multipartFileIsJoinedFromItsParts() {
    val big = file("big.bin", 12 * 1024 * 1024)
    // A content stream may skip fewer bytes than asked, as InputStream allows.
    val bytes = big.readBytes().copyOf(3 * 1024 * 1024)
    val uri = Uri.parse("content://files/m2")
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) {
      object : FilterInputStream(ByteArrayInputStream(bytes)) { override fun skip(n: Long) = super.skip(minOf(n, 4096)) }
    }
    val m2 = FileRecord().apply { this.uri = uri.toString(); id = "m2"; name = "m2.bin"; size = bytes.size.toLong() }
    // m1's 12 MiB goes in three 5 MiB parts, the last of 2 MiB; m2's 3 MiB goes in three 1 MiB
    // parts, read through the short-skipping stream.
    val parts = mapOf("m1" to partRecord(big.length(), 5L * 1024 * 1024, "upload-1"), "m2" to partRecord(m2.size, 1024L * 1024, "upload-3"))
    assertEquals(true, host.await(upload(listOf(fileRecord(big, "m1"), m2), parts)))
    assertArrayEquals(big.readBytes(), server.objects["path/m1/big.bin"])
    assertArrayEquals(bytes, server.objects["path/m2/m2.bin"])
  }

  @Test fun anEngineStartedAgainCountsOnlyTheFilesOfItsNewUpload() {
    val engine = UploadEngine(host.appContext, "transfer-2")
    val files = listOf(fileRecord(file("a.bin", 1000), "f1"))
    // Both runs on the one engine must resolve true.
    repeat(2) { assertEquals(true, runBlocking { engine.startUpload(files, emptyMap(), "bucket", "path", server.url) }) }
  }

  @Test fun refusedPutsAreRetriedUntilTheUploadSucceeds() {
    val a = file("a.bin", 2000)
    server.refuseNextPuts(2)
    assertEquals(true, host.await(upload(listOf(fileRecord(a, "f1")))))
    // Two refused PUTs and the one that is stored make three in all.
    assertEquals(3, server.putCount.get())
    assertArrayEquals(a.readBytes(), server.objects["path/f1/a.bin"])
  }

  @Test fun partReportedMissingIsUploadedAgain() {
    val big = file("big.bin", 3 * 1024 * 1024 + 5)
    val parts = mapOf("m1" to partRecord(big.length(), 1024L * 1024, "upload-2"))
    server.dropPartOnce(2)
    assertEquals(true, host.await(upload(listOf(fileRecord(big, "m1")), parts)))
    // 3 MiB + 5 bytes in 1 MiB parts is 4 PUTs; part 2, dropped at completion, is sent a fifth
    // time.
    assertEquals(5, server.putCount.get())
    assertArrayEquals(big.readBytes(), server.objects["path/m1/big.bin"])
  }

  @Test fun aNewUploadCancelsTheOneBeforeAndCancelUploadStopsTheNewOne() {
    // A directory given by its plain path, for which the engine is expected to report EISDIR to
    // debug-upload-error.
    val first = upload(listOf(fileRecord(folder.newFolder("photos"), "d1")))
    host.idle(500)
    server.refuseNextPuts(1)
    val second = upload(listOf(fileRecord(file("a.bin", 1000), "f1")))
    // Starting the second upload makes the first resolve false, and both its EISDIR error and a
    // cancellation are reported.
    assertEquals(false, host.await(first))
    val events = server.debugBodies.joinToString()
    assertTrue(events, events.contains("EISDIR: illegal operation on a directory"))
    assertTrue(events, events.contains("cancelled"))
    assertEquals(true, host.call("cancelUpload"))
    assertEquals(false, host.await(second))
    // Counted after the second upload settles, so a report from its cancellation would be counted
    // too.
    assertEquals(2, server.debugBodies.size)
  }
}
