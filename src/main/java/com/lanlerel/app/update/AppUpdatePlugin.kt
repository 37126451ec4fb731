/*
 * Exposes three calls to the Capacitor web layer: reading the app version, checking the install
 * permission, and installing an APK update. install() checks its arguments with UpdateLogic and
 * checks the install permission, opening the system settings if it is missing. A background thread
 * then downloads the file into the cache, compares its SHA-256 and hands it to the system
 * installer through a FileProvider URI. The busy flag allows one download at a time and is cleared
 * in finally whatever the outcome. Progress reaches JS as updateProgress events.
 */
package com.lanlerel.app.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * `LaststreamUpdate` : télécharge un APK depuis une URL HTTPS, vérifie le
 * SHA-256 attendu, puis lance l'installateur.
 */
@CapacitorPlugin(name = "LaststreamUpdate")
class AppUpdatePlugin : Plugin() {
	/**
	 * Volatile, so a later install call sees the reset made in the worker thread's finally block.
	 */
	@Volatile private var busy = false

	@PluginMethod
	fun getVersion(call: PluginCall) {
		try {
			val info = context.packageManager.getPackageInfo(context.packageName, 0)
			// longVersionCode exists from API 28; older systems widen the int versionCode.
			val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
			call.resolve(JSObject()
				.put("versionCode", code)
				.put("versionName", info.versionName ?: ""))
		} catch (_: Exception) {
			call.reject("Version illisible", "version")
		}
	}

	@PluginMethod
	fun canInstall(call: PluginCall) {
		call.resolve(JSObject().put("allowed", canRequestInstalls()))
	}

	/**
	 * Before API 26 there is no per-app install permission to check, so this returns true.
	 */
	private fun canRequestInstalls(): Boolean =
		Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

	private fun openUnknownSourcesSettings() {
		context.startActivity(Intent(
			Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
			Uri.parse("package:${context.packageName}"),
		).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	}

	@PluginMethod
	fun install(call: PluginCall) {
		val url = call.getString("url")
		val sha256 = call.getString("sha256")
		// A missing versionCode becomes 0, which only changes the cached file name.
		val versionCode = call.data.optLong("versionCode", 0L)
		if (!UpdateLogic.isDownloadUrl(url) || !UpdateLogic.isSha256(sha256)) {
			call.reject("Mise à jour invalide", "bad_request")
			return
		}
		if (!canRequestInstalls()) {
			// A failure to open the settings is ignored; the call is rejected either way, so the
			// user can grant the permission and retry.
			try { openUnknownSourcesSettings() } catch (_: Exception) {}
			call.reject("Autorise l’installation depuis Laststream, puis réessaie.", "permission")
			return
		}
		if (busy) {
			call.reject("Téléchargement déjà en cours", "busy")
			return
		}
		busy = true
		thread(name = "laststream-update") {
			try {
				// The !! operators cannot throw here because the validation above rejected null
				// url and sha256.
				val file = download(url!!, versionCode)
				val actual = file.inputStream().use { UpdateLogic.sha256Hex(it) }
				// On a mismatch the file is deleted, so a bad APK never reaches the installer.
				if (!UpdateLogic.sameHash(sha256!!, actual)) {
					file.delete()
					call.reject("Empreinte du fichier incorrecte", "hash")
					return@thread
				}
				launchInstaller(file)
				// The call resolves once the installer activity has been started, not once the
				// installation has finished.
				call.resolve(JSObject().put("started", true))
			} catch (e: Exception) {
				call.reject(e.message ?: "Téléchargement impossible", "network")
			} finally {
				busy = false
			}
		}
	}

	private fun download(url: String, versionCode: Long): File {
		val dir = File(context.cacheDir, "updates").apply { mkdirs() }
		// Earlier downloads are removed first, so the cache holds at most the one APK being
		// fetched.
		dir.listFiles()?.forEach { it.delete() }
		val file = File(dir, UpdateLogic.fileName(versionCode))
		val connection = (URL(url).openConnection() as HttpURLConnection).apply {
			connectTimeout = 15_000
			readTimeout = 30_000
			instanceFollowRedirects = true
		}
		try {
			if (connection.responseCode !in 200..299) {
				throw IllegalStateException("Serveur : ${connection.responseCode}")
			}
			// connection.url is the address after any redirects, so the final hop must also be
			// HTTPS.
			if (connection.url.protocol != "https") {
				throw IllegalStateException("Adresse non sécurisée")
			}
			// This is -1 when the server sends no length, and percent() then reports -1 for every
			// chunk.
			val total = connection.contentLengthLong
			connection.inputStream.use { input ->
				file.outputStream().use { output ->
					val buffer = ByteArray(65536)
					var received = 0L
					// -2 is never returned by percent(), so the first chunk always sends an event.
					var lastPercent = -2
					while (true) {
						val read = input.read(buffer)
						if (read < 0) break
						output.write(buffer, 0, read)
						received += read
						val percent = UpdateLogic.percent(received, total)
						// An event is sent only when the value changes, so there is at most one
						// per distinct percent.
						if (percent != lastPercent) {
							notifyListeners("updateProgress", JSObject().put("percent", percent), true)
							lastPercent = percent
						}
					}
				}
			}
			return file
		} finally {
			connection.disconnect()
		}
	}

	private fun launchInstaller(file: File) {
		// The authority is the package name plus ".fileprovider"; the system installer reads the
		// APK through this content URI.
		val uri = FileProvider.getUriForFile(
			context,
			"${context.packageName}.fileprovider",
			file,
		)
		// The read grant lets the installer open the URI. NEW_TASK allows starting the activity
		// from a context that is not an activity.
		context.startActivity(Intent(Intent.ACTION_VIEW)
			.setDataAndType(uri, "application/vnd.android.package-archive")
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
	}
}
