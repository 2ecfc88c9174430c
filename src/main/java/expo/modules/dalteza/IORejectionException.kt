package expo.modules.dalteza

/**
 * A file that can't be read, with its errno-style code (ENOENT, EISDIR).
 */
class IORejectionException(val code: String, message: String) : Exception(message)
