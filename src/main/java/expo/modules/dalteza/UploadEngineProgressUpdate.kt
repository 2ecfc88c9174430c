package expo.modules.dalteza

/** Updates the overall chunk sending progress. */
internal fun updateChunkProgress(engine: UploadEngine, globalProgress: Float, totalUploaded: Long) {
    // The engine's total size is sent alongside the uploaded byte count.
    ProgressLiveData.updateProgress(engine.transferId, globalProgress, totalUploaded, engine.totalSize)
}
