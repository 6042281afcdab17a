/*
 * Sends database commands to a LorvatraDB server over a single TCP socket, exchanging one JSON
 * line per request and one JSON line per reply. connect opens the socket and wraps its streams,
 * and it must run before any other call. Each operation builds a JSON object keyed by "op" and
 * passes it through send, which checks the reply's status and hands back its "message" element.
 * Returned documents get this client attached through their client field.
 */
package com.lorvatra.asanagidb.document

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * LorvatraDB の TCP クライアント。
 *
 * リクエストを 1 行の JSON として送信し、1 行の JSON 返信を受け取る。
 */
open class LorvatraDbClient(
    private val defaultHost: String = "127.0.0.1",
    private val defaultPort: Int = 8080,
) : AutoCloseable {

    /**
     * connect sets these three together, and send needs both writer and reader before it will send
     * anything.
     */
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var reader: BufferedReader? = null

    /** LorvatraDB サーバーへの TCP 接続を確立します。 */
    fun connect(host: String = defaultHost, port: Int = defaultPort) {
        // The new socket is opened before close runs, so if it fails to connect, the existing
        // connection stays in place.
        val s = Socket(host, port)
        // A connection already open is closed before the new one takes its place.
        close()
        socket = s
        // Autoflush is on, so each println in send is flushed at once; otherwise send would block
        // on readLine while the request sat in the buffer.
        writer = PrintWriter(s.getOutputStream(), true)
        reader = BufferedReader(InputStreamReader(s.getInputStream()))
    }

    /** [Dispatchers.IO] 上で [connect] を実行します。 */
    suspend fun connectAsync(
        host: String = defaultHost,
        port: Int = defaultPort
    ): Unit = withContext(Dispatchers.IO) {
        connect(host, port)
    }

    // ── Database command ──────────────────────────────────────────────────

    /**
     * アクティブなデータベースを切り替えます。
     */
    fun useDatabase(name: String) {
        val req = buildJsonObject { put("op", "use"); put("database", name) }
        send(req)
    }

    // ── Insert ────────────────────────────────────────────────────────────

    fun insertOne(doc: Document): InsertResult {
        val req = buildJsonObject {
            put("op", "store")
            put("label", doc.clazz)
            // The entity is the document's string form reparsed as JSON, so parseToJsonElement
            // throws if Document.toString does not produce JSON text.
            put("entity", Json.parseToJsonElement(doc.toString()))
            doc._id?.let { put("id", it) }
        }
        val msg = send(req)
        // A numeric reply such as 42 becomes the ID; any other reply keeps doc._id, which may be
        // null.
        val assignedId = (msg as? JsonPrimitive)?.longOrNull ?: doc._id
        doc.applyId(assignedId)
        doc.client = this
        return InsertResult(assignedId)
    }

    /** `Document` インスタンスを構築せずにマップを直接挿入します。 */
    fun insertOne(label: String, entity: Map<String, Any>): InsertResult =
        insertOne(Document(label).apply { putAll(entity) })

    // ── Retrieve ──────────────────────────────────────────────────────────

    /**
     * ID でドキュメントを取得します。
     * ドキュメントが見つからない場合は `null` を返します。
     */
    fun findById(id: Long): Document? {
        val req = buildJsonObject { put("op", "retrieve"); put("id", id) }
        val msg = send(req)
        return toDocumentOrNull(msg)
    }

    /** キーと値でドキュメントを検索します。一致するドキュメントが見つからない場合は `null` を返します。 */
    fun findByKey(key: String, value: Any): Document? {
        val req = buildJsonObject {
            put("op", "retrieve"); put("key", key)
            // Int is widened to Long, and any type not listed here is sent as text: a Float 1.5f,
            // for example, goes out as the string "1.5", not a number.
            when (value) {
                is Long    -> put("value", value); is Int     -> put("value", value.toLong())
                is Double  -> put("value", value); is Boolean -> put("value", value)
                else       -> put("value", value.toString())
            }
        }
        val msg = send(req)
        return toDocumentOrNull(msg)
    }

    /**
     * Returns null when the message is not an object, such as JsonNull from a reply with no
     * "message", or when it is an empty object.
     */
    private fun toDocumentOrNull(msg: JsonElement): Document? {
        val obj = msg as? JsonObject ?: return null
        if (obj.isEmpty()) return null
        return Document(obj).also { it.client = this }
    }

    // ── Replace ───────────────────────────────────────────────────────────

    /**
     * 既存ドキュメントを同じ ID の [doc] で置き換えます。
     * `op: store` + `id` を使用。
     */
    fun replaceOne(id: Long, doc: Document) {
        // ID_FIELD is written after putAll, so an ID stored inside doc is overwritten by the id
        // argument. Unlike insertOne, no "label" is sent.
        val merged = Document(doc.clazz, doc._key, id).apply { putAll(doc); put(Document.ID_FIELD, id) }
        val req = buildJsonObject {
            put("op", "store")
            put("entity", Json.parseToJsonElement(merged.toString()))
            put("id", id)
        }
        send(req)
    }

    /** マップの内容で同じ ID のドキュメントを置き換えます。 */
    fun replaceOne(id: Long, entity: Map<String, Any>) =
        replaceOne(id, Document().apply { putAll(entity); put(Document.ID_FIELD, id) })

    // ── Delete ────────────────────────────────────────────────────────────

    /** ID でドキュメントを削除します。 */
    fun deleteOne(id: Long) {
        val req = buildJsonObject { put("op", "delete"); put("id", id) }
        send(req)
    }

    // ── List ──────────────────────────────────────────────────────────────

    /** ドキュメントを一覧表示します。[label] を指定するとそのラベルで絞り込みます。 */
    fun listAll(label: String? = null): List<Document> {
        val req = buildJsonObject {
            put("op", "ls")
            label?.let { put("label", it) }
        }
        val msg = send(req)
        // A reply that is not an array gives an empty list, and array elements that are not
        // objects are skipped.
        return (msg as? JsonArray)?.mapNotNull { elem ->
            (elem as? JsonObject)?.let { obj -> Document(obj).also { it.client = this } }
        } ?: emptyList()
    }

    // ── I/O helper ────────────────────────────────────────────────────────

    /**
     * [request] JSON を送信し、JSON 返信を処理し、
     * ステータスが "ok" の場合はメッセージ `JsonElement` を返します。
     */
    protected open fun send(request: JsonObject): JsonElement {
        // Every operation passes through here and relies on a strict request-then-reply order on
        // the one stream.
        val w = writer ?: throw IllegalStateException("Not connected — call connect() first")
        val r = reader ?: throw IllegalStateException("Not connected — call connect() first")
        w.println(request.toString())
        val line = r.readLine() ?: throw LorvatraDbException("Connection closed by server")
        // jsonObject throws if the reply line is JSON but not an object.
        val parsed = Json.parseToJsonElement(line).jsonObject
        val status = parsed["status"]?.jsonPrimitive?.content
        val message = parsed["message"] ?: JsonNull
        // A missing status also counts as failure. An error message that is not a primitive is
        // reported as "Unknown server error".
        if (status != "ok") {
            throw LorvatraDbException((message as? JsonPrimitive)?.content ?: "Unknown server error")
        }
        return message
    }

    override fun close() {
        // ソケットを閉じる際の例外は無視する
        runCatching { socket?.close() }
    }
}
