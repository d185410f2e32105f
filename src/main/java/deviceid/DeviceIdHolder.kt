/*
 * Holds one process-wide device UUID and makes fresh random ones on request.
 */
package deviceid

import java.util.UUID

/** The device id, shared by the whole process once AppTestApp has set it. */
object DeviceIdHolder {
    @Volatile
    var uuid: UUID? = null

    fun generateUuid(): UUID = UUID.randomUUID()
}
