/*
 * Builds the app's settings screen from an XML preference resource and wires each preference to a
 * handler that opens a dialog, launches another activity, or writes a shared config value such as
 * uiMode, animeSourceManualConfig, ignoreSourcesPlay or downloader. onCreatePreferences inflates
 * the XML and then runs a setup method per feature; each setup reads current values into summaries
 * and attaches listeners. Google Drive sync runs through two chained activity results: the switch
 * starts the login activity, whose success may trigger a sign-in screen, and the sign-in result
 * refreshes the user row and requests a sync. Several dialogs re-run their setup method on close
 * so the summaries show the new values.
 */
package xyz.bralenix.animetv.view.home

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.bumptech.glide.Glide
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import unnamed.AnimeLoader
import unnamed.AppConfig
import com.bumptech.glide.request.target.CustomTarget
import unnamed.Dimens
import unnamed.DownloadPathHelper
import de.cketti.mailto.EmailIntentBuilder
import unnamed.PermissionHelper
import permissions.dispatcher.PermissionRequest
import unnamed.SyncHelper
import com.bumptech.glide.request.transition.Transition
import unnamed.allSources
import unnamed.animeSourceManualConfig
import unnamed.downloader
import unnamed.emailSyncGoogleDrive
import unnamed.ignoreSourcesPlay
import unnamed.uiMode
import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.databackupservice.SyncGoogleDriveService
import xyz.bralenix.animetv.downloadmanager.DownloadManager
import xyz.bralenix.animetv.downloadmanager.wrapper.ADM
import xyz.bralenix.animetv.downloadmanager.wrapper.DownloadProvider
import xyz.bralenix.animetv.model.AnimeSource
import xyz.bralenix.animetv.view.GoogleLoginActivity

/**
 * Registers itself as a shared-preference change listener only between onResume and onPause, so
 * the no-op callback below is never attached while the fragment is paused.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in setupLoginGooglePreference during onCreatePreferences; onLoginResult reads it,
     * so that setup must have run before any login result arrives.
     */
    lateinit var preferenceLoginGoogle: SwitchPreference

    /**
     * Created as a property initializer so the launcher is registered while the fragment is being
     * constructed, which registerForActivityResult requires; its result is handled by
     * onGoogleDriveResult.
     */
    val signInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            onGoogleDriveResult(
                result
            )
        }
    /**
     * Launched by launchGoogleLogin; its result goes to onLoginResult, which may in turn launch
     * signInLauncher.
     */
    val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            onLoginResult(
                result
            )
        }

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /*
     * Main method callback
     * */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before the setup calls below, because each of them looks up preferences by key
        // in this inflated hierarchy.
        addPreferencesFromResource(R.xml.preferences)

        // setupLoginGooglePreference and setupUiModePreference use !! on their lookups, so a key
        // missing from the XML throws here instead of being skipped as the other setups do.
        setupUserLogin()
        setupSourcePreferences()
        setupLoginGooglePreference()
        setupUiModePreference()
        setupVersionPreference()
        setupRateListener()
        setupShareListener()
        setupFeedbackListener()
        setupDownloadPreferences()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPause() {
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the grant results and this fragment to PermissionHelper so it can handle the
        // outcome of the request.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // no op
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds a view at index 0 of the root, 5 dp tall, at 20% opacity, with the toolbar shadow
        // drawable, so it appears above the preference list; the cast requires the root view to be
        // a LinearLayout.
        val dropShadow = View(getContext())
        dropShadow.background = ContextCompat.getDrawable(requireContext(), R.drawable.toolbar_dropshadow)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, getContext()?.let { context ->
                Dimens.dpToPx(context, 5F).toInt()
            }!!
        )
        dropShadow.layoutParams = layoutParams
        dropShadow.alpha = 0.2f
        (view as LinearLayout).addView(dropShadow, 0)
    }

    /**
     * Starts with three blank lines so the user's text goes above the device details, e.g. three
     * empty lines, then "Android SDK: 30", then the device, model and manufacturer on their own
     * lines.
     */
    fun buildFeedbackInfo(): String {
        return "\n\n\n"
            .plus("Android SDK: ${Build.VERSION.SDK_INT}")
            .plus("\nDevice: ${Build.DEVICE}")
            .plus("\nModel: ${Build.MODEL}")
            .plus("\nManufacturer: ${Build.MANUFACTURER}")
    }

    fun setupSourcePreferences() {
        val manualChoose: Preference? = preferenceScreen.findPreference("manual_pick_anime_source")
        val autoChoose: CheckBoxPreference? = preferenceScreen.findPreference("auto_pick_anime_source")
        val choosePlayerSource: Preference? = preferenceScreen.findPreference("choose_sources_player")

        // Returning true from onAutoPickChanged lets the checkbox save its new value.
        autoChoose?.setOnPreferenceChangeListener { preference: Preference, newValue ->
            onAutoPickChanged(
                manualChoose,
                preference,
                newValue
            )
        }

        // Initial state matches the checkbox: the manual source picker is enabled only while
        // auto-pick is unchecked.
        manualChoose?.isEnabled = !(autoChoose?.isChecked)!!
        manualChoose?.run {
            this.summary = animeSourceManualConfig.animeSourceCode
            this.setOnPreferenceClickListener {onSourceClick(it)}
        }

        choosePlayerSource?.run {
            // The placeholder is replaced by the number of sources not ignored: with 10 sources
            // and 3 ignored codes the summary shows 7.
            this.summary = getString(R.string.summary_setting_ignore_sources_play).let {
                it.replace("{count_source}", (AnimeLoader.sources.size - ignoreSourcesPlay.size).toString())
            }
            
            this.setOnPreferenceClickListener { onPlayerSourcesClick(it) }
        }
    }


    fun setupVersionPreference() {
        val versionName: Preference? = preferenceScreen.findPreference("application_version")
        if (versionName != null) {
            versionName.summary = "2.09"
        }
    }

    fun setupFeedbackListener() {
        val feedback: Preference? = preferenceScreen.findPreference("feedback_application")

        feedback?.setOnPreferenceClickListener { onFeedbackClick(it) }
    }

    fun setupDownloadPreferences() {
        // Read once so the summary and the enabled states below all reflect the same provider.
        val provider = downloader

        preferenceScreen.findPreference<Preference>("change_download_provider")
            ?.also {
                it.summary = provider.toString()
                it.setOnPreferenceClickListener { onDownloadProviderClick(it) }
            }

        preferenceScreen.findPreference<Preference>("only_download_over_wifi")
            ?.also {
                // The Wi-Fi and charging options are enabled only when the provider is
                // DownloadProvider.DEFAULT.
                it.isEnabled = provider == DownloadProvider.DEFAULT
            }

        preferenceScreen.findPreference<Preference>("require_charging_when_download")
            ?.also {
                // Hidden below API 24 (Build.VERSION_CODES.N) and shown on later versions.
                it.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                it.isEnabled = provider == DownloadProvider.DEFAULT
            }

        preferenceScreen.findPreference<Preference>("folder_download")
            ?.also {
                // Shows the current path from DownloadPathHelper; showDownloadPathDialog calls
                // this method again after a folder is picked, which refreshes it.
                it.summary =  DownloadPathHelper.defaultPath(requireContext())
                it.isEnabled = false
                it.setOnPreferenceClickListener { onFolderDownloadClick(it) }
            }
    }

    fun setupUiModePreference() {
        // Shows the current mode as the summary, then opens the mode dialog on click.
        val uiModePreference = preferenceScreen.findPreference<Preference>("ui_mode")!!
        updateUiModeSummary(uiModePreference)

        uiModePreference.setOnPreferenceClickListener { onUiModeClick(uiModePreference, it) }
    }

    fun setupLoginGooglePreference() {
        preferenceLoginGoogle = preferenceScreen.findPreference("sync_drive")!!
        // The summary shows the stored sync email; onLoginResult sets it again after a successful
        // login.
        preferenceLoginGoogle.summary = emailSyncGoogleDrive
        // Only turning the switch on starts a login; turning it off just saves false, and
        // returning true always lets the switch keep its new value.
        preferenceLoginGoogle.setOnPreferenceChangeListener { preference: Preference, newValue: Any -> onLoginGoogleChange(preference, newValue) }
    }

    fun setupRateListener() {
        val rate = preferenceScreen.findPreference<Preference>("rate_application")
        rate?.setOnPreferenceClickListener {
            onRateClick(it)
        }
    }

    fun setupShareListener() {
        preferenceScreen.findPreference<Preference>("share_application")
            ?.apply {
                setOnPreferenceClickListener {
                    onShareClick(it)
                }
            }
    }

    fun setupUserLogin() {
        // The user is read once here; the click listener below keeps this snapshot, so
        // onGoogleDriveResult calls this method again after sign-in to refresh the row and its
        // listener.
        val user = FirebaseAuth.getInstance().currentUser
        val userLoginPreference = preferenceScreen.findPreference<Preference>("user_login")
        if (user == null) {
            userLoginPreference?.apply {
                // Signed-out state: login icon, empty summary, and a sign-in prompt as the title.
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_login_24)
                summary = ""
                title = getString(R.string.user_login_summary)
            }
        } else {
            userLoginPreference?.title = user.displayName
            userLoginPreference?.summary = user.email

            // Glide.with(this) ties the load to the fragment's lifecycle; the bitmap is wrapped in
            // a rounded drawable with a 50 px corner radius.
            Glide.with(this)
                .asBitmap()
                .load(user.photoUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        val roundedBitmapDrawable: RoundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource)
                        roundedBitmapDrawable.cornerRadius = 50f
                        roundedBitmapDrawable.setAntiAlias(true)
                        userLoginPreference?.icon = roundedBitmapDrawable
                    }

                    // Left empty, so the avatar icon already set stays in place when the load is
                    // cleared.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // A generic user icon replaces the avatar when the photo cannot be loaded,
                    // including when photoUrl is null.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        userLoginPreference?.icon = ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_baseline_supervised_user_circle_24
                        )
                    }
                })
        }
        userLoginPreference?.setOnPreferenceClickListener {
            onUserLoginClick(user, it)
        }
    }

    fun isUserLoggedIn(): Boolean {
        return FirebaseAuth.getInstance().currentUser != null
    }

    fun launchGoogleLogin() {
        val intent = Intent(context, GoogleLoginActivity::class.java)
        loginLauncher.launch(intent)
    }

    fun startSignIn() {
        // Offers Google as the only identity provider on the sign-in screen.
        val list: List<AuthUI.IdpConfig> = arrayListOf(AuthUI.IdpConfig.GoogleBuilder().build())
        val intent = AuthUI.getInstance().createSignInIntentBuilder()
            .setAvailableProviders(list)
            .build()

        signInLauncher.launch(intent)
    }

    /**
     * on permission write denied by user
     */
    fun onWriteDenied() {
        // Allow starts the write permission check again.
        showPermissionDialog { PermissionHelper.checkWritePermission(this) }
    }

    /**
     * on permission denied never ask again by this user or some other
     */
    fun onWriteNeverAskAgain() {
        // Allow opens this app's page in system settings, where the user can grant the permission
        // by hand; if no activity handles that intent, the exception is swallowed and nothing
        // opens.
        showPermissionDialog {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    fun proceedWithPermissionRequest(request: PermissionRequest) = request.proceed()

    fun showRestartDialog() {
        // Restart now restarts the whole process through ProcessPhoenix; Later only refreshes the
        // source summaries and closes the dialog.
        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_ask_restart)
            message(R.string.dialog_message_restart)
            positiveButton(R.string.restart_now) {
                ProcessPhoenix.triggerRebirth(requireContext())
            }
            negativeButton(R.string.restart_late) {
                setupSourcePreferences()
                it.dismiss()
            }
        }
    }

    fun showPermissionDialog(onAllow: () -> Unit) {
        MaterialDialog(requireContext()).show {
            title(R.string.title_dialog_need_permission)
            message(R.string.message_dialog_need_permission)
            positiveButton(R.string.positive_allow_permission) { onAllow() }
            negativeButton(R.string.cancel) { it.dismiss() }
        }
    }

    /**
     * See [PermissionHelper.checkWritePermission]
     */
    fun onFolderDownloadClick(preference: Preference): Boolean {
        PermissionHelper.checkWritePermission(this)
        return true
    }

    fun launchDownloadManagerInitialization() {
        // The callback refreshes the download preferences for the new provider; when ADM is chosen
        // and isAvailable() returns false, initialize() is called.
        DownloadManager.changeProvider(requireContext()) {
            setupDownloadPreferences()
            if (downloader == DownloadProvider.ADM) {
                with(ADM(requireContext())) {
                    if (!isAvailable()) initialize()
                }
            }
        }
    }

    fun showUiModeDialog(preference: Preference) {
        val values = arrayListOf(
            requireContext().getString(R.string.night_mode_off), // 1,
            requireContext().getString(R.string.night_mode_on),
            requireContext().getString(R.string.auto_night_mode) // 0
        )
        // Maps the stored mode to a list position: 1 (off) gives 0, 2 (on) gives 1, and any other
        // value, including 0 (auto), gives 2.
        val selected = when (uiMode) {
            1 -> 0
            2 -> 1
            else -> 2
        }

        MaterialDialog(requireContext()).show {
            title(R.string.ui_mode)
            listItemsSingleChoice(items = values, initialSelection = selected) { _, index, _ ->
                uiMode = when (index) {
                    0 -> 1
                    1 -> 2
                    else -> 0
                }
                updateUiModeSummary(preference)
                requireActivity().recreate()
            }
            positiveButton(R.string.ok) { it.dismiss() }
            negativeButton(R.string.cancel) { it.dismiss() }
        }
    }

    fun showAnimeSourceDialog() {
        // Kept so onDismiss can tell whether the choice changed.
        val oldAnimeSource = animeSourceManualConfig

        MaterialDialog(requireContext()).show {
            title(R.string.dialog_title_choose_anime_source)
            listItemsSingleChoice(
                items = allSources.map { it.animeSourceCode },
                initialSelection = allSources.indexOf(oldAnimeSource)
            ) { _, index, _ -> animeSourceManualConfig = allSources[index] }
            positiveButton(R.string.confirm_anime_source) { it.dismiss() }
            negativeButton(R.string.cancel) { it.dismiss() }
            onDismiss {
                if (oldAnimeSource != animeSourceManualConfig) {
                    showRestartDialog()
                }
            }
        }
    }

    fun showDownloadPathDialog() {
        // mkdirs creates the default folder if it is missing, so the chooser can open there.
        val defaultPath = File(
            DownloadPathHelper.defaultPath(requireContext())
        ).also { it.mkdirs() }

        MaterialDialog(requireContext()).show {
            folderChooser(
                context = this.context,
                initialDirectory = defaultPath,
                emptyTextRes = R.string.label_empty_folder,
                allowFolderCreation = true,
                folderCreationLabel = R.string.label_create_folder
            ) { dialog, file ->
                DownloadPathHelper.setPath(this.context, file.path)
                dialog.dismiss()
                setupDownloadPreferences()
            }
            positiveButton(R.string.select)
            negativeButton(R.string.cancel)
        }
    }

    fun showPlayerSourcesDialog() {
        val ignoresSources = ignoreSourcesPlay

        // Builds the checked positions: every source whose code is not in the ignore list. With
        // codes A, B, C and B ignored, the indices are 0 and 2.
        val indices = mutableListOf<Int>().also { result ->
            AnimeLoader.sources.forEachIndexed { index, animeSource ->
                if (animeSource.animeSourceCode !in ignoresSources) {
                    result.add(index)
                }
            }
        }

        MaterialDialog(requireContext()).show {
            title(R.string.choose_sources_for_player)
            listItemsMultiChoice(
                items = AnimeLoader.sources.map { it.animeSourceCode },
                initialSelection = indices.toIntArray(),
                allowEmptySelection = true
            ) { _, _, items ->
                val ignores = mutableListOf<String>()
                AnimeLoader.sources.forEach {
                    if (it.animeSourceCode !in items) {
                        ignores.add(it.animeSourceCode)
                    }
                }

                ignoreSourcesPlay = ignores
            }
            positiveButton(R.string.confirm_anime_source) { it.dismiss() }
            negativeButton(R.string.cancel) { it.dismiss() }
            // Runs on any dismissal, so the source count summary is refreshed whether or not
            // anything changed.
            onDismiss { setupSourcePreferences() }
        }
    }

    fun onAutoPickChanged(manualChoose: Preference?, preference: Preference, newValue: Any?): Boolean {
        // newValue is the checkbox's new Boolean; when auto-pick turns on, the manual picker is
        // disabled.
        manualChoose?.isEnabled = !(newValue as Boolean)

        return true
    }

    fun onSourceClick(preference: Preference): Boolean {
        showAnimeSourceDialog()
        return true
    }

    fun onPlayerSourcesClick(preference: Preference): Boolean {
        showPlayerSourcesDialog()
        return true
    }

    fun startDriveSync() {
        val intent = Intent(context, SyncGoogleDriveService::class.java)
        // Asks SyncGoogleDriveService to run its sync-from-Google-Drive action.
        intent.action = SyncGoogleDriveService.ACTION_SYNC_FROM_GOOGLE_DRIVE
        requireContext().startService(intent)
    }

    fun updateUiModeSummary(preference: Preference) {
        // Uses the same coding as showUiModeDialog: 0 is auto, 2 is night on, and 1 or any other
        // value is night off.
        preference.summary = when (uiMode) {
            0 -> requireContext().getString(R.string.auto_night_mode)
            2 -> requireContext().getString(R.string.night_mode_on)
            else -> requireContext().getString(R.string.night_mode_off)
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    // region listener
    fun onLoginResult(result: ActivityResult) {
        // On success, runs the sign-in flow if no user is signed in, refreshes the email summary
        // and starts a Drive sync; on any other result the switch is turned back off.
        when (result.resultCode) {
            RESULT_OK -> {
                if (!isUserLoggedIn()) {
                    startSignIn()
                }
                preferenceLoginGoogle.summary = emailSyncGoogleDrive
                startDriveSync()
            }

            else -> preferenceLoginGoogle.isChecked = false
        }
    }

    fun onGoogleDriveResult(result: ActivityResult) {
        // Reached from signInLauncher; only a successful sign-in refreshes the user row and asks
        // SyncHelper to sync at once.
        if (result.resultCode == RESULT_OK) {
            setupUserLogin()
            SyncHelper.forActivity(activity).syncNow()
        }
    }

    fun onLoginGoogleChange(preference: Preference, newValue: Any?): Boolean {
        // newValue is the switch's new Boolean; only true starts the login activity.
        if (newValue as Boolean) {
            launchGoogleLogin()
        }

        return true
    }

    fun onUiModeClick(
        preference: Preference,
        clickedPreference: Preference
    ): Boolean {
        showUiModeDialog(preference)
        return true
    }

    fun onShareClick(clickedPreference: Preference): Boolean {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"

        // Builds a store page address from this app's package name and shares it as plain text
        // through the system chooser.
        val url = "https://play.google.com/store/apps/details?id=${requireActivity().packageName}"
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        requireActivity().startActivity(
            Intent.createChooser(
                shareIntent,
                requireContext().getString(R.string.share_with)
            )
        )
        return true
    }

    fun onRateClick(preference: Preference): Boolean {
        // Opens this app's store page by its package name.
        val openStoreIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=${requireActivity().packageName}")
        )
        requireActivity().startActivity(openStoreIntent)
        return true
    }

    fun onUserLoginClick(
        firebaseUser: FirebaseUser?,
        clickedPreference: Preference
    ): Boolean {
        // Uses the user captured in setupUserLogin; when someone was already signed in, the click
        // does nothing but still returns true.
        if (firebaseUser == null) {
            startSignIn()
        }
        return true
    }

    fun onFeedbackClick(preference: Preference): Boolean {
        // Opens an email with the configured feedback address, a subject naming the app, and the
        // device details as the body.
        EmailIntentBuilder.from(requireActivity())
            .to(AppConfig.instance.feedbackEmail)
            .subject("Feedback - ${getString(R.string.app_name)}")
            .body(buildFeedbackInfo())
            .start()
        return true
    }

    fun onDownloadProviderClick(preference: Preference) : Boolean {
        // The provider change and the refresh of the download preferences happen inside
        // launchDownloadManagerInitialization.
        launchDownloadManagerInitialization()
        return true
    }
    // endregion
}
