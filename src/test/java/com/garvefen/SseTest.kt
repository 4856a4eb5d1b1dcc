/*
 * Robolectric tests for SseService from end to end. A MockWebServer on a fixed port streams two
 * events. The test checks that starting the app with a token launches the service, that each event
 * becomes a notification carrying its data, and that the bearer token is sent. Without a token,
 * neither the app nor a directly started service opens a connection.
 */
package com.garvefen

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.garvefen.sse.SseService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SseTest {
    private val server = MockWebServer()
    private val app get() = shadowOf(TestApp.context)

    @Before fun setUp() = server.start(18765) // the port that src/test/res gives sse_url

    @After fun tearDown() = server.shutdown()

    @Test
    fun eventsShowAsNotificationsUntilThePageStopsTheService() {
        // Posting notifications requires this runtime permission on recent Android versions, so it
        // is granted first.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("data: 作业已批改\n\ndata: 明天交作文\n\n"))
        val activity = TestApp.start(token = "T1").get()
        val started = app.nextStartedService
        assertEquals(SseService::class.java.name, started.component!!.className)
        // Robolectric records the start without running the service, so the test builds it from
        // the captured intent and calls onStartCommand itself.
        val service = Robolectric.buildService(SseService::class.java, started).create().startCommand(0, 1)

        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Events are delivered asynchronously, so the test waits until both notifications exist
        // before comparing their texts.
        TestApp.waitFor { manager.allNotifications.size >= 2 }
        assertEquals(listOf("作业已批改", "明天交作文"),
            manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        assertEquals("Bearer T1", server.takeRequest().getHeader("Authorization"))

        TestApp.bridge(activity).stopSseService()
        TestApp.idle()
        assertEquals(SseService::class.java.name, app.nextStoppedService.component!!.className)
        // Destroying the service cancels its stream, so no connection stays open past this test.
        service.destroy()
    }

    @Test
    fun withoutTokenNothingConnects() {
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestApp.start()
        assertNull(app.nextStartedService)
        // A direct start still stops itself immediately because no token is stored, and the server
        // sees no request.
        val service = Robolectric.buildService(SseService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, server.requestCount)
    }
}
