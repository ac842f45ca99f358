package com.telvanex.commonservice.ota

import android.net.ConnectivityManager
import com.quatelix.ota.main.RsUiStage
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.modules.OtaStatus
import com.telvanex.commonservice.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaDownloadTest {
    private val stages = OtaWatch.Stages()

    @After
    fun tearDown() = OtaWatch.tearDown()

    /**
     * A new version with autodl 1 downloads on Wi-Fi. Wi-Fi goes in the middle (the link is
     * reset): the download pauses until Wi-Fi is back, then goes on from where it stopped (Range),
     * is checked against icv and reported (1601).
     */
    @Test
    fun downloadPausesWithoutWifiAndResumesWithRange() {
        val server = OtaWatch.setUp { cutAfter = 100_000 }
        stages.register()
        waitFor("the first part", 20000) { OtaWatch.file().length() == 100_000L }
        OtaWatch.wifiOff()
        server.release()
        waitFor("paused without Wi-Fi", 20000) { stages.last() == OtaStatus.NEED_WIFI && server.downloads.size == 2 }
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        OtaWatch.waitDownloaded(stages)
        assertEquals(listOf("", "bytes=100000-300000"), server.downloads)
        assertArrayEquals(OtaWatch.firmware, OtaWatch.file().readBytes())
        assertEquals(51, RsUiStage.getInstance().getUIStage())
    }

    /** A download that fails its MD5 is reported (1606) and dropped; the retry on Wi-Fi fetches it whole. */
    @Test
    fun md5MismatchIsReportedAndTheRetryDownloadsAgain() {
        val server = OtaWatch.setUp { corruptNext = true }
        stages.register()
        waitFor("MD5 mismatch", 20000) { stages.seen.lastOrNull() == (OtaStatus.DOWNLOAD_FAIL to 1606) && 1606 in server.reports }
        assertFalse(OtaWatch.file().exists())
        TestWatch.setNetwork(ConnectivityManager.TYPE_WIFI)
        OtaWatch.waitDownloaded(stages)
        assertEquals(listOf("", ""), server.downloads)
        assertArrayEquals(OtaWatch.firmware, OtaWatch.file().readBytes())
    }
}
