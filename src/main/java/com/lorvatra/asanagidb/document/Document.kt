package com.lorvatra.asanagidb.document

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Flexible JSON document backed by a mutable map.
 *
 * A Document carries metadata fields that influence how the
 * [LorvatraDbClient] routes read and write operations:
 *
 * - [clazz] – the table name.  Defaults to `"Document"`.
 * - [_key]  – the field used as the natural key for lookup.
 * - [_id]   – the row id, if known.
 *
 * A Document may be bound to a client, allowing standalone
 * operations from the object ([save], [fetch], [update], [delete]).
 */
open class Document : MutableMap<String, Any?> {

    /** Table name. */
    var clazz: String = DEFAULT_CLASS
        /**
         * Changes go through applyType so the property and its mirrored map field stay in step.
         */
        private set

    /** Field name used as the natural key for matching. */
    var _key: String = DEFAULT_KEY
        private set

    /** Row id, mirrored in the `_id` field. */
    var _id: Long? = null
        private set

    /** Internal reference to the bound client. */
    internal var client: LorvatraDbClient? = null

    private val delegate: MutableMap<String, Any?> = mutableMapOf()

    constructor() {
        applyType(DEFAULT_CLASS, DEFAULT_KEY, null)
    }

    constructor(
        className: String,
        keyField: String = DEFAULT_KEY,
        id: Long? = null,
    ) {
        applyType(className, keyField, id)
    }

    constructor(jsonObject: JsonObject) {
        delegate.putAll(fromJsonObject(jsonObject))
        // Extract document metadata if present.
        val cls = delegate[CLASS_FIELD] as? String ?: DEFAULT_CLASS
        val key = delegate[KEY_FIELD] as? String ?: DEFAULT_KEY
        // Integral JSON numbers arrive as Long through toScalar. A fractional or quoted `_id`
        // fails this cast and leaves the id unset.
        val id = delegate[ID_FIELD] as? Long
        applyType(cls, key, id)
    }

    /**
     * Sets the document's table name, key field, and optional ID.
     *
     * Without an explicit ID, a Long value stored in the `_id` field is used.
     */
    protected open fun applyType(className: String, keyField: String, id: Long?) {
        clazz = className
        _key = keyField
        // An explicit id wins. Otherwise an existing Long `_id` value is picked up; a custom key
        // such as `userId` = 42 stays a natural key and never becomes the row id.
        _id = id ?: delegate[ID_FIELD] as? Long
        // Metadata is written into the map itself, so it appears in toString output and in every
        // iteration over the entries.
        delegate[CLASS_FIELD] = clazz
        delegate[KEY_FIELD] = _key
        _id?.let { delegate[ID_FIELD] = it }
    }

    // ── Internal helpers for CRUD operations ────────────────

    /** Sets the row id and mirrors it into the `_id` field. */
    internal open fun applyId(id: Long?) {
        // A null id clears the property but leaves any previous `_id` field in the map.
        _id = id
        id?.let { delegate[ID_FIELD] = it }
    }

    // ── Modifiers ────────────────────────────────────────────

    /** Adds or replaces a field. Returns `this` for chaining. */
    open fun add(key: String, value: Any?): Document {
        delegate[key] = value
        return this
    }

    /** Adds a typed document under its own table name. */
    open fun addChild(child: Document): Document {
        val key = child.clazz
        // The first child is stored directly and a second one turns the field into a two-element
        // list. Any later child is appended to that list.
        delegate[key] = if (delegate[key] == null) {
            child
        } else if (delegate[key] is MutableList<*>) {
            (delegate[key] as MutableList<Document>).apply { add(child) }
        } else {
            mutableListOf(delegate[key]!!, child)
        }
        return this
    }

    /** Removes a typed document by its table name. */
    open fun removeChild(child: Document): Document {
        val key = child.clazz
        // Removing from a list leaves the field in place even when the list ends up empty.
        if (delegate[key] is MutableList<*>) {
            (delegate[key] as MutableList<Document>).remove(child)
        } else {
            delegate.remove(key)
        }
        return this
    }

    // ── Accessors ────────────────────────────────────────────

    fun getString(key: String): String? = delegate[key]?.toString()
    fun getLong(key: String): Long? = delegate[key] as? Long
    fun getDouble(key: String): Double? = delegate[key] as? Double
    fun getBoolean(key: String): Boolean? = delegate[key] as? Boolean
    fun getDocument(key: String): Document? = delegate[key] as? Document
    fun getDocuments(key: String): List<Document>? = delegate[key] as? List<Document>

    // ── Live CRUD operations (bound to client) ──────────────

    /**
     * Inserts this document via the bound [client].
     *
     * @throws IllegalStateException if no client is bound
     */
    suspend fun save(): InsertResult {
        val c = client ?: error(
            "Document is not bound to a client — use LorvatraDbClient.insertOne() first"
        )
        return c.insertOne(this)
    }

    /**
     * Fetches this document's latest state from the server via the bound [client].
     *
     * Uses the document's [_id] if present, otherwise looks up by [_key].
     *
     * @return the refreshed [Document]
     * @throws IllegalStateException if no client is bound or neither id nor key value exists
     */
    suspend fun fetch(): Document? {
        val c = client ?: error("Document is not bound to a client")
        return when {
            // The row id takes precedence over the key field for lookup.
            _id != null -> c.findById(_id!!)
            else -> c.findByKey(
                _key,
                delegate[_key] ?: error("Document has neither _id nor a $_key value — cannot fetch")
            )
        }
    }

    /**
     * Replaces this document in the database via the bound [client].
     *
     * The document must have an [_id].
     *
     * @throws IllegalStateException if no client is bound or no _id exists
     */
    suspend fun update() {
        val c = client ?: error("Document is not bound to a client")
        val id = _id ?: error("Document has no _id — cannot update")
        c.replaceOne(id, this)
    }

    /**
     * Deletes this document from the database via the bound [client].
     *
     * The document must have an [_id].
     *
     * @throws IllegalStateException if no client is bound or no _id exists
     */
    suspend fun delete() {
        val c = client ?: error("Document is not bound to a client")
        val id = _id ?: error("Document has no _id — cannot delete")
        c.deleteOne(id)
    }

    // ── MutableMap delegation ───────────────────────────────

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = delegate.entries
    override val keys: MutableSet<String>
        get() = delegate.keys
    override val size: Int
        get() = delegate.size
    override val values: MutableCollection<Any?>
        get() = delegate.values

    override fun clear() = delegate.clear()
    override fun isEmpty(): Boolean = delegate.isEmpty()
    override fun remove(key: String): Any? = delegate.remove(key)
    override fun putAll(from: Map<out String, Any?>) = delegate.putAll(from)
    override fun put(key: String, value: Any?): Any? = delegate.put(key, value)
    override fun get(key: String): Any? = delegate[key]
    override fun containsKey(key: String): Boolean = delegate.containsKey(key)
    override fun containsValue(value: Any?): Boolean = delegate.containsValue(value)

    override fun equals(other: Any?): Boolean {
        if (other !is Document) return false
        // Two documents match by id, or by key value when there is no id, whenever both sides have
        // one. Otherwise the contents are compared with the three metadata fields removed, so the
        // table name and key field are ignored.
        val thisId = this._id ?: this[this._key]
        val otherId = other._id ?: other[other._key]
        return if (thisId != null && otherId != null) thisId == otherId
        else delegate.toMutableMap().apply { remove(CLASS_FIELD); remove(KEY_FIELD); remove(ID_FIELD) } ==
                other.delegate.toMutableMap().apply { remove(CLASS_FIELD); remove(KEY_FIELD); remove(ID_FIELD) }
    }

    /**
     * The hash comes from the row id when present, otherwise from the key value, otherwise from
     * the contents without the metadata fields, as [equals] compares them.
     */
    override fun hashCode(): Int =
        (_id ?: this[_key] ?: delegate.toMutableMap().apply { remove(CLASS_FIELD); remove(KEY_FIELD); remove(ID_FIELD) }).hashCode()

    override fun toString(): String =
        Json.encodeToJsonElement(mapSerializer, delegate).toString()

    // ── JSON ↔ Map conversion ────────────────────────────────

    protected fun fromJsonObject(json: JsonObject): Map<String, Any?> =
        json.entries.associate { (key, value) -> key to jsonElementToValue(value) }

    /**
     * Nested objects become Documents and go through applyType, so they also get `_class` and
     * `_key` fields. Arrays become MutableList, which lets addChild append to a parsed array.
     */
    protected fun jsonElementToValue(element: JsonElement): Any? =
        when (element) {
            is JsonNull -> null
            is JsonPrimitive -> element.toScalar()
            is JsonObject -> Document(element)
            is JsonArray -> element.map(::jsonElementToValue).toMutableList()
        }

    protected fun JsonPrimitive.toScalar(): Any? =
        when {
            // JsonNull is itself a JsonPrimitive, so it is checked before the other primitive
            // cases.
            this is JsonNull -> null
            // Quoted values stay strings even when they look numeric. Unquoted values try boolean,
            // then Long, then Double, so 3 becomes a Long and 3.5 becomes a Double.
            isString -> content
            else -> booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
        }

    companion object {
        const val CLASS_FIELD = "_class"
        const val KEY_FIELD = "_key"
        const val ID_FIELD = "_id"
        private const val DEFAULT_CLASS = "Document"
        private const val DEFAULT_KEY = "_id"
        private val mapSerializer = GenericMapSerializer()

        /**
         * Creates a [Document] from a typed object via its [KSerializer].
         *
         * Without a [className] and without a `_class` field in the encoded value,
         * the simple serial name of the serializer is used as the table name.
         *
         * @param serializer auto-generated [KSerializer] for your data class
         * @param value the instance to serialize
         * @param className optional table name override
         * @param keyField optional key field override
         * @param id optional pre-assigned row ID
         */
        fun <T> from(
            serializer: KSerializer<T>,
            value: T,
            className: String? = null,
            keyField: String? = null,
            id: Long? = null,
        ): Document {
            // For example, "com.example.User" gives "User".
            val inferredClass = serializer.descriptor.serialName.substringAfterLast('.')
            val element = Json.encodeToJsonElement(serializer, value) as? JsonObject
                ?: error("Cannot encode value as JsonObject")
            val doc = Document(element)
            // Calling applyType again overwrites the metadata written by the constructor.
            doc.applyType(
                className = className ?: doc.clazz.takeIf { it != DEFAULT_CLASS } ?: inferredClass,
                keyField = keyField ?: doc._key,
                id = id ?: doc._id,
            )
            return doc
        }

        /**
         * Parses a JSON string into a [Document].
         */
        fun fromJson(json: String): Document =
            Document(Json.parseToJsonElement(json) as JsonObject)
    }
}
