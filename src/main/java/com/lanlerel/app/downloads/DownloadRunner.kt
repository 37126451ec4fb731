package com.lanlerel.app.downloads

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Moteur de téléchargements parallèles (jobs indépendants). Jusqu'à [MAX_PARALLEL]
 * transferts simultanés par défaut ; remplacer un même id annule l'ancien job et
 * attend son arrêt. L'I/O passe par [JobCallbacks], l'UI par [RunnerListener].
 */
class DownloadRunner(
    maxParallel: Int = MAX_PARALLEL,
    /** Plafond d'attente de l'arrêt d'un ancien job lors d'un remplacement. */
    private val replaceWaitMs: Long = REPLACE_WAIT_MS,
) {

    private class Job(
        val id: String,
        val title: String,
        val callbacks: JobCallbacks,
    ) {
        val cancelled: AtomicBoolean = AtomicBoolean(false)
        val finished: CountDownLatch = CountDownLatch(1)
        @Volatile var total: Long? = null
        @Volatile var done: Long = 0
        @Volatile var abort: (() -> Unit)? = null
        // Code imposé par une annulation explicite.
        @Volatile var forcedCode: String? = null

        /** Signal idempotent : marque l'annulation puis invoque l'abort enregistré, s'il existe. */
        fun cancel() {
            cancelled.set(true)
            // Exceptions from the abort are swallowed so that cancel always returns.
            try { abort?.invoke() } catch (_: Exception) {}
        }

        /** Enregistre l'abort du transfert actif ; si l'annulation a déjà été demandée, il
         * est invoqué immédiatement. */
        fun register(a: (() -> Unit)?) {
            // The abort is stored before the flag is read, while cancel sets the flag before
            // reading the abort. A concurrent cancel and register therefore can't both miss, but
            // the abort may run twice.
            abort = a
            if (a != null && cancelled.get()) try { a() } catch (_: Exception) {}
        }
    }

    @Volatile private var listener: RunnerListener? = null
    private val lock = Any()
    /**
     * Guarded by lock. Insertion order sets the order of snapshot entries.
     */
    private val jobs = LinkedHashMap<String, Job>() // actifs (file + en cours), indexés par id

    // Pool de téléchargements borné
    private val pool: ThreadPoolExecutor = ThreadPoolExecutor(
        maxParallel, maxParallel, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(),
    ) { r -> Thread(r, "laststream-download").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }

    fun setListener(l: RunnerListener?) { listener = l }

    fun activeCount(): Int = synchronized(lock) { jobs.size }
    fun isActive(): Boolean = activeCount() > 0

    fun snapshot(): List<JobSnapshot> = synchronized(lock) {
        // The list is built under the lock, so the listener gets a stable copy.
        jobs.values.map { JobSnapshot(it.title, it.done, it.total) }
    }

    private fun notifyState() {
        // The listener is called without holding the lock.
        listener?.onState(snapshot())
    }

    /**
     * Démarre un téléchargement dans le pool. S'il existe déjà un job pour le même id, il
     * est annulé puis attendu (jusqu'à [replaceWaitMs]) avant le transfert. [gate] est
     * évalué après cette attente, juste avant l'écriture. [run] reçoit un hook
     * d'annulation à attacher à son appel réseau actif.
     */
    fun start(
        req: TransferRequest,
        title: String,
        callbacks: JobCallbacks,
        gate: () -> Boolean,
        run: (TransferRequest, cancelled: () -> Boolean, onProgress: (Progress) -> Unit, armAbort: ((() -> Unit)?) -> Unit) -> TransferResult,
    ) {
        val job = Job(req.id, title, callbacks)
        // The request total is only a start value; progress reports may replace it.
        job.total = req.bytesTotal

        // Remplacer un même id : annulation de l'ancien job, dont l'arrêt est attendu dans le pool.
        val prior = synchronized(lock) { jobs[req.id]?.also { it.cancel() }.also { jobs[req.id] = job } }
        // The map swap above is one locked step, so the map never holds two jobs for one id.
        notifyState()

        pool.execute {
            var result: TransferResult? = null
            var error: String? = null
            try {
                // remplacement (même id)
                if (prior != null && !prior.finished.await(replaceWaitMs, TimeUnit.MILLISECONDS)) {
                    // The prior job did not stop within replaceWaitMs, so this job ends without
                    // writing. The wait occupies a pool thread.
                    error = DownloadCode.NETWORK
                } else if (job.cancelled.get()) {
                    error = DownloadCode.CANCELLED
                } else if (!safeGate(gate)) {
                    error = DownloadCode.NETWORK // gate refusé : jamais d'écriture
                } else {
                    result = run(req, { job.cancelled.get() }, { p ->
                        job.done = p.bytesDone; if (p.bytesTotal != null) job.total = p.bytesTotal
                        callbacks.onProgress(p); notifyState()
                    }, job::register)
                }
            } catch (e: Throwable) {
                // Throwable is caught, so failures from run and from the progress callback become
                // error codes.
                error = DownloadLogic.codeOf(e)
            }
            // Une annulation avec code imposé remonte ce code plutôt que « cancelled ».
            if (error == DownloadCode.CANCELLED) job.forcedCode?.let { error = it }
            synchronized(lock) {
                // The identity check keeps a newer job registered under the same id from being
                // removed.
                if (jobs[req.id] === job) jobs.remove(req.id)
            }
            // onDone/onError finish before the latch counts down, so a replacing job starts only
            // after these callbacks. The finally block releases waiters even if a callback throws.
            try {
                val r = result
                if (r != null) callbacks.onDone(r) else callbacks.onError(error ?: DownloadCode.STORE_FAILED)
            } finally { job.finished.countDown(); notifyState() }
        }
    }

    // Une exception du gate vaut refus.
    private fun safeGate(gate: () -> Boolean): Boolean =
        try { gate() } catch (_: Throwable) { false }

    /** Annule le job de cet id et retourne son signal de fin, ou null s'il n'existe pas.
     * [code] impose le code d'erreur remonté. */
    fun cancel(id: String, code: String? = null): CountDownLatch? {
        val job = synchronized(lock) { jobs[id] } ?: return null
        // The code is set before cancel so the worker finds it when it maps "cancelled".
        code?.let { job.forcedCode = it }
        job.cancel()
        // The latch is returned without waiting on it.
        return job.finished
    }

    fun cancelAll(code: String? = null) {
        // The list is copied under the lock, so abort hooks run outside it.
        val list = synchronized(lock) { jobs.values.toList() }
        list.forEach {
            code?.let { v -> it.forcedCode = v }
            it.cancel()
        }
    }

    /** Annule cet id et attend l'arrêt de son job ; true si aucun job n'existe ou s'il
     * s'est arrêté dans le délai. */
    fun cancelAndAwait(id: String, timeoutMs: Long): Boolean {
        // A missing job counts as already stopped.
        val finished = cancel(id) ?: return true
        return finished.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val MAX_PARALLEL = 4
        const val REPLACE_WAIT_MS = 40000L
        /** Instance partagée du process. */
        val shared: DownloadRunner = DownloadRunner()
    }
}
