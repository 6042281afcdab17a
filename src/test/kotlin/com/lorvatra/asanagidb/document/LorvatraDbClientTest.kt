/*
 * Integration tests that run LorvatraDbClient against the in-memory stub server over a loopback
 * socket. The server and client are created as fields of the test class instance and closed in
 * tearDown.
 */
package com.lorvatra.asanagidb.document

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import stubs.LorvatraDbServer

class LorvatraDbClientTest {

    /**
     * Port 0 lets the stub pick a free port, which is then read back through server.port.
     */
    private val server = LorvatraDbServer(0).start()
    private val client = LorvatraDbClient().apply { connect(port = server.port) }

    @AfterTest
    fun tearDown() {
        client.close()
        server.close()
    }

    @Test
    fun insertDocumentThenFindById() {
        val id = client.insertOne(Document("User").add("name", "Ann")).assignedId!!

        val found = client.findById(id)!!
        assertEquals("Ann", found["name"])
        assertEquals(id, found._id)
        assertNull(client.findById(id + 100))

        // Storing an entity whose userId field happens to equal id must not overwrite the User
        // stored under that id.
        client.insertOne(Document.fromJson("""{"_class":"Account","_key":"userId","userId":$id}"""))
        assertEquals("Ann", client.findById(id)!!["name"])
    }

    @Test
    fun insertMapThenFindByKey() {
        client.insertOne("User", mapOf("email" to "a@x", "age" to 30))

        // The key value 30 is matched against the stored field, and a value held by no entity
        // gives null rather than an exception.
        assertEquals("a@x", client.findByKey("age", 30)!!["email"])
        assertNull(client.findByKey("email", "nobody@x"))
    }

    @Test
    fun replaceOneChangesTheEntityAndKeepsItsLabel() {
        val id = client.insertOne("User", mapOf("name" to "Ann")).assignedId!!

        client.replaceOne(id, Document("User").add("name", "Bea"))
        assertEquals("Bea", client.findById(id)!!["name"])

        // The map form of replaceOne names no class, yet the entity keeps its User label, as the
        // listAll check below shows.
        client.replaceOne(id, mapOf("name" to "Cy"))
        assertEquals("Cy", client.findById(id)!!["name"])
        assertEquals(listOf("Cy"), client.listAll("User").map { it["name"] })
    }

    @Test
    fun deleteOneRemovesAndAMissingIdIsAServerError() {
        val id = client.insertOne("User", mapOf("name" to "Ann")).assignedId!!

        client.deleteOne(id)
        assertNull(client.findById(id))
        // A second delete of the same id fails on the server side and surfaces as
        // LorvatraDbException.
        assertFailsWith<LorvatraDbException> { client.deleteOne(id) }
    }

    @Test
    fun listAllOrByLabel() {
        client.insertOne("User", mapOf("name" to "Ann"))
        client.insertOne("Order", mapOf("total" to 5))
        client.insertOne("User", mapOf("name" to "Bea"))

        assertEquals(3, client.listAll().size)
        // Only the two Users come back, in the order they were inserted.
        assertEquals(listOf("Ann", "Bea"), client.listAll("User").map { it["name"] })
    }

    @Test
    fun useDatabaseSeparatesContents() {
        client.useDatabase("first")
        client.insertOne("User", mapOf("name" to "Ann"))
        client.useDatabase("second")

        assertEquals(emptyList(), client.listAll())
        client.useDatabase("first")
        assertEquals(1, client.listAll().size)
    }

    @Test
    fun connectAsyncConnectsAndCallsNeedAConnection() = runBlocking {
        LorvatraDbClient().use {
            // Before any connect, calls throw IllegalStateException; connectAsync then makes the
            // same client usable.
            assertFailsWith<IllegalStateException> { it.listAll() }
            it.connectAsync(port = server.port)
            assertEquals(emptyList(), it.listAll())
        }
    }

    @Test
    fun boundDocumentSavesFetchesUpdatesAndDeletesItself() = runBlocking {
        val doc = Document("User").add("name", "Ann")
        // insertOne binds doc to the client, which lets the update, save, fetch and delete calls
        // below work without the client being passed again. Save on the bound document keeps the
        // same id.
        val id = client.insertOne(doc).assignedId!!

        doc.add("name", "Bea").update()
        assertEquals("Bea", client.findById(id)!!["name"])

        doc.add("name", "Cy")
        assertEquals(id, doc.save().assignedId)
        assertEquals("Cy", doc.fetch()!!["name"])

        doc.delete()
        assertNull(client.findById(id))
    }
}
