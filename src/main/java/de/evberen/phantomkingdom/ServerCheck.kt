package de.evberen.phantomkingdom

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Verifies that the configured game server answers on its port and makes the result
 * observable. Each new check cancels any that is still in flight, and a finished check only
 * reports if no newer check has replaced it.
 */
object ServerCheck {
    private const val TIMEOUT_MS = 5_000

    /**
     * SupervisorJob keeps one failed check from cancelling the scope; the IO dispatcher suits the
     * blocking connect.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _state = MutableStateFlow<ServerStatus>(ServerStatus.Unknown)
    val state: StateFlow<ServerStatus> = _state.asStateFlow()

    /** Probes the effective host of [settings]. */
    fun check(settings: AppSettings) {
        val host = settings.effectiveHost
        val address = formatAddress(host, ARENA_PORT)
        job?.cancel()
        // This is set before launching so the guard below recognises this check as the current
        // one.
        _state.value = ServerStatus.Checking(address)
        job = scope.launch {
            val started = System.nanoTime()
            val result = try {
                // Blocks for up to TIMEOUT_MS; use closes the socket on success and on failure.
                Socket().use { it.connect(InetSocketAddress(host, ARENA_PORT), TIMEOUT_MS) }
                // Converts nanoseconds to whole milliseconds, truncated: 12_900_000 ns gives 12.
                val millis = (System.nanoTime() - started) / 1_000_000
                AppLog.i("Server $address reachable ($millis ms)")
                ServerStatus.Reachable(address, millis)
            } catch (e: Exception) {
                // An exception's message can be null, so its class name is the last resort.
                val reason = when (e) {
                    is SocketTimeoutException -> "No answer"
                    is UnknownHostException -> "Unknown address"
                    is ConnectException -> "Connection refused"
                    else -> e.message ?: e.javaClass.simpleName
                }
                AppLog.w("Server $address not reachable: $reason")
                ServerStatus.Unreachable(address, reason)
            }
            // Only report if no newer check superseded this one.
            if (_state.value.let { it is ServerStatus.Checking && it.address == address }) {
                _state.value = result
            }
        }
    }

    /**
     * Setting Unknown also makes a still-running check drop its result.
     */
    fun reset() {
        job?.cancel()
        _state.value = ServerStatus.Unknown
    }
}
