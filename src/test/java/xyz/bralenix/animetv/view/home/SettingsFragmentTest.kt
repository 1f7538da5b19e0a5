/*
 * Tests SettingsFragment row by row inside a bare BaseActivity: sign-in, the UI mode and source
 * pickers, the download provider switch, Drive backup and restore, and FirebaseDatabaseAccount's
 * VIP duration check. open() replaces any earlier fragment, so each call re-reads stored settings.
 * click performs a row's action and returns the newest MaterialDialog, and press taps a dialog
 * button and idles the main looper so its effects are visible. The Drive folder is a JUnit
 * temporary folder passed through a system property. Every test signs out of Firebase and Drive
 * afterwards, so signed-in state never carries into the next test.
 */
package xyz.bralenix.animetv.view.home

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.isItemChecked
import com.afollestad.materialdialogs.list.toggleItemChecked
import com.firebase.ui.auth.SignInStandInActivity
import com.google.drive.Drive
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.AnimeLoader
import unnamed.allSources
import unnamed.animeSourceManualConfig
import unnamed.downloader
import unnamed.emailSyncGoogleDrive
import unnamed.ignoreSourcesPlay
import unnamed.uiMode
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.databackupservice.SyncGoogleDriveService
import xyz.bralenix.animetv.downloadmanager.wrapper.DownloadProvider
import xyz.bralenix.animetv.utils.FirebaseDatabaseAccount
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.GoogleLoginActivity
import xyz.bralenix.animetv.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsFragmentTest {
    @get:Rule
    val driveFolder = TemporaryFolder()

    private lateinit var host: BaseActivity
    private lateinit var fragment: SettingsFragment

    @Before
    fun setUp() {
        // drive.dir is set before anything reaches Drive, so backups land in this test's temporary
        // folder, where the Drive sync test looks for them.
        System.setProperty("drive.dir", driveFolder.root.path)
        host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        Drive.signOut()
    }

    private fun open() {
        fragment = SettingsFragment()
        // replace rather than add lets a test call open() twice, as the user row test does, with
        // only the newest fragment attached.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    }

    private fun row(key: String): Preference = fragment.findPreference(key)!!

    private fun click(key: String): MaterialDialog {
        row(key).performClick()
        // The newest dialog is taken as the one the click opened; if the row opens none, an
        // earlier dialog is returned.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun MaterialDialog.press(button: WhichButton) {
        getActionButton(button).performClick()
        // Idling runs what the button's callback posted, so stored values and row summaries are
        // updated before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun userRowStartsSignInThenShowsTheSignedInUser() {
        open()
        assertEquals(host.getString(R.string.user_login_summary), row("user_login").title)
        row("user_login").performClick()
        // The row starts sign-in for a result, identified here by the intent's action.
        assertEquals(SignInStandInActivity.ACTION_SIGN_IN, shadowOf(host).nextStartedActivityForResult.intent.action)

        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u1", "Lan", "lan@example.com", null))
        // The fragment is rebuilt after the user is set, and the row then shows the display name
        // as title and the email as summary.
        open()
        assertEquals("Lan", row("user_login").title)
        assertEquals("lan@example.com", row("user_login").summary)
    }

    @Test
    fun uiModeRowsMapToStoredModesBothWays() {
        uiMode = 0
        open()
        val uiModeRow = row("ui_mode")
        // Stored mode 0 shows as auto night mode and is item 2 in the dialog.
        assertEquals(host.getString(R.string.auto_night_mode), uiModeRow.summary)

        val dialog = click("ui_mode")
        assertTrue(dialog.isItemChecked(2))
        dialog.checkItem(1)
        dialog.press(WhichButton.POSITIVE)

        // Item 1 is stored as mode 2 and shown as night mode on; dialog positions and stored
        // values differ, so the test checks the mapping both ways.
        assertEquals(2, uiMode)
        assertEquals(host.getString(R.string.night_mode_on), uiModeRow.summary)
    }

    @Test
    fun playerSourcesDialogIgnoresExactlyTheUncheckedSources() {
        // Source codes in AnimeLoader.sources order, which the dialog's item indices follow: item
        // 1 being unchecked matches sources[1] being ignored.
        val sources = AnimeLoader.sources.map { it.animeSourceCode }
        ignoreSourcesPlay = listOf(sources[1])
        open()
        // {count_source} is filled with the number of sources that play, not the number ignored:
        // with one ignored, it shows sources.size - 1.
        val summary = { count: Int -> host.getString(R.string.summary_setting_ignore_sources_play).replace("{count_source}", count.toString()) }
        assertEquals(summary(sources.size - 1), row("choose_sources_player").summary)

        val dialog = click("choose_sources_player")
        assertFalse(dialog.isItemChecked(1))
        dialog.toggleItemChecked(0)
        // These toggles uncheck source 0 and recheck source 1, so afterwards only sources[0] is
        // ignored and the count shown is again size - 1.
        dialog.toggleItemChecked(1)
        dialog.press(WhichButton.POSITIVE)

        assertEquals(listOf(sources[0]), ignoreSourcesPlay)
        assertEquals(summary(sources.size - 1), row("choose_sources_player").summary)
    }

    @Test
    fun restartIsOfferedOnlyWhenTheManualSourceChanged() {
        open()
        row("auto_pick_anime_source").performClick()
        // After the auto pick row is clicked, the manual row is enabled.
        assertTrue(row("manual_pick_anime_source").isEnabled)

        val unchanged = click("manual_pick_anime_source")
        unchanged.press(WhichButton.POSITIVE)
        // Confirming without a change opens no new dialog: the latest dialog is still the picker
        // itself.
        assertSame(unchanged, ShadowDialog.getLatestDialog())

        // The first source that differs from the current manual one guarantees that the choice
        // below is a change.
        val other = allSources.indexOfFirst { it != animeSourceManualConfig }
        val changed = click("manual_pick_anime_source")
        changed.checkItem(other)
        changed.press(WhichButton.POSITIVE)

        assertEquals(allSources[other], animeSourceManualConfig)
        val restart = ShadowDialog.getLatestDialog() as MaterialDialog
        // A new dialog after the change is the restart offer, with restart_now on its positive
        // button.
        assertNotSame(changed, restart)
        assertEquals(host.getString(R.string.restart_now), restart.getActionButton(WhichButton.POSITIVE).text.toString())
    }

    @Test
    fun changingToAdmDisablesTheWifiAndChargingRowsAndOffersToInstallIt() {
        open()
        assertTrue(row("only_download_over_wifi").isEnabled)
        assertTrue(row("require_charging_when_download").isEnabled)

        val dialog = click("change_download_provider")
        // Items follow DownloadProvider's declaration order, so ADM's ordinal is its position in
        // the list.
        dialog.checkItem(DownloadProvider.ADM.ordinal)
        dialog.press(WhichButton.POSITIVE)

        assertEquals(DownloadProvider.ADM, downloader)
        assertEquals("ADM", row("change_download_provider").summary)
        assertFalse(row("only_download_over_wifi").isEnabled)
        assertFalse(row("require_charging_when_download").isEnabled)
        // ADM is not installed here, so its store page opens.
        assertEquals("market://details?id=com.dv.adm", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun driveSyncLogsInRestoresFromDriveAndBacksUp() {
        // Signing in to Drive beforehand lets the login screen below finish with RESULT_OK and
        // store this email.
        Drive.signIn("lan@example.com")
        open()
        (row("sync_drive") as SwitchPreference).performClick()
        // Turning the switch on starts GoogleLoginActivity for a result rather than syncing at
        // once.
        val login = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(GoogleLoginActivity::class.java.name, login.component?.className)

        val loginScreen = Robolectric.buildActivity(GoogleLoginActivity::class.java, login).setup().get()
        assertEquals(RESULT_OK, shadowOf(loginScreen).resultCode)
        assertEquals("lan@example.com", emailSyncGoogleDrive)
        // receiveResult feeds RESULT_OK back to the host, which then shows the email as summary
        // and starts both Firebase sign-in and a restore from Drive.
        shadowOf(host).receiveResult(login, RESULT_OK, null)
        assertEquals("lan@example.com", row("sync_drive").summary)
        // Nobody is signed in to Firebase yet, so its sign-in starts as well.
        assertEquals(SignInStandInActivity.ACTION_SIGN_IN, shadowOf(host).nextStartedActivityForResult.intent.action)
        val restore = shadowOf(host).nextStartedService
        assertEquals(SyncGoogleDriveService.ACTION_SYNC_FROM_GOOGLE_DRIVE, restore.action)

        // A small database file serves as the content to back up; its directory may not exist yet,
        // hence mkdirs.
        val database = host.getDatabasePath("anime.db").apply { parentFile!!.mkdirs(); writeText("favourites") }
        runService(Intent(host, SyncGoogleDriveService::class.java).setAction(SyncGoogleDriveService.ACTION_SYNC_TO_GOOGLE_DRIVE))
        assertTrue(File(driveFolder.root, "lan@example.com/anime.db").isFile)
        database.delete()
        // Backup copies anime.db under the account's email in the Drive folder; after the local
        // copy is deleted, the saved restore intent brings back the same text.
        runService(restore)
        assertEquals("favourites", database.readText())
    }

    private fun runService(intent: Intent) {
        // create and then startCommand run the service as the system would; the test then waits up
        // to 10 s for stopSelf, which marks its work as done.
        val service = Robolectric.buildService(SyncGoogleDriveService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil("the service to stop", TimeUnit.SECONDS.toMillis(10)) { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun vipLastsForItsPackLengthFromThePurchase() {
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("u2", "Lan", "lan@example.com", null))
        val account = FirebaseDatabaseAccount()
        // Saves a purchase of the given type made daysAgo days back, then reads the status through
        // the callback; null means the callback never answered.
        fun vip(type: String, daysAgo: Long): Boolean? {
            account.saveVipPurchase(type, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))
            var result: Boolean? = null
            account.checkVipStatus { result = it }
            shadowOf(Looper.getMainLooper()).idle()
            return result
        }
        // sub_1m lasts about a month: VIP at 29 days, not at 31. sub_6m still holds at 179 days,
        // sub_1y has lapsed at 366, lifetime holds at 4000, and an unknown type is never VIP.
        assertEquals(true, vip("sub_1m", 29))
        assertEquals(false, vip("sub_1m", 31))
        assertEquals(true, vip("sub_6m", 179))
        assertEquals(false, vip("sub_1y", 366))
        assertEquals(true, vip("lifetime", 4000))
        assertEquals(false, vip("unknown", 0))

        FirebaseAuth.getInstance().signOut()
        var signedOut: Boolean? = null
        FirebaseDatabaseAccount().checkVipStatus { signedOut = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Signed out, checkVipStatus gives no answer at all, so the result stays null rather than
        // false.
        assertNull(signedOut)
    }
}
