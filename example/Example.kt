/*
 * Inserts two User documents into the example database, finds them by id and by email, replaces
 * one, then lists and deletes, printing each step.
 */
package example

import com.lorvatra.asanagidb.document.Document
import com.lorvatra.asanagidb.document.LorvatraDbClient

/** Runs each job of the client against a server at the host and port given as arguments. */
fun main(args: Array<String>) {
    LorvatraDbClient(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 8080).use { client ->
        client.connect()
        client.useDatabase("example")

        val ann = client.insertOne(Document("User").add("name", "Ann").add("email", "ann@example.com"))
        val bea = client.insertOne("User", mapOf("name" to "Bea", "email" to "bea@example.com"))
        println("inserted: $ann, $bea")

        // The !! throws if the server's insert reply held no id.
        println("findById(${ann.assignedId}): ${client.findById(ann.assignedId!!)}")
        println("findByKey(email, bea@example.com): ${client.findByKey("email", "bea@example.com")}")

        client.replaceOne(bea.assignedId!!, mapOf("name" to "Bea", "email" to "bea@example.org"))
        println("after replaceOne: ${client.findById(bea.assignedId)}")

        println("listAll(User): ${client.listAll("User")}")
        client.deleteOne(ann.assignedId)
        println("after deleteOne(${ann.assignedId}): ${client.listAll("User")}")
    }
}
