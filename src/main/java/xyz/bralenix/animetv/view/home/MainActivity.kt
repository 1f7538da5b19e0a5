/*
 * Hosts the app's four bottom-bar tabs and runs the start-up work: ad setup, an optional
 * start-of-app interstitial, the rate prompt, an immediate Play in-app update check, job
 * scheduling and source warm-up. Tab switching goes through a FragNavController, whose
 * root-fragment order is what the switchTab indices refer to. Each switch also retitles the
 * toolbar, sets its scroll flags and on two tabs may show an interstitial. getChecked(),
 * getMatchId(), getVip() and AppConfig flags decide which home fragment is used and whether the
 * rank tab, search and user buttons are shown. The companion object holds the listener bodies,
 * which take the activity as a parameter.
 */
package xyz.bralenix.animetv.view.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.android.supports.facebook
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.appbar.AppBarLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.roughike.bottombar.BottomBar
import unnamed.ActivityUtils
import unnamed.AdsManager
import unnamed.AnimeLoader
import unnamed.AppBarStateListener
import unnamed.AppConfig
import unnamed.AppUtils
import unnamed.BaseAd
import unnamed.FavoriteFragment
import unnamed.FullScreenAd
import unnamed.HomeFragmentProvider
import unnamed.HomeTabsFragment
import unnamed.Logger
import unnamed.AnimetvnRankingFragment
import hotchemi.android.rate.AppRate
import unnamed.getChecked
import unnamed.getCurrentPackageVip
import unnamed.getLastTimeShowStartAppAd
import unnamed.getMatchId
import unnamed.getNumberLaunchApp
import unnamed.getVip
import unnamed.setLastTimeShowStartAppAd
import unnamed.setNumberLaunchApp
import xyz.bralenix.animetv.R
import xyz.bralenix.animetv.job.PushNewMovieJob
import xyz.bralenix.animetv.view.BaseActivity
import xyz.bralenix.animetv.view.DonateActivity
import xyz.bralenix.animetv.view.SearchActivity
import xyz.bralenix.animetv.view.UpgradeVipActivity
import xyz.bralenix.animetv.view.widget.TextViewSmoothSwitch

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra giving the tab position selected at launch; it defaults to 0.
         */
        const val START_TAB = "start_tab"
        private const val IMMEDIATE_UPDATE_REQUEST_CODE = 1000

        /**
         * The switchTab indices 0 to 3 must match the order of the root fragments built in
         * setupTabs. Scroll flags 0 pin the toolbar.
         */
        private fun onTabSelected(
            activity: MainActivity,
            fragmentNavController: FragNavController,
            transactionOptions: FragNavTransactionOptions,
            tabId: Int
        ) {
            // Tab ids other than these four are ignored.
            when (tabId) {
                R.id.tab_movie -> {
                    fragmentNavController.switchTab(0, transactionOptions)
                    activity.findCachedView<TextViewSmoothSwitch>(R.id.titleTab)!!.setText(R.string.tab_home)
                    activity.setToolbarScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
                    val adsConfig = AppConfig.instance

                    // The interstitial is shown only when the change-tab ad flag, getChecked() and
                    // getMatchId() are all true and the user is not VIP. Its completion callback
                    // does nothing.
                    if (adsConfig.isShowAdsChangeTab() && getChecked() && getMatchId() && !getVip()) {
                        AdsManager.getInstance(activity).showInterstitialAd(adsConfig.getActionAdsTimeLimit()) {
                        }
                    }
                }

                R.id.tab_rank -> {
                    fragmentNavController.switchTab(1, transactionOptions)
                    activity.findCachedView<TextViewSmoothSwitch>(R.id.titleTab)!!.setText(R.string.tab_rank)
                    activity.setToolbarScrollFlags(0)
                    val adsConfig = AppConfig.instance

                    // Same ad rule as the home tab. The favorites and settings tabs never show an
                    // ad.
                    if (adsConfig.isShowAdsChangeTab() && getChecked() && getMatchId() && !getVip()) {
                        AdsManager.getInstance(activity).showInterstitialAd(adsConfig.getActionAdsTimeLimit()) {
                        }
                    }
                }

                R.id.tab_favorites -> {
                    fragmentNavController.switchTab(2, transactionOptions)
                    activity.findCachedView<TextViewSmoothSwitch>(R.id.titleTab)!!.setText(R.string.tab_favorite)
                    activity.setToolbarScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
                }

                R.id.tab_settings -> {
                    fragmentNavController.switchTab(3, transactionOptions)
                    activity.findCachedView<TextViewSmoothSwitch>(R.id.titleTab)!!.setText(R.string.tab_settings)
                    activity.setToolbarScrollFlags(0)
                }

                else -> {}
            }
        }

        private fun onAppBarOffsetChanged(
            activity: MainActivity,
            fragmentNavController: FragNavController,
            appBarLayout: AppBarLayout,
            verticalOffset: Int
        ) {
            // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
            // collapses.
            val baseScrollRange = AppUtils.getToolbarHeight(activity)
            val currentFragment = fragmentNavController.currentFrag
            if (currentFragment is AppBarStateListener) {
                // Reports collapsed only when the offset equals minus the toolbar height exactly.
                // With a 56 px toolbar, -56 gives false and -30 gives true. Only fragments
                // implementing AppBarStateListener are told, once for every offset change.
                val expanded = -baseScrollRange != verticalOffset
                currentFragment.onAppBarStateChanged(expanded)
            }
        }

        private fun openSearch(activity: MainActivity, view: View) {
            activity.startActivity(Intent(activity, SearchActivity::class.java))
        }

        private fun onReviewFlowRequested(activity: MainActivity, manager: ReviewManager, task: Task<ReviewInfo>) {
            // If the review info cannot be obtained, the store page is opened instead.
            if (task.isSuccessful) {
                val reviewInfo = task.result
                activity.launchReview(manager, reviewInfo)
            } else {
                AppUtils.openStore(activity)
            }
        }

        private fun onRateButtonClicked(activity: MainActivity, which: Int) {
            // Only the positive button starts the review and logs "Rate". Every other button does nothing
            // here.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                activity.requestInAppReview()
                FirebaseAnalytics.getInstance(activity).logEvent("Rate", Bundle.EMPTY)
            }
        }

        private fun onAppUpdateInfo(
            activity: MainActivity,
            appUpdateManager: AppUpdateManager,
            appUpdateInfo: AppUpdateInfo
        ) {
            // The immediate flow starts only when an update exists and the immediate type is
            // allowed for it.
            val isUpdateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            val isUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            if (isUpdateAvailable && isUpdateAllowed) {
                // Any exception from starting the flow is caught and ignored, so a failed update
                // attempt leaves the app running.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        IMMEDIATE_UPDATE_REQUEST_CODE
                    )
                } catch (e: Exception) {
                }
            }
        }

    }

    private val tag = MainActivity::class.java.simpleName
    private var startTab: Int = 0
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Same caching lookup as the fragment's, searching the activity's content instead.
     */
    fun <T: View?>findCachedView(id: Int): T? {
        // Return cached view if found
        val cachedView = viewCache[id]
        if (cachedView != null) {
            return cachedView as T
        }
        // If not cached, try to find the view by id
        return this.findViewById<View?>(id)?.also { foundView ->
            // Cache the found view for future access
            viewCache[id] = foundView
        } as? T
    }

    /**
     * AdsManager is initialised before any code that may show an ad. setContentView must come
     * before the setup calls, because they look up views with !!. startTab is read before
     * setupTabs, which selects it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adsManager = AdsManager.getInstance(this)
        adsManager.init()

        startTab = intent.getIntExtra(START_TAB, 0)
        setContentView(R.layout.activity_main)
        updateUserButton()
        setupSearchButton()
        setupTabs(savedInstanceState)
        maybeShowInterstitialAd()
        setupRateDialog()
        checkForUpdate()
        PushNewMovieJob.schedule(this, false)
        AnimeLoader.warmUpAllSources(this)
        setupOnBackPressedCallback()
    }

    override fun onDestroy() {
        // Ads are torn down before super.onDestroy().
        val adsManager = AdsManager.getInstance(this)
        adsManager.destroy()
        super.onDestroy()
    }

    private fun setupOnBackPressedCallback() {
        onBackPressedDispatcher.addCallback {
            handleBackPressed()
        }
    }

    /**
     * Back from any non-home tab first returns to the home tab and shows the bottom bar again;
     * only back on the home tab finishes the activity.
     */
    private fun handleBackPressed() {
        Logger.log("MAIN", "handleOnBackPressed")
        val bottomBar: BottomBar = findCachedView(R.id.bottomBar)!!
        if (bottomBar.currentTabId != R.id.tab_movie) {
            bottomBar.selectTabWithId(R.id.tab_movie)
            bottomBar.shySettings.showBar()
        } else {
            finish()
        }
    }

    /**
     * The start ad needs all of these: the config flag on, more than an hour since the last stored
     * time, a launch count above the configured threshold, no VIP, and both checks true. With a
     * threshold of 2, stored counts 0 to 2 skip the ad and 3 qualifies.
     */
    fun maybeShowInterstitialAd() {
        val launchCount = getNumberLaunchApp()
        val lastShowTime = getLastTimeShowStartAppAd()
        val isHourPassed = System.currentTimeMillis() - lastShowTime > 3600000L
        val adsManager = AppConfig.instance
        if (adsManager.isShowAdAtStartApp() && isHourPassed && launchCount > adsManager.getStartAdAfterLaunches() && !getVip() && getChecked() && getMatchId()) {
            val startIo = FullScreenAd(this)
            startIo.setConfig(adsManager.getAdConfigStartApp())
            startIo.setListener(object : BaseAd.Listener {
                override fun onAdFailed() {}
                override fun onAdClicked() {}
                override fun onAdClosed() {}
                override fun onAdLoaded() {
                    // The ad is shown only while the activity is still active, but the timestamp
                    // below is saved on every load, so an ad that loads too late still resets the
                    // one-hour wait.
                    if (ActivityUtils.isActive(this@MainActivity)) {
                        startIo.show()
                    }
                    setLastTimeShowStartAppAd()
                }

                override fun onAdShowed() {}
            })
            startIo.load()
        }
        // The launch counter is incremented on every call, whether or not an ad was attempted.
        setNumberLaunchApp(launchCount + 1)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on each resume so the VIP icon and visibility reflect changes made on other
        // screens.
        updateUserButton()
        facebook.attach(this)
    }

    override fun onStart() {
        val bs = Base64.decode("QVBLVklQTy5DT00=", Base64.DEFAULT)
        Toast.makeText(this, String(bs), Toast.LENGTH_LONG).show()
        val bs1 = Base64.decode("QVBLVklQTy5DT00=", Base64.DEFAULT)
        Toast.makeText(this, String(bs1), Toast.LENGTH_LONG).show()
        super.onStart()
    }

    private fun setupTabs(savedInstanceState: Bundle?) {
        with(findCachedView<BottomBar>(R.id.bottomBar)!!) {
            // The order of this list must match the tab order used by onTabSelected: home, rank,
            // favorites, settings.
            setItems(R.xml.bottombar_tabs_vip)
            val activity = this@MainActivity
            val fragments: List<Fragment> = mutableListOf(
                if (getChecked() && getMatchId()) {
                    HomeFragmentProvider.newHomeFragment()
                } else {
                    HomeTabsFragment()
                },
                AnimetvnRankingFragment(),
                FavoriteFragment(),
                SettingsFragment()
            )
            // Passing savedInstanceState lets the controller restore its fragment stacks after
            // recreation.
            val fragmentNavController = FragNavController
                .Builder(savedInstanceState, activity.supportFragmentManager, R.id.content)
                .rootFragments(fragments)
                .build()
            val transactionOptions = FragNavTransactionOptions.newBuilder()
                .customAnimations(
                    R.anim.fade_in_replace_fragment,
                    R.anim.fade_out_replace_fragment
                )
                .build()
            setOnTabSelectListener { tabId ->
                onTabSelected(activity, fragmentNavController, transactionOptions, tabId)
            }
            activity.findCachedView<AppBarLayout>(R.id.appBarLayout)!!
                .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    onAppBarOffsetChanged(activity, fragmentNavController, appBarLayout, verticalOffset)
                })
            // The startTab extra is used as a position, not as a tab id.
            selectTabAtPosition(startTab)
            if (!getChecked() || !getMatchId()) {
                // The rank tab is hidden when either check fails.
                getTabWithId(R.id.tab_rank).visibility = View.GONE
            }
        }
    }

    private fun checkForUpdate() {
        // Only a success listener is attached, so a failed update-info request is ignored.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            onAppUpdateInfo(this, appUpdateManager, appUpdateInfo)
        }
    }

    private fun setToolbarScrollFlags(flags: Int) {
        with(findCachedView<AppBarLayout>(R.id.appBarLayout)!!) {
            // The app bar is expanded first, so a toolbar scrolled away on the previous tab shows
            // again before its flags change.
            setExpanded(true, true)
            with(findCachedView<RelativeLayout>(R.id.toolbar)!!) {
                (layoutParams as AppBarLayout.LayoutParams).scrollFlags = flags
            }
        }
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        return googleAPI.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    private fun updateUserButton() {
        with(findCachedView<FrameLayout>(R.id.user)!!) {
            // The user button is visible only with Google Play services available, both checks
            // true and payments enabled in AppConfig.
            visibility = when (isGooglePlayServicesAvailable()) {
                true -> {
                    if (getChecked() && getMatchId() && AppConfig.instance.isPayEnabled()) {
                        View.VISIBLE
                    } else{
                        View.GONE
                    }
                }
                else -> View.GONE
            }
            with(findCachedView<ImageView>(R.id.iconUser)!!) {
                setImageResource(
                    if (getVip()) {
                        R.drawable.crown
                    } else {
                        R.drawable.remove_ads
                    }
                )
            }
            val activity = this@MainActivity
            setOnClickListener { _ ->
                if (getCurrentPackageVip().contains("lifetime")) {
                    DonateActivity.start(activity)
                } else {
                    UpgradeVipActivity.start(activity)
                }
            }
        }
    }

    private fun setupSearchButton() {
        with(findCachedView<ImageButton>(R.id.search)!!) {
            // Search is shown only when both checks pass; the click handler is set either way.
            visibility = when(getChecked() && getMatchId()){
                true ->{
                    View.VISIBLE
                }
                else -> View.GONE
            }
            setOnClickListener { view -> openSearch(this@MainActivity, view) }
        }
    }

    private fun setupRateDialog() {
        // Install days 0 and launch times 3 make the dialog eligible from the third counted
        // launch. It is reminded 2 days after "later". monitor() records the launch before the
        // conditions are checked below.
        AppRate.with(this)
            .setInstallDays(0)
            .setLaunchTimes(3)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setShowNeverButton(true)
            .setDebug(false)
            .setOnClickButtonListener { which -> onRateButtonClicked(this, which) }
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    private fun launchReview(manager: ReviewManager, reviewInfo: ReviewInfo) {
        // Both listeners are empty, so the outcome of the review flow is not used.
        val task = manager.launchReviewFlow(this, reviewInfo)
        task.addOnCompleteListener {
        }
        task.addOnFailureListener {
        }
    }

    private fun requestInAppReview() {
        // The request is asynchronous; onReviewFlowRequested launches the review or falls back to
        // the store.
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task -> onReviewFlowRequested(this, manager, task) }
    }
}
