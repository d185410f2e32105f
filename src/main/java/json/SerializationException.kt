/*
 * Wraps a failure during serialization as an unchecked exception that carries the cause.
 */
package json

class SerializationException(cause: Throwable) : RuntimeException(cause)
