// Stand-in for the LorvatraDB server, which can't be had here. It keeps its databases in memory
// and answers the client's line protocol: one JSON request per line, one JSON reply per line.
package stubs

import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.TreeMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** Listens on 127.0.0.1 at [port] (0 picks a free one) and serves each connection on its own thread. */
class LorvatraDbServer(port: Int = 8080) : AutoCloseable {

    private class Entry(val entity: JsonObject, val label: String?)

    private val serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    /** Databases by name, shared by all connections; each holds its entities in id order. */
    private val databases = mutableMapOf<String, TreeMap<Long, Entry>>()

    val port: Int get() = serverSocket.localPort

    fun start(): LorvatraDbServer {
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { serverSocket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    private fun serve(socket: Socket) = socket.use {
        val writer = PrintWriter(it.getOutputStream(), true)
        var database = "default"
        it.getInputStream().bufferedReader().lineSequence().forEach { line ->
            val reply = try {
                val request = Json.parseToJsonElement(line) as? JsonObject
                    ?: throw IllegalArgumentException("request is not a JSON object")
                val message = if (request.field("op").jsonPrimitive.content == "use") {
                    database = request.field("database").jsonPrimitive.content
                    JsonPrimitive(database)
                } else {
                    synchronized(databases) { handle(databases.getOrPut(database) { TreeMap() }, request) }
                }
                buildJsonObject { put("status", "ok"); put("message", message) }
            } catch (e: Exception) {
                buildJsonObject { put("status", "error"); put("message", e.message ?: e.toString()) }
            }
            writer.println(reply)
        }
    }

    private fun handle(db: TreeMap<Long, Entry>, request: JsonObject): JsonElement =
        when (val op = request.field("op").jsonPrimitive.content) {
            "store" -> {
                val id = request["id"]?.jsonPrimitive?.long ?: ((db.lastEntry()?.key ?: 0L) + 1)
                val entity = JsonObject(request.field("entity").jsonObject + ("_id" to JsonPrimitive(id)))
                db[id] = Entry(entity, request["label"]?.jsonPrimitive?.content ?: db[id]?.label)
                JsonPrimitive(id)
            }
            "retrieve" -> {
                val id = request["id"]
                val found = if (id != null) db[id.jsonPrimitive.long] else {
                    val key = request.field("key").jsonPrimitive.content
                    val value = request.field("value")
                    db.values.firstOrNull { it.entity[key] == value }
                }
                found?.entity ?: JsonObject(emptyMap())
            }
            "delete" -> {
                val id = request.field("id").jsonPrimitive.long
                db.remove(id) ?: throw IllegalArgumentException("no entity with id $id")
                JsonPrimitive(id)
            }
            "ls" -> {
                val label = request["label"]?.jsonPrimitive?.content
                JsonArray(db.values.filter { label == null || it.label == label }.map { it.entity })
            }
            else -> throw IllegalArgumentException("unknown op: $op")
        }

    private fun JsonObject.field(name: String): JsonElement =
        this[name] ?: throw IllegalArgumentException("missing field: $name")

    override fun close() = serverSocket.close()
}

/** Starts the stand-in on the port given as the first argument (default 8080) and serves until stopped. */
fun main(args: Array<String>) {
    val server = LorvatraDbServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("LorvatraDB stand-in listening on 127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
