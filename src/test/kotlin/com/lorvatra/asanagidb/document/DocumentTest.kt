/*
 * Unit tests for Document that need no server: a JSON round trip, building from a serializable
 * class, children kept under their class name, the equality rules, and bound operations failing
 * without a client. Each test builds its own documents, so the tests share no state.
 */
package com.lorvatra.asanagidb.document

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

class DocumentTest {

    @Serializable
    data class User(val userId: Long, val name: String)

    @Test
    fun jsonRoundTripKeepsValuesAndMetadata() {
        /**
         * The arguments are class, key field and id. The Int 7 comes back as the Long 7L, and zip
         * stays a string despite its leading zero.
         */
        val doc = Document("User", "email", 7)
            .add("email", "a@x")
            .add("address", Document("Address").add("city", "Oslo"))
            .add("tags", listOf("a", 1L))
            .add("age", 30L).add("score", 2.5).add("zip", "0150")
            .add("active", true).add("nickname", null)

        val back = Document.fromJson(doc.toString())

        assertEquals("User", back.clazz)
        assertEquals("email", back._key)
        assertEquals(7L, back._id)
        assertEquals("Address", back.getDocument("address")!!.clazz)
        assertEquals("Oslo", back.getDocument("address")!!["city"])
        assertEquals(listOf<Any?>("a", 1L), back["tags"])
        assertEquals(30L, back["age"])
        assertEquals(2.5, back["score"])
        assertEquals("0150", back["zip"])
        assertEquals(true, back["active"])
        /**
         * A key set to null must survive the round trip as present, not be dropped.
         */
        assertEquals(true, back.containsKey("nickname"))
        assertNull(back["nickname"])
    }

    @Test
    fun fromSerializerInfersOrOverridesMetadata() {
        val inferred = Document.from(User.serializer(), User(42, "Ann"))
        assertEquals("User", inferred.clazz)
        assertEquals("Ann", inferred["name"])
        assertNull(inferred._id)

        // keyField sets _key but does not take userId's value as _id; only an explicit id, as in
        // the next assertion, fills it.
        val keyed = Document.from(User.serializer(), User(42, "Ann"), className = "Person", keyField = "userId")
        assertEquals("Person", keyed.clazz)
        assertEquals("userId", keyed._key)
        assertNull(keyed._id)

        assertEquals(9L, Document.from(User.serializer(), User(42, "Ann"), keyField = "userId", id = 9)._id)
    }

    @Test
    fun childrenBecomeAListFromTheSecondOn() {
        val first = Document("Tag").add("n", 1L)
        val second = Document("Tag").add("n", 2L)
        val parent = Document().addChild(first)
        // A single child is stored as one document under its class name, here Tag, and adding a
        // second turns that entry into a list.
        assertEquals(first, parent.getDocument("Tag"))

        parent.addChild(second)
        assertEquals(listOf(first, second), parent.getDocuments("Tag"))

        parent.removeChild(first)
        assertEquals(listOf(second), parent.getDocuments("Tag"))

        // Removing the only child removes the Tag entry altogether rather than leaving an empty
        // list.
        val single = Document().addChild(first).removeChild(first)
        assertEquals(false, single.containsKey("Tag"))
    }

    @Test
    fun equalityGoesByIdThenKeyThenContent() {
        // When both sides have ids, the ids alone decide, and class and content are ignored.
        assertEquals(Document("A", id = 1).add("x", 1L), Document("B", id = 1).add("x", 2L))
        assertNotEquals(Document("A", id = 1), Document("A", id = 2))

        assertEquals(Document("A", "email").add("email", "a@x"), Document("A", "email").add("email", "a@x").add("y", 1L))
        assertEquals(Document("A", "email").add("email", "a@x").hashCode(), Document("A", "email").add("email", "a@x").add("y", 1L).hashCode())
        assertNotEquals(Document("A", "email").add("email", "a@x"), Document("A", "email").add("email", "b@x"))

        // Neither side has an id, and B's key field name is absent from its content. Equality then
        // goes by content alone, so x = 1 on both makes them equal despite the different classes.
        assertEquals(Document("A").add("x", 1L), Document("B", "name").add("x", 1L))
        assertEquals(Document("A").add("x", 1L).hashCode(), Document("B", "name").add("x", 1L).hashCode())
        assertNotEquals(Document("A").add("x", 1L), Document("A").add("x", 2L))
    }

    @Test
    fun boundOperationsNeedAClient() = runBlocking<Unit> {
        val doc = Document("A", id = 1)
        assertFailsWith<IllegalStateException> { doc.save() }
        assertFailsWith<IllegalStateException> { doc.fetch() }
        assertFailsWith<IllegalStateException> { doc.update() }
        assertFailsWith<IllegalStateException> { doc.delete() }
    }
}
