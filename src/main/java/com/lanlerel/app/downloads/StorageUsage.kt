/*
 * Pairs a used count with an available count, both held as Long values.
 */
package com.lanlerel.app.downloads

data class StorageUsage(val used: Long, val available: Long)
