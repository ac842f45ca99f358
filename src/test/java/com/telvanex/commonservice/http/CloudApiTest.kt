package com.telvanex.commonservice.http

import com.google.gson.JsonObject
import com.telvanex.commonservice.TestWatch
import com.telvanex.commonservice.model.ChatFileType
import com.telvanex.commonservice.model.http.BaseResponse
import com.telvanex.commonservice.model.http.GetContactListRepo
import com.telvanex.commonservice.model.http.NormalResponse
import com.telvanex.commonservice.model.http.content.GetContentReq
import com.telvanex.commonservice.model.http.file.UploadRepo
import com.telvanex.commonservice.modules.callbacks.ProgressListener
import com.telvanex.commonservice.modules.http.FileDownloader
import com.telvanex.commonservice.modules.http.FileUploader
import com.telvanex.commonservice.modules.http.FlowableFactory
import com.telvanex.commonservice.modules.http.XPHttpServiceExecutor
import com.telvanex.commonservice.modules.http.converter.CustomBodyConverter
import com.telvanex.commonservice.modules.http.converter.CustomBodyObservable
import com.telvanex.commonservice.waitFor
import com.telvanex.stubs.cloud.CloudStandIn
import io.reactivex.Observable
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class CloudApiTest {
    /**
     * Assigned in setUp before each test; reading it earlier throws, since it is lateinit.
     */
    private lateinit var cloud: CloudStandIn
    /**
     * Holds the upload source and the download copies; tearDown deletes the whole tree so files
     * from one test never reach the next.
     */
    private val dir = File("/sdcard/xpchatdata/test-transfer")

    @Before fun setUp() {
        cloud = TestWatch.setUp()
        TestWatch.init()
    }
    @After fun tearDown() {
        TestWatch.tearDown()
        dir.deleteRecursively()
    }

    /**
     * Runs the contact list call synchronously with no request body; the same push id goes to both
     * execute and getFlowable, and a non-null id leads to a push ack on /v2/fcm/result.
     */
    private fun contacts(pushId: String?) = runBlocking {
        XPHttpServiceExecutor.execute(pushId, null, FlowableFactory.getFlowable("/v2/contact/list", null, pushId))
    }

    /**
     * One signed call: the reply is parsed as GetContactListRepo, the IMEI reached the server, the
     * call's disposable is dropped, and the push is acked with code 200.
     */
    @Test
    fun signedRequestAnswersAsItsRepoAndAcksThePush() {
        // Exactly one contact, so data.single() below fails if the reply held more or none.
        cloud.contacts = listOf(mapOf("userId" to "u1", "name" to "Mum"))
        val repo = contacts("p42")
        assertTrue(repo is GetContactListRepo)
        assertEquals("S000001", repo.ckError)
        assertEquals("u1", (repo as GetContactListRepo).data.single().userId)
        // The stand-in checked the signature and read the IMEI from H-IMEI.
        assertEquals(TestWatch.IMEI, cloud.received.last { it.path == "/v2/contact/list" }.imei)
        // A non-zero count would mean the executor kept the subscription after the call completed.
        assertEquals(0, XPHttpServiceExecutor.disposables.size()) // the finished call is let go
        // The ack goes out after execute has returned, so it is polled instead of asserted at
        // once.
        waitFor("push ack") { cloud.received.any { it.path == "/v2/fcm/result" && it.pushId == "p42" && it.code == 200 } }
    }

    @Test
    fun failureCodeRevokedKeysAndNoNetwork() {
        // A ckError other than S000001 reaches the caller as the empty failure.
        val req = GetContentReq("no-such-cid")
        val failed = runBlocking { XPHttpServiceExecutor.execute(null, req, FlowableFactory.getFlowable("/v2/content/get", req, null)) }
        assertTrue(failed is NormalResponse)
        assertEquals("E000001", failed.ckError)
        // One body only: a failure code is returned as is, unlike the 401 below, which is retried.
        assertEquals(1, cloud.bodies("/v2/content/get").size)

        // HTTP 401: the watch inits again and retries the call once.
        val inits = cloud.received.count { it.path == CloudStandIn.INIT }
        // The count taken just before, compared after the call, proves exactly one extra init
        // happened for the retried call.
        cloud.revokeKeys()
        assertTrue(contacts(null) is GetContactListRepo)
        assertEquals(inits + 1, cloud.received.count { it.path == CloudStandIn.INIT })

        // No network: nothing goes out, the empty failure comes back at once.
        TestWatch.setNetwork(null)
        // Unchanged size afterwards proves no request at all, not even an init, went out.
        val sent = cloud.received.size
        val none = contacts(null)
        assertTrue(none is NormalResponse)
        assertEquals(sent, cloud.received.size)
    }

    @Test
    fun uploadThenDownloadGivesTheSameBytesWithProgress() {
        // The fixed seed gives the same 300,000 bytes on every run.
        val bytes = Random(4).nextBytes(300_000)
        val source = File(dir.apply { mkdirs() }, "voice_1.amr").apply { writeBytes(bytes) }
        val repo = runBlocking { FileUploader.execute(ChatFileType.VOICE.ordinal, source.path) }
        assertTrue("$repo", repo is UploadRepo)
        val fid = (repo as UploadRepo).fid
        assertEquals(ChatFileType.VOICE.ordinal, cloud.files[fid]!!.type)
        assertEquals(0, XPHttpServiceExecutor.disposables.size()) // the finished upload is let go

        // A thread-safe list, since onProgress may be called off the test thread.
        val progress = CopyOnWriteArrayList<Int>()
        val listener = object : ProgressListener() {
            override fun onProgress(p: Int) { progress.add(p) }
        }
        val file = runBlocking { FileDownloader.execute(cloud.fileUrl(fid), "copy.amr", dir.path, listener) }
        assertArrayEquals(bytes, file!!.readBytes())
        // The progress must report more than once, end at 100 and never go down.
        assertTrue("$progress", progress.size > 1 && progress.last() == 100 && progress.zipWithNext().all { (a, b) -> a <= b })

        // An unknown file is a failure (null), not an empty file.
        assertNull(runBlocking { FileDownloader.execute(cloud.fileUrl("nope"), "none", dir.path, listener) })
    }

    /**
     * Checks that CustomBodyConverter puts the fields beside the envelope into mData as the
     * requested type, and that CustomBodyObservable turns a non-success code into one error with
     * no completion.
     */
    @Test
    fun envelopePayloadParsesAsAskedAndAFailureCodeEndsTheCallOnce() {
        // Left without its closing brace so each case below appends its own fields and the brace.
        val envelope = """{"ckTid":"1","ckError":"S000001","ckMessage":"ok""""
        // Wraps the JSON text in a ResponseBody and runs the converter for the given target type.
        fun convert(type: Type, json: String) = CustomBodyConverter<Any>(type).convert(json.toResponseBody())
        // With the body {…,"id":5} and JsonObject as the type, mData holds a JsonObject whose id
        // is 5.
        assertEquals(5, (convert(JsonObject::class.java, "$envelope,\"id\":5}").mData as JsonObject)["id"].asInt)
        // With no field beyond the envelope and String as the type, mData comes back as an empty
        // string.
        assertEquals("S000001" to "", convert(String::class.java, "$envelope}").let { it.ckError to it.mData })
        // A 2xx reply with another code: that error, and no completion after it.
        CustomBodyObservable(Observable.just(Response.success(BaseResponse<Any>(ckError = "E000001")))).test()
            .assertError(CustomBodyObservable.DadaThrowable::class.java).assertNotComplete()
    }
}
