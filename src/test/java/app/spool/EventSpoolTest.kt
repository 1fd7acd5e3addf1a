/*
 * Tests EventSpool, built over AtomicFileStore and EncryptedSnapshotStore, with a clock lambda
 * that reads the mutable now field; tests move time by assigning now. event() builds events whose
 * age shifts both the wire timestamp and the sequence back from now, and ids() reads the ids in
 * peek order. A reload is tested by building a second spool over the same file and calling load.
 * setUp installs the keystore stub and deletes both the key alias and the file, so each test
 * starts with no key and no snapshot.
 */
package app.spool

import java.io.File
import java.security.KeyStore
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider
import telemetry.EventName
import telemetry2.ChannelBinding
import telemetry2.DeferredReason
import telemetry2.DurabilityMode
import telemetry2.DurabilityMode.BestEffort
import telemetry2.DurabilityMode.MustDeliver
import telemetry2.DurabilityMode.SendIfCheap
import telemetry2.PrivateFields
import telemetry2.StoredTelemetryEvent
import telemetry2.TelemetryDimensions
import telemetry2.TelemetryWireEvent

/** The encrypted event spool: persist, reload, expiry, limits, recovery, peek order. */
@RunWith(RobolectricTestRunner::class)
class EventSpoolTest {
    /**
     * Fixed start instant; tests advance it past the age limits to trigger pruning and
     * private-field stripping.
     */
    private var now = 1_700_000_000_000L
    /**
     * Every spool a test builds uses this path, so a new spool reads what the previous one wrote.
     */
    private val file = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "spool.bin")
    private val dims = TelemetryDimensions("0.2.3", "maven", "app", "1.0", "15", 35, "m", "b", "d", "phone", null, "uv")

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        keyStore().deleteEntry(ALIAS)
        file.delete()
    }

    /**
     * Reinstalls the provider after each test, because one test removes it from Security.
     */
    @After
    fun restoreProvider() = AndroidKeyStoreProvider.install()

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The clock lambda reads now on each call, so changes to now after construction take effect.
     */
    private fun spool() = EventSpool(AtomicFileStore(file), EncryptedSnapshotStore(AesKeyProvider())) { now }

    /**
     * ageMs moves both the wire timestamp and the sequence back from now, which sets expiry age
     * and oldest-first order; ticket goes into the private fields and api into a public field.
     */
    private fun event(id: String, ageMs: Long = 0, mode: DurabilityMode = BestEffort, ticket: String? = null, api: String? = null) =
        StoredTelemetryEvent(
            wire = TelemetryWireEvent(EventName.Initialize, id, now - ageMs, "init-1", api = api, priority = mode,
                privateFields = PrivateFields(ticket)),
            telemetrySessionId = "s1", sequence = now - ageMs, dimensions = dims, channelId = null,
            channelBinding = ChannelBinding.Unbound, recordedAtMillis = 0)

    private fun ids(spool: EventSpool) = spool.peek().events.map { it.wire.eventId }

    @Test
    fun eventsPersistEncryptedAndReload() {
        val spool = spool()
        assertEquals(MutationStatus.Persisted, spool.append(event("a", ticket = "secret-ticket")).status)
        assertTrue(spool.append(event("b", ageMs = 5)).inputEventPersisted)
        val bytes = file.readBytes()
        // The file starts with a fixed four-character ASCII header, and the ticket never shows in
        // its raw bytes, so it is stored encrypted.
        assertEquals("HOTM", String(bytes, 0, 4, Charsets.US_ASCII))
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("secret-ticket"))
        val admittedAt = now
        now += 1_000
        val reloaded = spool()
        assertEquals(SpoolLoadResult(LoadStatus.Loaded, 2), reloaded.load())
        val a = reloaded.peek().events.single { it.wire.eventId == "a" }
        assertEquals("secret-ticket", a.wire.privateFields.ticket)
        // The private-field expiry is fixed at admission: the admission time plus
        // MAX_PRIVATE_TELEMETRY_AGE_MILLIS, not the reload time 1_000 ms later.
        assertEquals(admittedAt + SpoolLimits.MAX_PRIVATE_TELEMETRY_AGE_MILLIS, a.wire.privateFieldsExpireAtMs)
    }

    @Test
    fun failedWriteRollsBackAndFallsBackToMemory() {
        val spool = spool()
        spool.append(event("a"))
        // With the provider gone, encrypting the next snapshot fails: the append is rolled back,
        // so only "a" remains, and the result asks the caller to keep the event in memory.
        Security.removeProvider("AndroidKeyStore")
        val result = spool.append(event("b"))
        assertEquals(MutationStatus.PersistenceUnavailable, result.status)
        assertTrue(result.fallbackToMemory)
        assertEquals(listOf("a"), ids(spool))
    }

    @Test
    fun expiredEventsAndPrivateFieldsArePruned() {
        val spool = spool()
        // An event older than MAX_AGE_MILLIS is refused at append, and a MemoryOnly event is never
        // written.
        assertEquals(MutationStatus.RejectedExpired, spool.append(event("old", SpoolLimits.MAX_AGE_MILLIS + 1)).status)
        assertEquals(MutationStatus.RejectedMemoryOnly, spool.append(event("mem", mode = DurabilityMode.MemoryOnly)).status)
        val t0 = now
        spool.append(event("a", ticket = "t"))
        spool.append(event("b", ageMs = 1_000))
        // One millisecond past the private-field age, peek strips the ticket from "a", the only
        // event that has one, so the third delta count is 1 and both events stay.
        now = t0 + SpoolLimits.MAX_PRIVATE_TELEMETRY_AGE_MILLIS + 1
        val stripped = spool.peek()
        assertEquals(SpoolMaintenanceDelta(0, 0, 1), stripped.maintenance)
        assertTrue(stripped.events.all { it.wire.privateFields.isEmpty() })
        // At t0 + MAX_AGE_MILLIS, "b" (1_000 ms older than t0) is past the age limit and is
        // dropped, while "a" sits exactly at the limit and stays; the fresh spool then reloads
        // only "a", so the prune was saved.
        now = t0 + SpoolLimits.MAX_AGE_MILLIS
        assertEquals(SpoolMaintenanceDelta(1, 0, 0), spool.peek().maintenance)
        assertEquals(listOf("a"), ids(spool()))
    }

    @Test
    fun countLimitEvictsLowestRankThenOldest() {
        // 498 BestEffort events plus two SendIfCheap ones make 500, which the load fills the spool
        // with.
        val seeded = MutableList(498) { event("best-$it", ageMs = 10_000L + it) }
        seeded += event("cheap-old", ageMs = 5_000, mode = SendIfCheap)
        seeded += event("cheap-new", ageMs = 1, mode = SendIfCheap)
        // Writes the snapshot through the same encryption and file store the spool uses, skipping
        // append and its limits.
        AtomicFileStore(file).write(EncryptedSnapshotStore(AesKeyProvider()).encrypt(SnapshotJson.encodeEvents(seeded))!!)
        val spool = spool()
        assertEquals(500, spool.load().recoveredEvents)
        // The MustDeliver append goes over the count and evicts one event: from the lowest-ranked
        // SendIfCheap pair the older one goes, so "cheap-old" is dropped and "cheap-new" stays.
        assertEquals(SpoolMaintenanceDelta(0, 1, 0), spool.append(event("must", mode = MustDeliver)).maintenance)
        val ids = ids(spool)
        assertEquals(500, ids.size)
        assertFalse("cheap-old" in ids)
        assertTrue("cheap-new" in ids && "must" in ids)
    }

    @Test
    fun sizeLimitStripsPrivateFieldsBeforeEvicting() {
        val spool = spool()
        // Each 40_000-character payload is large enough that twelve fit and the thirteenth pushes
        // the snapshot over the size limit.
        val big = "x".repeat(40_000)
        repeat(12) { spool.append(event("p$it", ageMs = 100L - it, ticket = big)) }
        // When tickets carry the bulk, the spool strips the private fields of the oldest event, p0
        // (age 100), and keeps all 13 events instead of evicting one.
        assertEquals(SpoolMaintenanceDelta(0, 0, 1), spool.append(event("p12", ticket = big)).maintenance)
        val kept = spool.peek().events
        assertEquals(13, kept.size)
        assertEquals(listOf("p0"), kept.filter { it.wire.privateFields.isEmpty() }.map { it.wire.eventId })
        spool.reset()
        // When the bulk sits in the public api field, stripping private fields frees nothing, so
        // the oldest event, q0, is evicted.
        repeat(12) { spool.append(event("q$it", ageMs = 100L - it, api = big)) }
        assertEquals(SpoolMaintenanceDelta(0, 1, 0), spool.append(event("q12", api = big)).maintenance)
        assertFalse("q0" in ids(spool))
        // The file stays within 524_288 bytes, which is 512 KiB.
        assertTrue(file.length() <= 524_288)
    }

    @Test
    fun corruptFileLostKeyAndUnreadableFileRecover() {
        // 100 bytes of a repeated value do not parse as a snapshot, so load deletes the file and
        // reports it as corrupt.
        file.writeBytes(ByteArray(100) { 7 })
        assertEquals(LoadStatus.CorruptDeleted, spool().load().status)
        assertFalse(file.exists())
        spool().append(event("a"))
        val good = file.readBytes()
        // Changing the last byte of a valid file makes decryption fail, which is also reported as
        // corrupt.
        file.writeBytes(good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertEquals(LoadStatus.CorruptDeleted, spool().load().status)
        file.writeBytes(good)
        // With the key gone, the intact file cannot be decrypted; load reports KeyLostDeleted and
        // removes it.
        keyStore().deleteEntry(ALIAS)
        assertEquals(LoadStatus.KeyLostDeleted, spool().load().status)
        assertFalse(file.exists())
        // A directory at the file path makes reads fail with IoFailure and appends fail with
        // PersistenceUnavailable; the test deletes it afterwards so later tests start clean.
        file.mkdirs()
        val unreadable = spool()
        assertEquals(LoadStatus.IoFailure, unreadable.load().status)
        assertEquals(MutationStatus.PersistenceUnavailable, unreadable.append(event("b")).status)
        file.delete()
    }

    @Test
    fun peekHandsOutMostImportantFirstAndUploadSideEditsPersist() {
        val spool = spool()
        spool.append(event("cheap", ageMs = 30, mode = SendIfCheap))
        spool.append(event("best", ageMs = 20))
        spool.append(event("must-new", ageMs = 10, mode = MustDeliver))
        spool.append(event("must-old", ageMs = 40, mode = MustDeliver))
        // peek(3) puts MustDeliver first, oldest first within a mode (must-old at age 40 before
        // must-new at age 10), then BestEffort; the SendIfCheap event falls outside the three.
        assertEquals(listOf("must-old", "must-new", "best"), spool.peek(3).events.map { it.wire.eventId })
        assertEquals(4, spool.peek().events.size)
        // removeEvents and setReason are written to the file, so a fresh spool sees both the
        // removal and the Network reason.
        spool.removeEvents(setOf("must-old", "cheap"))
        spool.setReason(setOf("best"), DeferredReason.Network)
        val reloaded = spool().peek().events
        assertEquals(listOf("must-new", "best"), reloaded.map { it.wire.eventId })
        assertEquals(DeferredReason.Network, reloaded[1].deferredReason)
    }

    private companion object {
        /**
         * Keystore alias of the spool's AES key; setUp deletes it so each test generates a new
         * key.
         */
        const val ALIAS = "cn.zalterio.opensdk.telemetry.aes.v1"
    }
}
