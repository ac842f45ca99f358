/*
 * Checks live tracking through the requests recorded by the CloudStandIn: status reports on
 * /v2/location/tracking/status and location reports on /v2/location, both keyed by push id. A
 * status of 1 follows a start and 2 follows a stop. round() gives a GPS fix and waits until
 * Position is in MODE_WAIT_TRACKING with GPS off and the wake lock released; each test needs this
 * before it fires the next LIVE_TRACKING alarm. Each test ends with push 1030 or the last round,
 * then Radios.waitIdle.
 */
package com.telvanex.commonservice.position

import com.google.gson.JsonParser
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.service.position.Position
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live tracking: push 1020 starts it, each LIVE_TRACKING alarm runs a round, 1030 or the round limit stops it. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var cloud: CloudStandIn
    private val tracking = "com.telvanex.action.LIVE_TRACKING"

    @Before
    fun setUp() {
        cloud = TestWatch.setUp()
        TestWatch.init()
        Radios.setUp()
    }

    @After
    fun tearDown() = TestWatch.tearDown()

    /**
     * Pairs each status report's push id with its status.
     */
    private fun statuses() = cloud.received.filter { it.path == "/v2/location/tracking/status" }
        .map { it.pushId to JsonParser.parseString(it.body).asJsonObject["status"].asInt }
    private fun reports() = cloud.received.filter { it.path == "/v2/location" }.map { it.pushId }

    /** A fix, its report, then the wait for the next alarm with GPS off and the wake lock let go. */
    private fun round(reports: Int) {
        Radios.gpsFix()
        waitFor("report $reports") { reports().size == reports }
        // Firing the alarm earlier would find a round still in progress.
        waitFor("the wait") { Position.mPositionMode == Position.MODE_WAIT_TRACKING && !Radios.gpsOn && !Radios.wakeLock.isHeld }
    }

    @Test
    fun trackingStartsRunsARoundAtEachAlarmAndStops() {
        Radios.push(1020, "t1")
        round(1)
        assertEquals(listOf("t1" to 1), statuses())
        val alarm = Radios.alarms(tracking).single()
        // The alarm's extra is "tracking_" plus the starting push id, and that becomes the push id
        // of later reports.
        assertEquals("tracking_t1", shadowOf(alarm.operation).savedIntent.getStringExtra("extra"))
        // The next round is due between 10 s and 24 s from now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 10000L..24000L)

        Radios.fire(tracking)
        round(2)
        assertEquals(listOf("t1", "tracking_t1"), reports())
        // One round counted, and the alarm was rescheduled, still only once.
        assertEquals(1 to 1, Position.mTrackingTimes to Radios.alarms(tracking).size)

        Radios.push(1030, "t2")
        waitFor("the stop") { statuses().size == 2 }
        assertEquals("t2" to 2, statuses()[1])
        // The stop cancels the pending LIVE_TRACKING alarm.
        assertTrue(Radios.alarms(tracking).isEmpty())
        Radios.waitIdle()
    }

    @Test
    fun trackingStopsByItselfAfterTheLastRound() {
        Radios.push(1020, "t3")
        round(1)
        // With the counter set to 77, the round fired next is the one that ends tracking.
        Position.mTrackingTimes = 77 // as after 77 rounds (~31 min): the next is the last
        Radios.fire(tracking)
        Radios.gpsFix()
        waitFor("the stop") { statuses().size == 2 }
        // The final round reports a stop itself, under the alarm's push id.
        assertEquals(listOf("t3" to 1, "tracking_t3" to 2), statuses())
        Radios.waitIdle()
        assertEquals(2, reports().size)
        assertTrue(Radios.alarms(tracking).isEmpty())
    }

    @Test
    fun aRoundAfterATimedOutOneGetsItsOwnTimeout() {
        Radios.push(1020, "t4")
        waitFor("the GPS request") { Radios.gpsOn }
        Radios.satellites(5) // no fix: the GPS wait (11 s, then 15 s with five satellites) outlasts the 24 s timeout
        // Waits until the first round's timeout job has completed.
        waitFor("the timeout", 30000) { Position.timeOut?.isCompleted == true }
        Radios.fire(tracking)
        // The next round starts a fresh, active timeout job.
        waitFor("a new timeout") { Position.timeOut?.isActive == true }
        round(1)
        Radios.push(1030, "t5")
        Radios.waitIdle()
    }

    @Test
    fun aPositionAskedOnceThenToTrackStartsTracking() {
        // A once position with no push id, then a start; the start still produces status 1 for t6.
        Position().run { executePosition(null, Position.MODE_ONCE); executePosition("t6", Position.MODE_START_TRACKING) }
        waitFor("the start") { statuses() == listOf("t6" to 1) }
        Radios.push(1030, "t7")
        Radios.waitIdle()
    }
}
