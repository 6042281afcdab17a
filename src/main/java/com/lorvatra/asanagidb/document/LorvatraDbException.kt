/*
 * Thrown by the client when the server reports an error or closes the connection.
 */
package com.lorvatra.asanagidb.document

class LorvatraDbException(message: String) : RuntimeException(message)
