/*
 * Runs the sync worker under WorkManager's test driver against a local HTTPS server that serves a
 * config and a 6 by 4 PNG, and checks each outcome a user or the chain would see. Before runSync,
 * a test edits config, configStatus or onImageRequest; the dispatcher reads these fields when each
 * request arrives. A success sets the wallpaper, writes a gallery entry, chimes, stores the hash
 * and enqueues a new work 60 minutes out. A failure either retries the same work or moves on to
 * the next run.
 */
package com.valvano.wallpaper.sync

import android.app.WallpaperManager
import android.content.Context
import android.provider.MediaStore.Images.Media
import androidx.work.WorkInfo
import androidx.work.testing.TestScheduler
import androidx.work.testing.WorkManagerTestInitHelper
import com.valvano.wallpaper.chain
import com.valvano.wallpaper.chimes
import com.valvano.wallpaper.config.HashValidator
import com.valvano.wallpaper.data.WallpaperPreferences
import com.valvano.wallpaper.runPendingSync
import com.valvano.wallpaper.testApp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The worker as WorkManager runs it, against the config host served on this machine. */
@RunWith(RobolectricTestRunner::class)
class WallpaperSyncWorkerTest {
    private val server = MockWebServer()
    /**
     * A real encoded PNG, so the wallpaper read back later can be checked as 6 by 4 and its
     * SHA-256 can go into the default config.
     */
    private val image = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    private val imageHash = HashValidator.sha256Hex(image)
    /**
     * Tests rewrite this with replace before runSync, and the dispatcher serves whatever it holds
     * at request time.
     */
    private var config = """{"imageUrl": "https://wallpaper-config.example/jessie", "hash": "$imageHash"}"""
    private var configStatus = 200
    /**
     * Called while the image request is being answered, so a test can act in the middle of the
     * download.
     */
    private var onImageRequest = {}
    private lateinit var chimes: List<ShadowMediaPlayer>
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = testApp()
        // The path is relative to the working directory, so tests need to run from the directory
        // that holds stubs/config-server with the certificate and key.
        val dir = File("stubs/config-server")
        val held = HeldCertificate.decode(File(dir, "cert.pem").readText() + File(dir, "key.pem").readText())
        // false leaves tunnel-proxy mode off, so the server answers TLS directly.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            // Any other path gets a 404. The image's Content-Type is upper-case and carries a
            // parameter, and the success test still expects that image to become the wallpaper.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/wallpaper-server/main/server.json" -> MockResponse().setResponseCode(configStatus).setBody(config)
                "/jessie" -> MockResponse().also { onImageRequest() }.setHeader("Content-Type", "image/PNG; q=1").setBody(Buffer().write(image))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Listens on loopback port 443 so that https urls without a port reach this server.
        // Binding a port below 1024 can need extra rights on some hosts.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        // Registered fresh in each setUp, so each test starts with an empty list of players.
        chimes = chimes(context)
    }

    /**
     * Frees port 443 for the next test's server.
     */
    @After
    fun tearDown() = server.shutdown()

    /** Runs the sync that launch enqueues; returns its id and what the chain then holds. */
    private fun runSync(): Pair<UUID, List<WorkInfo>> {
        // Bootstrap enqueues the first sync with no delay. runPendingSync then marks its delay and
        // constraints as met and waits until it leaves RUNNING.
        WallpaperScheduler.bootstrap(context)
        return runPendingSync(context) to chain(context)
    }

    /**
     * A finished run replaces itself: the chain holds a single new work, not the one that ran,
     * with a 60-minute delay.
     */
    private fun assertNextRunIn60Minutes(ran: UUID, chain: List<WorkInfo>) {
        val next = chain.single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        assertNotEquals(ran, next.id)
        assertEquals(TimeUnit.MINUTES.toMillis(60), next.initialDelayMillis)
    }

    /**
     * A retry keeps the same id in the chain, back in ENQUEUED with one attempt counted.
     */
    private fun assertRetried(ran: UUID, chain: List<WorkInfo>) {
        val retry = chain.single()
        assertEquals(ran, retry.id)
        assertEquals(WorkInfo.State.ENQUEUED, retry.state)
        assertEquals(1, retry.runAttemptCount)
    }

    private fun wallpaper() =
        shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)

    /**
     * Null while no hash has been stored.
     */
    private fun storedHash() = runBlocking { WallpaperPreferences(context).lastAppliedHash.first() }

    @Test
    fun newConfigSavesSetsChimesAndSchedulesNextRun() {
        val (ran, chain) = runSync()

        assertEquals(6 to 4, wallpaper()!!.let { it.width to it.height })
        val resolver = shadowOf(context.contentResolver)
        val inserted = resolver.insertStatements.single().contentValues
        // Inserted as pending, then updated to 0, so the gallery hides the entry until its file is
        // written.
        assertEquals(1, inserted.getAsInteger(Media.IS_PENDING))
        // Expected name: a prefix, an 8-digit date, a 6-digit time, then the first 8 hash
        // characters, the same cut AppLog.hashPreview makes.
        assertTrue(Regex("jessie_\\d{8}_\\d{6}_${imageHash.take(8)}\\.png").matches(inserted.getAsString(Media.DISPLAY_NAME)))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
        assertEquals(ShadowMediaPlayer.State.STARTED, chimes.single().state)
        assertEquals(imageHash, storedHash())
        assertNextRunIn60Minutes(ran, chain)
    }

    @Test
    fun unchangedHashDownloadsNothing() {
        runBlocking { WallpaperPreferences(context).setLastAppliedHash(imageHash) }

        val (ran, chain) = runSync()

        // One request means only the config was fetched; a matching stored hash skips the
        // download.
        assertEquals(1, server.requestCount)
        assertNull(wallpaper())
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
        assertNextRunIn60Minutes(ran, chain)
    }

    @Test
    fun hashMismatchDeletesTheEntryAndRetries() {
        // Sixty-four zeros still parse as a hash but do not match the downloaded image, so the
        // check after the download fails.
        config = config.replace(imageHash, "0".repeat(64))

        val (ran, chain) = runSync()

        // The half-written gallery entry is deleted, and no hash or wallpaper is kept.
        assertEquals(1, shadowOf(context.contentResolver).deleteStatements.size)
        assertNull(storedHash())
        assertNull(wallpaper())
        assertRetried(ran, chain)
    }

    @Test
    fun configHttpErrorRetries() {
        // A 500 from the config host leads to a retry, not a skip to the next run.
        configStatus = 500

        val (ran, chain) = runSync()

        assertRetried(ran, chain)
    }

    @Test
    fun plainHttpImageUrlIsRefusedAndTheChainGoesOn() {
        config = config.replace("https://", "http://")

        val (ran, chain) = runSync()

        // Only the config was requested: the http image url is refused before any download, and
        // the chain moves on as it does after a success.
        assertEquals(1, server.requestCount)
        assertNull(wallpaper())
        assertNextRunIn60Minutes(ran, chain)
    }

    @Test
    fun stopMidDownloadLeavesTheRerunToWorkManager() {
        WallpaperScheduler.bootstrap(context)
        val sync = chain(context).single().id
        // Stops the run as WorkManager's scheduler does when the network constraint goes.
        onImageRequest = {
            onImageRequest = {}
            (WorkManagerTestInitHelper.getTestDriver(context) as TestScheduler).cancel(sync.toString())
        }

        // Returns once the cancelled run leaves RUNNING, which can come before the worker's
        // coroutine has stopped.
        runPendingSync(context)
        // The stopped run goes on to its next suspension point, past the chime; let it end there.
        Thread.sleep(1_000)

        // A stop is not counted as the work failing: WorkManager puts the same id back into
        // ENQUEUED with one attempt recorded.
        assertRetried(sync, chain(context))
    }
}
