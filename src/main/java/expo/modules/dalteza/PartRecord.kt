/*
 * Expo record whose @Field properties carry a file's multipart upload sizes, part count and ids.
 */
package expo.modules.dalteza

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PartRecord : Record {
  @Field
  var fileSize: Long = 0

  @Field
  var partCount: Int = 0

  @Field
  var partSize: Long = 0

  @Field
  var uploadId: String = ""

  @Field
  var fileId: String = ""
}
