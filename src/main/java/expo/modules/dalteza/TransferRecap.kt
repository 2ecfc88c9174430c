/*
 * Custom Expo view that draws one centered line showing how much of a transfer has been uploaded
 * out of its total size. It listens to the shared ProgressLiveData.progress stream and keeps only
 * states whose transferId matches the one given to bindToTransfer. Both byte counts are formatted
 * with the unit templates passed in through the setters, then placed into the translationKey
 * template before a redraw is requested.
 */
package expo.modules.dalteza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.lifecycle.Observer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class TransferRecap(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private var translationKey = ""
    private var currentText = ""
    private var gigabyteString = ""
    private var megabyteString = ""
    private var kilobyteString = ""
    /**
     * Stays empty until bindToTransfer is called; incoming states are compared to it by string
     * equality.
     */
    private var transferId : String = ""

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#A4A8B1")
        // Multiplying by display density makes the text 16 dp on any screen.
        textSize = 16f * resources.displayMetrics.density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.createFromAsset(context.assets, "fonts/ProximaNova-Semibold.ttf")
    }

    /**
     * LiveData calls this on the main thread for every progress update of any transfer.
     */
    private val progressObserver = Observer<ProgressLiveData.ProgressState> { state ->
        println("CURRENT_TOTAL EVENT")

        // Vérifiez que c'est le bon transfert
        if (state.transferId == transferId) {
            updateText(state.uploadedBytes, state.totalSize)
        }
    }

    fun bindToTransfer(transferId: String) {
        this.transferId = transferId
    }

    /**
     * The template is only read on the next progress update; setting it does not redraw the text
     * already shown.
     */
    fun setTranslationKey(key: String) {
        translationKey = key
    }

    fun setGigabyteString(string: String) {
        gigabyteString = string
    }

    fun setMegabyteString(string: String) {
        megabyteString = string
    }

    fun setKilobyteString(string: String) {
        kilobyteString = string
    }

    init {
        ProgressLiveData.progress.observeForever(progressObserver)
        setBackgroundColor(Color.WHITE)
    }

    private fun updateText(uploadedBytes: Long, totalSize: Long) {
        println("🔄 updateText called: uploaded=$uploadedBytes, total=$totalSize, translationKey=$translationKey, gigabyteString=$gigabyteString, megabyteString=$megabyteString, kilobyteString=$kilobyteString")

        // A non-positive total leaves the previous text on screen.
        if (totalSize <= 0) {
            println("❌ totalSize <= 0")
            return
        }

        val currentFormatted = formatFileSize(uploadedBytes)
        val totalFormatted = formatFileSize(totalSize)

        println("📊 Formatted: current=$currentFormatted, total=$totalFormatted")

        // Only the exact spellings "{{ current }}" and "{{ total }}", spaces included, are
        // replaced.
        currentText = translationKey
            .replace("{{ current }}", currentFormatted)
            .replace("{{ total }}", totalFormatted)

        println("📝 Final text: $currentText")

        postInvalidate()
    }

    /**
     * Thresholds are strict, so exactly 1,048,576 bytes falls to the kilobyte branch as 1024.00.
     * Example: 1,572,864 bytes gives 1.50 in the megabyte template. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes > 1024 * 1024 * 1024 -> "%.2f".format(bytes.toDouble() / (1024 * 1024 * 1024))
                .let { gigabyteString.replace("{{ size }}", it) }

            bytes > 1024 * 1024 -> "%.2f".format(bytes.toDouble() / (1024 * 1024))
                .let { megabyteString.replace("{{ size }}", it) }

            else -> "%.2f".format(bytes.toDouble() / 1024)
                .let { kilobyteString.replace("{{ size }}", it) }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Définir la taille de la vue ici
        val desiredWidth = 300
        val desiredHeight = 100
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The y argument is the text baseline, so the text sits just above the vertical midpoint.
        canvas.drawText(currentText, width / 2f, height / 2f, textPaint)
    }

    // The forever observer has no lifecycle owner: it is removed when the view leaves the
    // window and added again when it comes back (adding it twice is ignored).
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ProgressLiveData.progress.observeForever(progressObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ProgressLiveData.progress.removeObserver(progressObserver)
    }
}
