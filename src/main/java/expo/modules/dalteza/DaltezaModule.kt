package expo.modules.dalteza

/**
 * Event names sent to JavaScript for aborts and chunk sends.
 */
const val ABORT_TRANSFER_EVENT_NAME = "onAbortEvent"
const val SEND_CHUNK_EVENT_NAME = "onSendChunk"
