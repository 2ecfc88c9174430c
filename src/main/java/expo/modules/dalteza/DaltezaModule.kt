/*
 * Exposes a native module named Dalteza to JavaScript. It registers two views whose props are
 * forwarded to setters, declares two event names and defines three async functions. startUpload
 * runs an UploadEngine on an IO coroutine and settles the JS promise with the engine's result or
 * error. cancelUpload stops the engine that currentUploadEngine tracks, which is state shared with
 * startUpload. setProgress pushes a transfer's progress into ProgressLiveData, which TransferView
 * instances observe.
 */
package expo.modules.dalteza

import android.graphics.Color
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These are the exact strings that JS listeners subscribe to, so renaming one breaks the JS side.
 */
const val ABORT_TRANSFER_EVENT_NAME = "onAbortEvent"
const val SEND_CHUNK_EVENT_NAME = "onSendChunk"

class DaltezaModule : Module() {
    /**
     * Holds the engine of the latest startUpload. It goes back to null when that run ends or when
     * cancelUpload stops it.
     */
    private var currentUploadEngine: UploadEngine? = null

    override fun definition() = ModuleDefinition {
        Name("Dalteza")

        View(TransferView::class) {
            // Defines a setter for the `transferId` prop.
            Prop("transferId") { view: TransferView, transferId: String ->
                view.bindToTransfer(transferId)
            }

            Prop("progress") { view: TransferView, progress: Float ->
                view.setProgress(progress)
            }

              // Color strings go through Color.parseColor, which accepts forms such as #RRGGBB or
              // #AARRGGBB and throws IllegalArgumentException for anything else.
              Prop("progressColor") { view: TransferView, color: String ->
          view.setProgressColor(Color.parseColor(color))
        }

        Prop("circleBackgroundColor") { view: TransferView, color: String ->
          view.setCircleBackgroundColor(Color.parseColor(color))
        }

        Prop("strokeWidth") { view: TransferView, width: Float ->
          view.setStrokeWidth(width)
        }

        Prop("radius") { view: TransferView, radius: Float ->
          view.setRadius(radius)
        }

        Prop("textColor") { view: TransferView, color: String ->
          view.setTextColor(Color.parseColor(color))
        }

        Prop("textSize") { view: TransferView, size: Float ->
          view.setTextSize(size)
        }

        }


        View(TransferRecap::class) {
            
            Prop("transferId") { view: TransferRecap, transferId: String ->
                view.bindToTransfer(transferId)
            }


            Prop("gigabyteString") { view: TransferRecap, gigabyteString: String ->
                view.setGigabyteString(gigabyteString)
            }

            Prop("megabyteString") { view: TransferRecap, megabyteString: String ->
                view.setMegabyteString(megabyteString)
            }

            Prop("kilobyteString") { view: TransferRecap, kilobyteString: String ->
                view.setKilobyteString(kilobyteString)
            }

            Prop("translationKey") { view: TransferRecap, translationKey: String ->
                view.setTranslationKey(translationKey)
            }
        }



        Events(SEND_CHUNK_EVENT_NAME, ABORT_TRANSFER_EVENT_NAME)

        // JS must pass the arguments in this order. endpoint goes to the engine's constructor and
        // the rest go to startUpload. Any engine still tracked is cancelled first, so only one
        // upload is tracked at a time.
        AsyncFunction("startUpload") { files: List<FileRecord>, multiparts: Map<String, PartRecord>,bucketId: String,endpoint: String,bucketPath: String, publicSignerUrl:String, promise: Promise ->
            currentUploadEngine?.cancel()
            val uploadEngine = UploadEngine(appContext, endpoint)
            currentUploadEngine = uploadEngine

            // The function returns once the coroutine is launched, and the promise is settled
            // later from an IO thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = uploadEngine.startUpload(files, multiparts, bucketId, bucketPath, publicSignerUrl)
                    promise.resolve(result)
                } catch (e: Exception) {
                    promise.reject("UPLOAD_ERROR", e.message, e)
                } finally {
                    // A later startUpload may have replaced this engine: keep that one cancellable.
                    if (currentUploadEngine === uploadEngine) currentUploadEngine = null
                }
            }
        }

        // Resolves true only if an engine was tracked. After an upload has finished, its finally
        // block has already cleared the field, so this resolves false.
        AsyncFunction("cancelUpload") { promise: Promise ->
            val wasCancelled = currentUploadEngine?.let {
                it.cancel()
                currentUploadEngine = null
                true
            } ?: false

            promise.resolve(wasCancelled)
        }



        // Lets JS report progress directly, and every TransferView bound to transferId redraws
        // through its observer. It always resolves true.
        AsyncFunction("setProgress") { transferId: String, progress: Float, uploadedBytes: Long, totalSize: Long, promise: Promise ->
            ProgressLiveData.updateProgress(transferId, progress, uploadedBytes, totalSize)
            promise.resolve(true)
        }

     
    }
}
