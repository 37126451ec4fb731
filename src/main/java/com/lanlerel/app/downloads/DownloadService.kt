package com.lanlerel.app.downloads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

// Foreground service owning the wake and Wi-Fi locks and the downloads
// notification. It mirrors the runner's job list, keeps the CPU and Wi-Fi awake
// while jobs run, and stops itself after an idle grace period, on the
// foreground-service timeout, or when promotion fails. onStartCommand returns
// START_NOT_STICKY, so the OS does not recreate the service on its own; a new
// one is started through ensureStarted.
class DownloadService : Service() {
    /**
     * Lifecycle callbacks, the posted state updates and graceStop all run on this looper, so
     * graceArmed and the notification throttle need no lock.
     */
    private val main = Handler(Looper.getMainLooper())
    private var graceArmed = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // Guarded by startLock.
    private var stopping = false
    /**
     * Read by stopIfIdle so that stopSelfResult keeps the service alive when a later start command
     * has arrived.
     */
    @Volatile
    private var lastStartId = 0
    private var lastUpdate = 0L
    /**
     * -1 never equals a list size, so the first non-empty state always posts a notification.
     */
    private var lastCount = -1

    private val graceStop = Runnable { stopIfIdle() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        synchronized(startLock) { current = this }
        // State changes arrive on runner threads and are handled in order on the main looper.
        DownloadRunner.shared.setListener { jobs -> main.post { handleState(jobs) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before promotion so even a refused start uses the newest id.
        lastStartId = startId
        try {
            val notification = buildNotification(DownloadRunner.shared.snapshot())
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Promotion was refused: give up the start promise, fail the jobs as
            // retriable network errors and stop, so the next start tries again.
            synchronized(startLock) {
                stopping = true
                started = false
            }
            DownloadRunner.shared.cancelAll(DownloadCode.NETWORK)
            stopSelf()
            return START_NOT_STICKY
        }
        // With no jobs this arms the grace timer, so a service started with nothing to do stops
        // after GRACE_MS.
        handleState(DownloadRunner.shared.snapshot())
        return START_NOT_STICKY
    }

    private fun handleState(jobs: List<JobSnapshot>) {
        // A stopping service no longer updates its notification.
        if (synchronized(startLock) { stopping }) return
        if (jobs.isEmpty()) {
            if (!graceArmed) {
                graceArmed = true
                main.postDelayed(graceStop, GRACE_MS)
                // Replaces the progress notification with the empty state once, when the timer is
                // armed.
                notify(jobs)
            }
            return
        }
        // New work cancels a pending grace stop, and the locks are held while
        // jobs run.
        if (graceArmed) {
            main.removeCallbacks(graceStop)
            graceArmed = false
        }
        acquireLocks()
        val now = System.currentTimeMillis()
        // At most one update per UPDATE_INTERVAL_MS unless the job count changes. For example,
        // progress every 200 ms gives about one notification per second.
        if (jobs.size != lastCount || now - lastUpdate >= UPDATE_INTERVAL_MS) {
            lastCount = jobs.size
            lastUpdate = now
            notify(jobs)
        }
    }

    private fun notify(jobs: List<JobSnapshot>) {
        try {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(jobs))
        } catch (e: Exception) {
            // Notification failure must never take the worker down.
        }
    }

    private fun stopIfIdle() {
        graceArmed = false
        synchronized(startLock) {
            // Only stop when no job is queued or running.
            if (stopping || DownloadRunner.shared.isActive()) return
            // This returns false when a start with a newer id has arrived, and that start has its
            // own state update.
            if (stopSelfResult(lastStartId)) {
                stopping = true
                started = false
            } else {
                // A newer start command is pending and keeps the service running.
                return
            }
        }
        // Locks are dropped only once stopping is decided under startLock.
        releaseLocks()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    // The foreground-service type reached its runtime limit: give up the start
    // promise, cancel every job and stop.
    override fun onTimeout(startId: Int, fgsType: Int) {
        synchronized(startLock) {
            stopping = true
            started = false
        }
        DownloadRunner.shared.cancelAll()
        stopSelf()
    }

    // A service destroyed without stopping on purpose gives up the start promise,
    // so ensureStarted launches a new one next time, and cancels the jobs it can
    // no longer keep alive.
    override fun onDestroy() {
        val abandoned = synchronized(startLock) {
            val isCurrent = current === this
            if (isCurrent) {
                current = null
                // Later states, such as those of the jobs cancelled below, no longer reach it.
                DownloadRunner.shared.setListener(null)
            }
            // Only the live instance owns the promise; a superseded one leaves it alone.
            val abandoned = isCurrent && !stopping
            if (abandoned) started = false
            abandoned
        }
        // Drops a pending grace stop and any state posts queued before the listener was cleared,
        // which would otherwise run on a destroyed service.
        main.removeCallbacksAndMessages(null)
        if (abandoned && DownloadRunner.shared.isActive()) {
            DownloadRunner.shared.cancelAll()
        }
        releaseLocks()
        super.onDestroy()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // buildNotification passes the same CHANNEL_ID to the builder.
        val channel = NotificationChannel(DownloadLogic.CHANNEL_ID, "T\u00e9l\u00e9chargements", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Progression des t\u00e9l\u00e9chargements hors ligne"
        channel.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(jobs: List<JobSnapshot>): Notification {
        val content = DownloadLogic.notification(jobs)
        // Silent and alerting only once, so progress updates never make a sound.
        val builder = NotificationCompat.Builder(this, DownloadLogic.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            // VISIBILITY_PRIVATE: the lock screen shows the notification without
            // its content.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        if (jobs.isNotEmpty()) {
            // A negative percent shows an indeterminate bar at 0. For example, -1 is indeterminate
            // and 42 shows 42 of 100.
            builder.setProgress(100, content.percent.coerceAtLeast(0), content.percent < 0)
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
            // FLAG_IMMUTABLE is required from API 31.
            val pending = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pending)
        }
        return builder.build()
    }

    /**
     * Acquiring and releasing share this instance's monitor, so they never interleave.
     */
    @Synchronized
    private fun acquireLocks() {
        try {
            if (wakeLock == null) {
                val power = getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "laststream:downloads")
                    .apply { setReferenceCounted(false) }
            }
            // The timeout releases the lock after 22,200,000 ms (370 minutes) even if releaseLocks
            // never runs. After expiry, the next state update with jobs takes it again.
            if (wakeLock?.isHeld != true) wakeLock?.acquire(WAKE_TIMEOUT_MS)
            if (wifiLock == null) {
                // Taken from the application context, which avoids a leak of WifiManager on older
                // platforms.
                val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "laststream:downloads")
                    .apply { setReferenceCounted(false) }
            }
            if (wifiLock?.isHeld != true) wifiLock?.acquire()
        } catch (e: Exception) {
            // Device refused the lock: downloads proceed without it.
        }
    }

    @Synchronized
    private fun releaseLocks() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {
        }
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (e: Exception) {
        }
    }

    companion object {
        // Idle time before the service stops itself.
        const val GRACE_MS = 120_000L
        /**
         * Shared by startForeground and notify, so updates replace the foreground notification.
         */
        private const val NOTIFICATION_ID = 4120
        private const val WAKE_TIMEOUT_MS = 22_200_000L
        private const val UPDATE_INTERVAL_MS = 1_000L
        private val startLock = Any()

        // Set once a start was requested and the service owes a startForeground;
        // guarded by startLock.
        private var started = false

        // The live instance, published in onCreate and cleared in onDestroy.
        // Guarded by startLock.
        private var current: DownloadService? = null

        // Starts the foreground service unless a start is already pending or
        // running. Returns false when the platform refuses the start.
        fun ensureStarted(context: Context): Boolean {
            return synchronized(startLock) {
                // Non-local return from the synchronized block; the monitor is still released.
                if (started) return true
                try {
                    ContextCompat.startForegroundService(
                        context.applicationContext,
                        Intent(context.applicationContext, DownloadService::class.java))
                    // Set only after the platform accepted the start, so a refused start leaves no
                    // promise behind.
                    started = true
                    true
                } catch (e: Exception) {
                    // Refused (for example a background start restriction): nothing
                    // was promised.
                    false
                }
            }
        }
    }
}
