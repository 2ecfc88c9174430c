/*
 * One upload unit: a whole file, or one multipart part with its offset.
 */
package expo.modules.dalteza

data class Task(
  val file: FileRecord,
  val isMultipart: Boolean,
  val partNumber: Int,
  val uploadId: String,
  val size: Long,
  val partStart: Long
)
