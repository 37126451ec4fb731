/*
 * Pure helpers for the update flow: checking URL and hash strings, streaming a SHA-256 into
 * lowercase hex, comparing hashes, naming the APK file and computing download progress.
 */
package com.lanlerel.app.update

import java.io.InputStream
import java.security.MessageDigest

object UpdateLogic {
	private val SHA256 = Regex("^[0-9a-f]{64}$")

	fun sha256Hex(input: InputStream): String {
		val digest = MessageDigest.getInstance("SHA-256")
		val buffer = ByteArray(65536)
		while (true) {
			val read = input.read(buffer)
			if (read < 0) break
			digest.update(buffer, 0, read)
		}
		return digest.digest().joinToString(separator = "") { byte ->
			"%02x".format(byte)
		}
	}

	/**
	 * Trimming and lowercasing first means padded or uppercase hex strings are accepted.
	 */
	fun isSha256(value: String?): Boolean = value?.trim()?.lowercase()?.matches(SHA256) == true

	fun sameHash(expected: String, actual: String): Boolean = MessageDigest.isEqual(
		expected.trim().lowercase().toByteArray(),
		actual.trim().lowercase().toByteArray(),
	)

	fun isDownloadUrl(url: String?): Boolean =
		url != null && url.startsWith("https://") && url.length > 12 && !url.contains(" ")

	fun fileName(versionCode: Long): String = "laststream-$versionCode.apk"

	fun percent(done: Long, total: Long): Int =
		if (total <= 0) -1 else ((done * 100) / total).toInt().coerceIn(0, 100)
}
