/*
 * Beyond the upload itself, it prints what the store holds: each key with its size and hex MD5,
 * for comparison with the source files. Only then does it lay out the views at their own measured
 * size and write the PNGs. The property defaults are 5 MiB parts and the folder target/example.
 */
package expo.modules.dalteza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import signer.SignerServer

/**
 * The start: plays the Expo app. Uploads the files named by -Dfiles (comma-separated) through the
 * module, in parts of -DpartSize bytes when larger, to the signer stand-in, shows the two progress
 * views and draws them into PNG files. Run it with the command that the README gives.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadExample {
  @Test fun upload() {
    // Blank entries are dropped, so an unset property or a trailing comma adds no file.
    val files = System.getProperty("files").orEmpty().split(",").filter { it.isNotBlank() }.map { File(it).absoluteFile }
    val partSize = System.getProperty("partSize", "5242880").toLong()
    val out = File(System.getProperty("out", "target/example")).absoluteFile.apply { mkdirs() }
    val transferId = "example-transfer"
    val host = Host()
    val ring = host.definition.createView(TransferView::class, host.appContext)
    val recap = host.definition.createView(TransferRecap::class, host.appContext)
    host.setProps(ring, "transferId" to transferId, "progressColor" to "#1E88E5", "circleBackgroundColor" to "#E0E0E0", "textColor" to "#212121")
    host.setProps(recap, "transferId" to transferId, *recapTemplates)

    SignerServer().use { server ->
      val records = files.mapIndexed { i, file -> fileRecord(file, "file$i") }
      // Only files strictly larger than the part size go multipart, each with a fresh random
      // uploadId; a file of exactly 5 MiB at the default is sent whole.
      val multiparts = records.filter { it.size > partSize }
        .associate { it.id to partRecord(it.size, partSize, UUID.randomUUID().toString()) }
      // host.call awaits the promise, so the upload has settled before the server is closed.
      val result = host.call("startUpload", records, multiparts, "example-bucket", transferId, "uploads", server.url)
      println("startUpload: $result")
      // Sorted by key, so the printout keeps the same order from run to run.
      server.objects.toSortedMap().forEach { (key, bytes) ->
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        println("stored $key: ${bytes.size} bytes, md5 $md5")
      }
    }
    // Lets the looper deliver the last progress updates before the views are drawn.
    host.idle(300)
    for ((name, view) in listOf("transfer-view" to ring, "transfer-recap" to recap)) {
      view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
      view.layout(0, 0, view.measuredWidth, view.measuredHeight)
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      val png = File(out, "$name.png")
      png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("drawn: ${png.path}")
    }
  }
}
