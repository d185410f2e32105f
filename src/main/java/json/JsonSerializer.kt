/*
 * Writes values as JSON through one Gson instance into a JsonWriter made by newWriter. Each write
 * is flushed at once so the text reaches the underlying Writer.
 */
package json

import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.Writer
import java.lang.reflect.Type

class JsonSerializer {
    private val gson = Gson()

    fun newWriter(writer: Writer): JsonWriter = gson.newJsonWriter(writer)

    fun write(value: Any, type: Type, writer: JsonWriter) {
        gson.toJson(value, type, writer)
        writer.flush()
    }

    fun writeNull(writer: JsonWriter) {
        writer.nullValue()
        writer.flush()
    }
}
