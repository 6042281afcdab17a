package com.lorvatra.asanagidb.document

/**
 * Result of an insert: the row id the server assigned, or `null` when its reply held none.
 */
data class InsertResult(val assignedId: Long?)
