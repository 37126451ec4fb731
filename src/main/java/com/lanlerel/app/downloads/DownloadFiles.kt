/*
 * Stores each download's bytes under a root folder, in a file named by the SHA-256 hex of its id:
 * .part while it is being written and .bin once finalized. Writing, appending and truncating work
 * on the .part, and a .bin is renamed back first when needed. Every method is synchronized on the
 * instance, so a size check and the file change that follows it do not interleave between threads.
 */
package com.lanlerel.app.downloads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Rangement des octets d'un téléchargement sous un dossier racine : un
 * fichier `.part` en cours, un `.bin` une fois finalisé. Les noms dérivent
 * d'un hash SHA-256 de l'id : aucun id externe ne devient un chemin.
 */
class DownloadFiles(root: File) {
    private val root = root.canonicalFile.apply { mkdirs() }

    private fun part(id: String) = File(root, "${hash(id)}.part")
    private fun bin(id: String) = File(root, "${hash(id)}.bin")

    @Synchronized
    fun size(id: String): Long {
        val p = part(id)
        if (p.isFile) return p.length()
        val b = bin(id)
        return if (b.isFile) b.length() else 0L
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(id: String, offset: Long, bytes: ByteArray) {
        val p = part(id)
        val current = if (p.isFile) p.length() else 0L
        // Writes can overwrite bytes or start exactly at the .part's end, never past it: with 100
        // bytes, offset 100 extends the file and 101 throws. Only the .part is measured, so with
        // just a .bin the offset must be 0.
        if (offset < 0L || offset > current) {
            throw IOException("offset")
        }

        RandomAccessFile(p, "rw").use {
            it.seek(offset)
            it.write(bytes)
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun openAppend(id: String): FileOutputStream {
        val p = part(id)
        val b = bin(id)
        // Renaming a finalized .bin back to .part lets appending resume from its end. An existing
        // .part takes precedence and the .bin stays untouched.
        if (!p.isFile && b.isFile && !b.renameTo(p)) {
            throw IOException("rename")
        }

        return FileOutputStream(p, true)
    }

    @Synchronized
    fun truncate(id: String, len: Long) {
        // size() counts the .part if present, else the .bin. With neither file, only len 0 passes,
        // and then nothing changes.
        val current = size(id)
        if (len < 0L || len > current) {
            throw IOException("len")
        }

        var p = part(id)
        if (!p.isFile) {
            val b = bin(id)
            if (!b.isFile) return
            if (!b.renameTo(p)) throw IOException("rename")
        }

        RandomAccessFile(p, "rw").use { it.setLength(len) }
    }

    @Synchronized
    @Throws(IOException::class)
    fun finalize(id: String) {
        val p = part(id)
        val b = bin(id)
        // A repeated finalize after success returns quietly. It fails only when neither file
        // exists.
        if (!p.isFile) {
            if (!b.isFile) throw IOException("absent")
            return
        }

        // The old .bin is deleted first, so the rename does not rely on renameTo replacing an
        // existing file.
        if (b.isFile && !b.delete()) {
            throw IOException("replace")
        }

        if (!p.renameTo(b)) {
            throw IOException("rename")
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun remove(id: String) {
        val p = part(id)
        val b = bin(id)
        if (p.exists() && !p.delete()) {
            throw IOException("delete")
        }

        if (b.exists() && !b.delete()) {
            throw IOException("delete")
        }
    }

    @Synchronized
    fun usage(): StorageUsage {
        // All regular files in the root count, .part and .bin alike. A null listing gives 0.
        val used = root.listFiles()
            ?.filter { it.isFile }
            ?.fold(0L) { total, entry -> total + entry.length() }
            ?: 0L

        return StorageUsage(used, root.usableSpace)
    }

    @Synchronized
    @Throws(IOException::class)
    fun finalPath(id: String): File? {
        val b = bin(id)
        if (!b.isFile) return null
        val p = b.canonicalFile
        // Refuse un chemin canonique qui sortirait du dossier racine.
        val parent = root.path + File.separator
        return if (p.path.startsWith(parent)) p else null
    }

    companion object {
        fun hash(id: String): String {
            // En hex pour rester sans caractère spécial.
            return MessageDigest.getInstance("SHA-256")
                .digest(id.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
