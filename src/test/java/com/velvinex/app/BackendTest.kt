/*
 * Each test runs against a local HTTPS server on a free port that queues every request it gets and
 * answers 200: paths ending in .png get the PNG bytes, and all other paths get an empty body.
 * Setup saves a base URL with that port and a user id, stores a bearer token and turns the screen
 * off before anything rings. The tests then fire a notification action or a broadcast and idle the
 * main looper so the receivers run. They read the queue to check the method, the path, the
 * Authorization header and the roomId in the JSON body.
 */
package com.velvinex.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.PowerManager

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Decline and Hang Up sent to the backend with the user's token, the saved base URL and the
 * ringing photo refresh, against a local HTTPS server: the surefire hosts file maps the API host
 * to 127.0.0.1, and the base URL saved carries the port.
 */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * One recorded exchange; authorization is null when the request had no Authorization header,
     * which the blank-token test asserts.
     */
    private class Request(val method: String, val path: String, val authorization: String?, val body: String)

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A blocking queue because the server's handler runs on the server's threads while the test
     * thread waits on it with a timed poll.
     */
    private val requests = LinkedBlockingQueue<Request>()
    private lateinit var server: HttpsServer

    @Before
    fun startServer() {
        val password = "testpass".toCharArray()
        // The one PKCS12 store is the server's key store and also the client's trust store, so the
        // client accepts the server's certificate; the password must open the store.
        val keys = KeyStore.getInstance("PKCS12").apply { BackendTest::class.java.getResourceAsStream("/api-tls.p12").use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null
            )
        }
        // Sets the default factory for HttpsURLConnection, so connections to the local server are
        // made with this TLS context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 0 lets the system choose a free port, which is read back later from server.address;
        // a backlog of 0 uses the system default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                requests += Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
                val reply = if (exchange.requestURI.path.endsWith(".png")) PNG else ByteArray(0)
                // A length of -1 tells HttpServer the response has no body; otherwise the exact
                // byte count is sent.
                exchange.sendResponseHeaders(200, if (reply.isEmpty()) -1 else reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
        // Saved with a trailing slash; savedBaseUrlIsKeptOnlyWhenHttpsOnTheApiHost expects
        // getApiBaseUrl to return the same URL without it.
        IncomingCallNotificationHelper.saveNativeConfig(app, "https://api.lumora.example:${server.address.port}/", "user-1")
        token("secret-token")
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The key carries Flutter's shared_preferences "flutter." prefix inside
     * FlutterSharedPreferences; commit() writes before returning, so the next request reads the
     * new token.
     */
    private fun token(value: String) =
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.velvinex_token", value).commit()

    /**
     * The avatar defaults to empty, so the server sees no photo request unless a test passes one.
     */
    private fun ring(avatar: String = "") =
        IncomingCallNotificationHelper.showIncomingCallNotification(app, "room-1", "u-9", "Ana", avatar, "video", "60")

    /**
     * send() only queues the broadcast; idling the main looper runs the receiver before the test
     * asserts.
     */
    private fun PendingIntent.sendAndIdle() {
        send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * poll returns null when the timeout passes, so the !! in assertPosted fails the test when no
     * request arrives.
     */
    private fun nextRequest(seconds: Long = 10) = requests.poll(seconds, TimeUnit.SECONDS)

    private fun assertPosted(path: String, authorization: String?) {
        val request = nextRequest()!!
        assertEquals("POST $path", "${request.method} ${request.path}")
        assertEquals(authorization, request.authorization)
        assertEquals("room-1", JSONObject(request.body).getString("roomId"))
    }

    @Test
    fun declineFromNotificationRejectsTheCallWithTheToken() {
        ring()
        // The decline PendingIntent is read from the CallStyle extras of the ringing notification.
        shadowOf(notifications).getNotification(99001)!!.extras
            .getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.sendAndIdle()
        // The ringing notification is gone before the request is checked; the POST itself is
        // awaited from the queue.
        assertNull(shadowOf(notifications).getNotification(99001))
        assertPosted("/api/v1/call/reject", "Bearer secret-token")
    }

    @Test
    fun hangUpFromNotificationEndsTheCallWithTheToken() {
        OngoingCallForegroundService.start(app, "room-1", "Ana", "", "video")
        runStartedOngoingService()
        shadowOf(notifications).getNotification(99003)!!.extras
            .getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!.sendAndIdle()
        assertFalse(OngoingCallForegroundService.isRunning)
        assertPosted("/api/v1/call/end", "Bearer secret-token")
    }

    @Test
    fun blankTokenSendsNoAuthorizationAndEmptyRoomSendsNothing() {
        // A token of only spaces counts as blank: the reject is still sent, but with no
        // Authorization header.
        token("   ")
        val decline = Intent(app, IncomingCallActionReceiver::class.java).setAction(IncomingCallNotificationHelper.ACTION_DECLINE)
        // Copies the base intent, so decline itself stays without a roomId for the second half of
        // the test.
        app.sendBroadcast(Intent(decline).putExtra("roomId", "room-1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertPosted("/api/v1/call/reject", null)

        ring()
        // A decline with no roomId still clears the ringing notification but posts nothing; the
        // one-second poll keeps this check short.
        app.sendBroadcast(decline)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(notifications).getNotification(99001))
        assertNull(nextRequest(seconds = 1))
    }

    @Test
    fun savedBaseUrlIsKeptOnlyWhenHttpsOnTheApiHost() {
        val port = server.address.port
        // The saved URL comes back without its trailing slash.
        assertEquals("https://api.lumora.example:$port", IncomingCallNotificationHelper.getApiBaseUrl(app))
        // A plain http scheme and a different host both make getApiBaseUrl fall back to the
        // default.
        for (url in listOf("http://api.lumora.example:$port", "https://other.example:$port")) {
            IncomingCallNotificationHelper.saveNativeConfig(app, url, "user-1")
            assertEquals(IncomingCallNotificationHelper.DEFAULT_API_BASE_URL, IncomingCallNotificationHelper.getApiBaseUrl(app))
        }
    }

    @Test
    fun callerPhotoUnderTheApiBaseRefreshesTheRingingNotification() {
        // The relative avatar path is fetched from the saved base URL, so the local server logs
        // the GET.
        ring(avatar = "/avatars/ana.png")
        assertEquals("GET /avatars/ana.png", nextRequest()!!.let { "${it.method} ${it.path}" })
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // The refresh happens off the test thread, so this loop polls every 20 ms for up to 10 s.
        // It stops when FLAG_ONLY_ALERT_ONCE appears on the ringing notification.
        while (shadowOf(notifications).getNotification(99001)!!.flags and Notification.FLAG_ONLY_ALERT_ONCE == 0) {
            check(System.nanoTime() < deadline) { "the ringing notification was not refreshed" }
            Thread.sleep(20)
        }
    }

    private companion object {
        /** A 1×1 PNG, as the server's caller photo. */
        val PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0
        )
    }
}
