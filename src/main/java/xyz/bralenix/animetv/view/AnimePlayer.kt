/*
 * Plays one anime episode at a time in a full-screen activity, fetching each episode's playable
 * links, choosing one by quality preference and handing it to the video view with a per-link media
 * source. Loading flows from startPlayWithCheckRecent or onChangedEpisode, optionally through an
 * interstitial in startPlayWithAds, into loadLinkPlayAnime, then onLinksLoaded, playEpisode and
 * finally onPrepared, which re-enables the controls and seeks to the saved position. DelayHandler
 * runs three self-timed loops on the main thread: progress every second, subtitles every 100 ms,
 * and hiding the controls after controlsDelay. Watch progress and history go to AnimeDatabase on
 * ready, completion and picture-in-picture, and are announced over EventBus.
 */
package xyz.bralenix.animetv.view

import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.player.*

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.abs

import unnamed.ActivityState
import unnamed.BaseAd as AdProvider
import unnamed.AdSession
import unnamed.AnimeDatabase
import unnamed.AnimeLoader
import unnamed.AppConfig
import unnamed.Callback
import unnamed.InterstitialAds
import unnamed.LinkTracker
import unnamed.Logger
import unnamed.PlayerSettings
import unnamed.ScreenUtils
import unnamed.SubtitleCue
import unnamed.SubtitleDownloader
import unnamed.SubtitleParser
import unnamed.TimeFormat
import unnamed.UserAgentProvider

import xyz.kicu.animevsub.R
import xyz.bralenix.animetv.ads.BannerWrapper
import xyz.bralenix.animetv.bus.BusEvent
import xyz.bralenix.animetv.model.Anime
import xyz.bralenix.animetv.model.Episode
import xyz.bralenix.animetv.model.LinkPlay
import xyz.bralenix.animetv.utils.ScreenOrientationPlayer
import xyz.bralenix.animetv.view.fragment.ChooseEpisodeFragment
import xyz.bralenix.animetv.view.widget.HandleGesturePlayer

/**
 * Activity that also receives player callbacks, gesture callbacks from HandleGesturePlayer,
 * episode picks from the drawer fragment and loaded links through Callback.onLinksLoaded.
 */
class AnimePlayer : BaseActivity(), OnPreparedListener, OnBufferUpdateListener, OnCompletionListener, HandleGesturePlayer.Listener,
    ChooseEpisodeFragment.OnChangedEpisodeListener, Callback {

    /**
     * Set from the intent extras in onCreate or replaced in onNewIntent; most methods read it, so
     * it must be set before the layout logic runs.
     */
    private lateinit var anime: Anime

    /**
     * Index into currentEpisode.links of the link now playing; reset to 0 on each episode load and
     * advanced by onPlayerError to fall back to the next link.
     */
    private var linkIndex: Int = 0

    /**
     * Position in milliseconds to resume from; onPrepared applies it only when it lies strictly
     * between 0 and the duration.
     */
    private var playPosition: Long = 0

    /**
     * Duration in milliseconds, taken in onPrepared; while it is 0, updateProgress leaves the time
     * text and seek bar unchanged.
     */
    private var duration = 0L

    /**
     * Index into anime.episodes of the episode to play; loadLinkPlayAnime shows the error dialog
     * when it is past the end.
     */
    private var episodePosition: Int = 0
    /**
     * Lateinit until the first loadLinkPlayAnime, which is why hasEpisodeLinks and
     * onChangedEpisode check isInitialized first.
     */
    private lateinit var currentEpisode: Episode
    private lateinit var animeDb: AnimeDatabase
    private lateinit var handleGesturePlayer: HandleGesturePlayer
    private lateinit var delayHandler: DelayHandler
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Zoom factor that makes the video fill the screen, computed by computeFitScale; it stays 0
     * until a video size is known, and onClickFullScreen does nothing while it is 0.
     */
    private var fullscreenScale = 0f
    private var systemUiFlags = 0
    private lateinit var pictureInPictureParamsBuilder: PictureInPictureParams.Builder
    /**
     * Set by onStop when it paused a playing video, so onStart resumes only in that case and then
     * clears it.
     */
    private var resumeOnStart = false
    /**
     * Set by checkTouchSupport; on a TV, key presses first reveal hidden controls and the hide
     * delay is longer.
     */
    private var isTv = false
    /**
     * Milliseconds before message 1 hides the controls: 10000 by default, 15000 on a TV.
     */
    var controlsDelay: Long = 10000
        private set
    /**
     * Holds the link loading started by loadLinkPlayAnime; disposing it on an episode or intent
     * change stops the old episode's links from arriving.
     */
    private var playDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the subtitle download and parse work. playEpisode disposes it and creates a fresh one,
     * since a disposed CompositeDisposable also disposes anything added to it later.
     */
    private var disposables = CompositeDisposable()
    /**
     * Cues of the current link; findSubtitleAt needs them ordered by start time.
     */
    private var subtitles = ArrayList<SubtitleCue>()
    private val linkTracker = LinkTracker()

    companion object {
        // Starts the player with the extras "anime" and "position_episode", the same keys that
        // readIntentExtras and onNewIntent read.
        fun start(context: Context, anime: Anime, positionEpisode: Int) {
            val intent = Intent(context, AnimePlayer::class.java)
            intent.putExtra("anime", anime)
            intent.putExtra("position_episode", positionEpisode)
            context.startActivity(intent)
        }
    }

    // Message codes: 0 updates progress, 1 hides the controls, 3 refreshes the subtitle
    class DelayHandler(private val reference: WeakReference<AnimePlayer>) : Handler() {

        /**
         * The activity is held only through a weak reference, so a message that fires after the
         * activity has been collected does nothing. Messages 0 and 3 are sent again by their own
         * handlers, which keeps those loops going until removeMessages stops them.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> reference.get()?.updateProgress()
                1 -> reference.get()?.run {
                    hideSystemUiFlags()
                    hideControls()
                }
                3 -> reference.get()?.updateSubtitle()
            }
        }
    }

    /**
     * Must run after setContentView, because it styles the toolbar from the layout and installs it
     * as the action bar, with the up arrow routed to handleBackPress through
     * onOptionsItemSelected.
     */
    fun setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        toolbar.navigationIcon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_arrow_back_white_24dp
        )
        toolbar.title = anime.title
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Wires the video view's callbacks back into this activity. The analytics listener reacts to
     * size, state, error and first-frame events.
     */
    fun setupVideoListeners() {
        videoView.setOnBufferUpdateListener(this)
        videoView.setOnPreparedListener(this)
        videoView.setOnCompletionListener(this)
        videoView.setAnalyticsListener(object : AnalyticsListener {

            // A new video size updates the fit zoom, and the options menu is rebuilt so the
            // picture-in-picture item appears once the width is above 0.
            override fun onVideoSizeChanged(
                eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float
            ) {
                videoWidth = width
                videoHeight = height
                computeFitScale()
                invalidateOptionsMenu()
            }

            // Buffering shows the spinner. Ready hides it and starts or stops the one-second
            // progress loop to match playWhenReady, and it saves progress on every transition into
            // ready, including pause and resume.
            override fun onPlayerStateChanged(
                eventTime: AnalyticsListener.EventTime,
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> progress.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        progress.visibility = View.GONE
                        if (playWhenReady) {
                            play.setImageResource(R.drawable.ic_pause_white_24dp)
                            delayHandler.sendEmptyMessage(0)
                        } else {
                            play.setImageResource(R.drawable.ic_play_arrow_white_24dp)
                            delayHandler.removeMessages(0)
                        }

                        saveWatchProgress()
                        EventBus.getDefault()
                            .post(BusEvent.CHANGED_CURRENT_EPISODE)
                    }
                }
            }

            override fun onPlayerError(
                eventTime: AnalyticsListener.EventTime,
                exception: ExoPlaybackException
            ) {
                // Falls back to the next link of the episode and keeps the current position when
                // there is one. On the last link the error is left as it is, with no retry and no
                // toast. Example: with 3 links and linkIndex 1, it moves to 2; at index 2 nothing
                // happens.
                if (linkIndex < currentEpisode.links.size - 1) {
                    linkIndex += 1
                    if (videoView.currentPosition > 0) {
                        playPosition = videoView.currentPosition
                    }
                    playEpisode()
                    Toast.makeText(
                        this@AnimePlayer,
                        R.string.retry_another_link,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Also clears the spinner here, since the first rendered frame can come without a
            // matching ready state.
            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                surface: Any, renderTimeMs: Long
            ) {
                progress.visibility = View.GONE
            }
        })
    }

    /**
     * Guards the lateinit episode, so onDestroy can ask before any episode has loaded.
     */
    private fun hasEpisodeLinks(): Boolean {
        return if (!::currentEpisode.isInitialized) {
            false
        } else currentEpisode.links.isNotEmpty()
    }

    /**
     * The toolbar is hidden by moving it up by its height, so a negative translation means the
     * controls are hidden.
     */
    private fun isToolbarVisible(): Boolean {
        return toolbar.translationY >= 0
    }

    /**
     * Picture-in-picture needs Android O or later and the platform feature; initPictureInPicture
     * and onPrepareOptionsMenu both rely on this check.
     */
    private fun isPipSupported(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && packageManager
            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
    }

    /**
     * Prepares the UI for a new episode and starts fetching its links; playback itself begins in
     * onLinksLoaded once links arrive.
     */
    private fun loadLinkPlayAnime() {
        Log.wtf("AnimePlayer", "loadLinkPlayAnime")
        if (episodePosition >= anime.episodes.size) {
            showErrorDialog()
            return
        }

        // Controls stay disabled until onPrepared enables them again, so seeking or skipping can't
        // act on a video that isn't loaded.
        play.isEnabled = false
        seekbar.isEnabled = false
        foward10.isEnabled = false
        rewind10.isEnabled = false
        playbackSpeed.isEnabled = false
        quality.visibility = View.GONE
        seekbar.isEnabled = false
        seekbar.secondaryProgress = 0
        seekbar.progress = 0
        progress.visibility = View.VISIBLE
        videoView.setPlaybackSpeed(1.0f)
        videoView.pause()
        // From here on currentEpisode points at the new episode; linkIndex starts at its first
        // link, and the resume position comes from the database for that episode.
        currentEpisode = anime.episodes[episodePosition]
        linkIndex = 0
        toolbar.subtitle = if (anime.isSingleEpisode) "" else resources.getString(R.string.episode) + " " + currentEpisode.title
        playPosition = animeDb.getPlayPosition(currentEpisode)
        // Results come back through the Callback interface to onLinksLoaded, possibly in several
        // batches.
        playDisposable = AnimeLoader.loadAllSources(this@AnimePlayer, anime, episodePosition, this@AnimePlayer)
    }

    /**
     * Hides the controls first so they are not captured in the small window.
     */
    private fun enterPip() {
        if (!isPipSupported()) return
        if (videoView == null) return
        hideControls()
        // Tries the video's own aspect ratio first. If entering with it throws, for example for a
        // ratio the platform rejects or a zero size, it enters again at 16:9.
        try {
            pictureInPictureParamsBuilder.setAspectRatio(Rational(videoWidth, videoHeight)).build()
            enterPictureInPictureMode(pictureInPictureParamsBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
            pictureInPictureParamsBuilder.setAspectRatio(Rational(16, 9)).build()
            enterPictureInPictureMode(pictureInPictureParamsBuilder.build())
        }
    }

    /**
     * A null cue, as in a gap between cues, clears the text rather than keeping the last line on
     * screen.
     */
    private fun setSubtitleText(cue: SubtitleCue?) {
        if (cue == null) {
            subtitle.text = ""
            return
        }

        subtitle.text = cue.text
    }

    /**
     * Parses the downloaded file off the main thread, then replaces the cue list on the main
     * thread and starts the subtitle loop with updateSubtitle. A parse error is only logged, which
     * leaves the list empty.
     */
    private fun loadSubtitleFile(file: File, xml: Boolean) {
        disposables.add(Observable.create(SubtitleParser(file, xml))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                subtitles.clear()
                subtitles.addAll(list)
                updateSubtitle()
            }, { e -> Logger.logException(Exception(e)) }))
    }

    /**
     * Plays currentEpisode.links[linkIndex]; an index past the end returns silently, while an
     * empty URL shows the error dialog.
     */
    private fun playEpisode() {
        Log.wtf("AnimePlayer", "play")
        if (linkIndex >= currentEpisode.links.size) return

        val linkPlay = currentEpisode.links[linkIndex]
        val link = linkPlay.link
        if (link.isEmpty()) {
            showErrorDialog()
            return
        }

        // The URI and the custom media source are set together; the source carries the link's
        // headers and chooses HLS or progressive.
        videoView.setVideoURI(Uri.parse(link), createMediaSource(linkPlay))
        quality.text = linkPlay.quality.toString()
        videoView.requestFocus()
        videoView.start()

        // A link without subtitles hides the subtitle view and stops here, so no new download
        // starts.
        if (linkPlay.subtitle.isEmpty()) {
            subtitle.visibility = View.GONE
            return
        }

        // Any earlier subtitle download, parse and 100 ms loop is stopped before the new one
        // starts, so cues from the previous link can't be shown over this one.
        subtitles.clear()
        disposables.dispose()
        disposables = CompositeDisposable()
        delayHandler.removeMessages(3)
        subtitle.visibility = View.VISIBLE
        loadSubtitles(linkPlay)
    }

    /**
     * Shared by the system back button and the toolbar up arrow: an open episode drawer is closed
     * first, a playing video asks before leaving, and anything else finishes at once.
     */
    private fun handleBackPress() {
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END)
        } else if (videoView.isPlaying) {
            // show exit dialog
            showExitDialog()
        } else {
            finish()
        }
    }

    /**
     * Animates the zoom back to 1 and restores the enter-fullscreen icon; onClickFullScreen uses
     * scaleX above 1 to tell that the zoom is on.
     */
    private fun resetVideoScale() {
        videoView.animate().scaleX(1f).scaleY(1f).start()
        fullscreen.setImageResource(R.drawable.ic_baseline_fullscreen_24)
    }

    /**
     * Stores the episode in history and its position and duration. The
     * UPDATE_PROGRESS_PLAY_EPISODES event lets other screens refresh their progress display.
     */
    private fun saveWatchProgress() {
        val database = AnimeDatabase.getInstance(this)
        database.saveHistory(anime.copy(), currentEpisode.url, true)
        val videoView = this.videoView
        database.saveProgress(this.anime, currentEpisode, videoView.currentPosition, videoView.duration)
        EventBus.getDefault()
            .post(BusEvent.UPDATE_PROGRESS_PLAY_EPISODES)
    }

    /**
     * Hides the navigation bar but not the status bar, and keeps the screen on while the player is
     * open.
     */
    private fun setupFullscreenFlags() {
        systemUiFlags = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        window.decorView.systemUiVisibility = systemUiFlags
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun setupBackPressed() {
        onBackPressedDispatcher.addCallback {
            handleBackPress()
        }
    }

    /**
     * False for single-episode anime and on the last episode; this drives the next button and
     * auto-advance in onCompletion.
     */
    private fun hasNextEpisode(): Boolean {
        return episodePosition < anime.episodes.size - 1 && !anime.isSingleEpisode
    }

    /**
     * Finds the zoom that turns the fitted video into a screen-filling one. It first fits the
     * video inside the screen with the smaller of the two ratios, then scales the side that falls
     * short. Example: 640x480 on 1920x1080 gives ratios 3 and 2.25, a fit of 1440x1080, so the
     * zoom is 1920/1440, about 1.33. A 1280x720 video on the same screen fits exactly and gets
     * 1.0.
     */
    private fun computeFitScale() {
        // Without a video size the scale stays as it is, 0 before the first one.
        if (videoWidth == 0 || videoHeight == 0) return
        val scaleX = ScreenUtils.getScreenWidth(this).toFloat() / videoWidth.toFloat()
        val scaleY = ScreenUtils.getScreenHeight(this).toFloat() / videoHeight.toFloat()
        val scale = if (scaleY > scaleX) scaleX else scaleY
        val fitWidth = videoWidth * scale
        val fitHeight = videoHeight * scale
        fullscreenScale = if (fitWidth < ScreenUtils.getScreenWidth(this)) {
            ScreenUtils.getScreenWidth(this) / fitWidth
        } else {
            ScreenUtils.getScreenHeight(this) / fitHeight
        }
    }

    /**
     * Cancels any pending hide first, so controls shown now are not hidden by an older timer.
     */
    private fun showControls() {
        delayHandler.removeMessages(1)
        toolbar.animate().translationY(0f).start()
        bottom.animate().translationY(0f).start()
        banner.animate().translationY(0f).start()
    }

    /**
     * Builds the data source for one link. Local file URIs go through DefaultDataSourceFactory,
     * and everything else goes through HTTP with an 8000 ms connect and read timeout and
     * cross-protocol redirects allowed.
     */
    private fun createMediaSource(linkPlay: LinkPlay): MediaSource {
        val dataSourceFactory: DataSource.Factory
        // An empty user agent on the link falls back to the default from UserAgentProvider, in
        // both branches.
        if (linkPlay.link.startsWith("file://")) {
            dataSourceFactory = DefaultDataSourceFactory(
                this,
                if (linkPlay.userAgent.isNotEmpty()) linkPlay.userAgent else UserAgentProvider.getDefault(),
                null
            )
        } else {
            val httpDataSourceFactory = DefaultHttpDataSourceFactory(
                if (linkPlay.userAgent.isNotEmpty()) linkPlay.userAgent else UserAgentProvider.getDefault(),
                null, 8000, 8000,
                true
            )
            dataSourceFactory = httpDataSourceFactory
            // Only non-empty header values are sent, so a link with an empty referer sends no
            // Referer header at all.
            if (linkPlay.referer.isNotEmpty()) {
                httpDataSourceFactory.defaultRequestProperties["Referer"] = linkPlay.referer
            }
            if (linkPlay.cookie.isNotEmpty()) {
                httpDataSourceFactory.defaultRequestProperties["Cookie"] = linkPlay.cookie
            }
            if (linkPlay.origin.isNotEmpty()) {
                httpDataSourceFactory.defaultRequestProperties["Origin"] = linkPlay.origin
            }
            if (linkPlay.range.isNotEmpty()) {
                httpDataSourceFactory.defaultRequestProperties["Range"] = linkPlay.range
            }
            // Custom headers are applied last, so one of them with the same name replaces the
            // Referer, Cookie, Origin or Range value set above.
            if (linkPlay.customHeaders != null) {
                for (key in linkPlay.customHeaders!!.keys) {
                    httpDataSourceFactory.defaultRequestProperties.set(key, linkPlay.customHeaders!![key]!!)
                }
            }
        }

        // A link is treated as HLS when its URL contains "m3u8" anywhere or it is flagged isHls;
        // all other links are played as progressive media.
        return if (linkPlay.link.contains("m3u8") || linkPlay.isHls) {
            HlsMediaSource.Factory(DataSource.Factory { dataSourceFactory.createDataSource() })
                .createMediaSource(Uri.parse(linkPlay.link))
        } else {
            ProgressiveMediaSource.Factory(DataSource.Factory { dataSourceFactory.createDataSource() })
                .createMediaSource(Uri.parse(linkPlay.link))
        }
    }

    /**
     * Pauses and stops the auto-hide while asking. The dialog can't be cancelled, so one of its
     * buttons is needed: exit finishes, and cancel resumes and schedules the hide again.
     */
    private fun showExitDialog() {
        videoView.pause()
        delayHandler.removeMessages(1)
        val dialog = MaterialDialog(this)
        dialog.message(R.string.confirm_exit_play)
        dialog.cancelable(false)
        dialog.positiveButton(R.string.exit) {
            finish()
        }
        dialog.negativeButton(R.string.cancel) {
            videoView.start()
            delayHandler.sendEmptyMessageDelayed(1, controlsDelay)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Errors while building or showing the dialog, for example when the activity is already going
     * away, are logged and not thrown.
     */
    private fun showErrorDialog() {
        try {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.title_dialog_error_play)
            dialog.message(R.string.warning_error_play)
            dialog.negativeButton(R.string.ok)
            dialog.show()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Kotlin's xor and or are evaluated left to right, so this flips the fullscreen,
     * hide-navigation and layout-stable bits of the current flags and then always sets
     * immersive-sticky.
     */
    private fun toggleSystemUi() {
        val flags = window.decorView.systemUiVisibility xor
                View.SYSTEM_UI_FLAG_FULLSCREEN xor
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION xor
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Runs every 100 ms through message 3 once cues are loaded. The text is only updated while
     * playing, so a paused video keeps its line on screen.
     */
    fun updateSubtitle() {
        if (videoView.isPlaying)
            setSubtitleText(findSubtitleAt(videoView.currentPosition.toInt()))
        delayHandler.sendEmptyMessageDelayed(3, 100)
    }

    /**
     * A tap while the toolbar is hidden shows the controls; a tap while it is shown hides both the
     * controls and the system bars.
     */
    override fun onTap() {
        if (toolbar.translationY < 0) {
            toggleControls()
        } else {
            hideAllControls()
        }
    }

    /**
     * Shows the controls, flips the system bar bits and starts the hide timer, so the controls go
     * away again after controlsDelay.
     */
    private fun toggleControls() {
        toggleSystemUi()
        showControls()
        scheduleHide()
    }

    /**
     * The overlay only appears when the brightness gesture is enabled in settings; the touch
     * listener hides it again on finger up.
     */
    override fun onBrightnessChanged(percent: Int) {
        if (PlayerSettings.isBrightnessGestureEnabled(this)) {
            infoSwipe.visibility = View.VISIBLE
            infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_brightness_high_white_96dp
                ),
                null,
                null,
                null
            )
            infoSwipe.text = percent.toString()
        }
    }

    /**
     * Downloads the link's subtitle on an IO thread, sending the link's referer, then hands the
     * file to loadSubtitleFile in XML mode only when subtitleType is "xml".
     */
    private fun loadSubtitles(linkPlay: LinkPlay) {
        disposables.add(Observable.create(SubtitleDownloader(
            this,
            linkPlay.subtitle, linkPlay.referer
        ))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { file -> loadSubtitleFile(file, linkPlay.subtitleType == "xml") },
                { e -> Logger.logException(Exception(e)) })
        )
    }

    /**
     * Decides whether an interstitial plays before the episode loads. In every path the episode
     * load happens either right away or after the ad is closed.
     */
    fun startPlayWithAds() {
        Logger.debug("AnimePlayer", "startPlayWithAds")
        // Ads are considered only when more than 5 minutes (300000 ms) have passed since the last
        // one.
        val showStartAppAds = AdSession.millisSinceStartAppAd() > 1000 * 60 * 5

        if (!showStartAppAds || AdSession.isVip()) {
            loadLinkPlayAnime()
            return
        }

        Logger.debug("AnimePlayer", "startPlayWithAds $showStartAppAds")

        val admob = InterstitialAds.getInstance(this)
        // The listener is set before showing, so onAdClosed can start the episode and then drop
        // itself to avoid running again for a later ad.
        admob.setListener(object : AdProvider.Listener {

            override fun onAdShowed() {
                AdSession.setSectionPlayer()
                progress.visibility = View.VISIBLE
            }

            override fun onAdFailed() {
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
                Logger.debug("AnimePlayer", "onAdClosed $showStartAppAds")
                admob.setListener(null)
                loadLinkPlayAnime()
            }

            override fun onAdLoaded() {
            }
        })
        // Shows the ad only when it is ready and the session checks pass; otherwise the episode
        // loads at once, so a missing ad never blocks playback.
        if (admob.isReady() && AdSession.isChecked() && AdSession.isMatchId() && !AdSession.isVip()) {
            videoView.pause()
            admob.show()
        } else {
            loadLinkPlayAnime()
        }
    }

    /**
     * Entry point for the drawer, the next and previous buttons and auto-advance.
     */
    override fun onChangedEpisode(episodePosition: Int) {
        Logger.debug("AnimePlayer", "onChangedEpisode $episodePosition")
        if (::currentEpisode.isInitialized) {
            // The old episode's links are cleared because onLinksLoaded appends to the list;
            // coming back to this episode later starts from an empty list.
            currentEpisode.links = emptyList()
        }
        progress.visibility = View.VISIBLE
        this.episodePosition = episodePosition
        linkTracker.reset()
        // Disposed before the new load, so late links from the old episode can't reach
        // onLinksLoaded.
        playDisposable.dispose()
        updateNextButton()
        updatePreviousButton()
        startPlayWithAds()
        drawer.closeDrawer(Gravity.END)
    }

    /**
     * Checks whether history points at a different episode than the one requested and, if so, asks
     * which one to play; both answers end in loadLinkPlayAnime.
     */
    fun startPlayWithCheckRecent() {
        toolbar.title = anime.title
        videoView.pause()
        if (animeDb.hasHistory(anime.id)) {
            val lastEpisodeUrl = animeDb.getLastEpisodeUrl(anime.id)
            var lastEpisodePosition = 0
            // Without a break the last matching index wins, and with no match the position stays
            // 0, so in that case the dialog offers the first episode.
            anime.episodes.forEachIndexed { index, episode ->
                if (episode.url == lastEpisodeUrl) {
                    lastEpisodePosition = index
                }
            }

            if (lastEpisodePosition != episodePosition) {//diff need show dialog confirm
                val dialog = MaterialDialog(this)
                dialog.message(
                    text = "Bạn đang xem dở Tập ${anime.episodes[lastEpisodePosition].title}. " +
                            "Bạn có muốn xem tiếp tập này?"
                )
                // Continuing switches to the history episode and refreshes the next and previous
                // buttons before loading.
                dialog.positiveButton(R.string.play_continue) {
                    episodePosition = lastEpisodePosition
                    updateNextButton()
                    updatePreviousButton()
                    loadLinkPlayAnime()
                    dialog.dismiss()
                }
                // Declining keeps the requested episode.
                dialog.negativeButton(R.string.play_over) {
                    loadLinkPlayAnime()
                    dialog.dismiss()
                }
                dialog.show()
            } else {
                loadLinkPlayAnime()
            }
        } else {
            loadLinkPlayAnime()
        }
    }

    /**
     * Fills the time text and the seek bar while the duration is known, then schedules itself
     * again in one second. Example: 90000 ms into 1800000 ms gives progress 5 of 100.
     */
    private fun updateProgress() {
        if (duration > 0) {
            val position = videoView.currentPosition
            current.text = TimeFormat.format(position)
            seekbar.progress = (position * 100 / duration).toInt()
        }
        delayHandler.sendEmptyMessageDelayed(0, 1000)
    }

    /**
     * Shows the first argument with its sign and the second without the plus sign. Example: 10000
     * and 95000 show "+00 : 10(01 : 35)".
     */
    override fun onSeeking(duration: Long, progress: Int) {
        time_seek.visibility = View.VISIBLE
        time_seek.text = (formatTime(progress.toLong()) + "("
                + formatTime(duration).replace("+", "") + ")")
    }

    /**
     * Returns the first link, in list order, whose quality is at least 720. With ascending batches
     * this is the lowest such quality in the first batch that has one. When no link qualifies, the
     * current linkIndex is kept.
     */
    fun find720QualityIndex(): Int {
        for (i in currentEpisode.links.indices) {
            if (currentEpisode.links[i].quality >= 720) {
                return i
            }
        }
        return linkIndex
    }

    /**
     * The dimmed alpha shows the disabled state, since a disabled image button looks the same by
     * default.
     */
    private fun updateNextButton() {
        val enable = hasNextEpisode()
        next.isEnabled = enable
        next.alpha = if (enable) 1f else 0.5f
    }

    /**
     * The buffered percent goes straight into the secondary progress, which matches the seek bar's
     * 0 to 100 range.
     */
    override fun onBufferingUpdate(percent: Int) {
        seekbar.secondaryProgress = percent
    }

    /**
     * Returns the first link at 360 or above, in list order. When no link qualifies, the current
     * linkIndex is kept.
     */
    fun find360QualityIndex(): Int {
        for (i in currentEpisode.links.indices) {
            if (currentEpisode.links[i].quality >= 360) {
                return i
            }
        }
        return linkIndex
    }

    /**
     * Disabled on the first episode and for single-episode anime.
     */
    private fun updatePreviousButton() {
        val enable = episodePosition > 0 && !anime.isSingleEpisode
        previous.isEnabled = enable
        previous.alpha = if (enable) 1f else 0.5f
    }

    /**
     * Every exit path reports RESULT_OK to the caller.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    /**
     * Saves progress at the end and advances to the next episode when there is one; on the last
     * episode playback just stops.
     */
    override fun onCompletion() {
        Logger.debug("AnimePlayer", "onCompletion")
        saveWatchProgress()
        if (hasNextEpisode()) {
            onNext(next)
        }
    }

    /**
     * Returns the cue whose start and end, both inclusive, contain the position in milliseconds.
     */
    fun findSubtitleAt(currentPosition: Int): SubtitleCue? {
        for (cue in subtitles) {
            if (currentPosition >= cue.start && currentPosition <= cue.end) {
                return cue
            }
            // Cues are taken as sorted by start, so the search stops at the first cue that starts
            // later. Example: with cues 0–2000 and 3000–5000, position 2500 stops at the second
            // cue and returns null.
            if (currentPosition < cue.start) {
                break
            }
        }
        return null
    }

    override fun onSeekEnd() {
        time_seek.visibility = View.GONE
    }

    /**
     * Applies the saved orientation. The drawer gets status bar padding at the top, and in
     * landscape also navigation bar padding on the right.
     */
    private fun updateOrientation() {
        val orientationPlayer = PlayerSettings.getScreenOrientation(this)
        if (orientationPlayer == ScreenOrientationPlayer.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            navigation.setPadding(0, ScreenUtils.getStatusBarHeight(this), ScreenUtils.getNavigationBarHeight(this), 0)
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            navigation.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
        }
        // The icon shows the mode a click switches to, not the current one.
        screenOrientation.setImageResource(
            if (orientationPlayer == ScreenOrientationPlayer.LANDSCAPE)
                R.drawable.ic_screen_lock_portrait_white_24dp
            else R.drawable.ic_screen_lock_landscape_white_24dp
        )
    }

    /**
     * The class loader is set so the Parcelable Anime can be read from the bundle; a bundle
     * without "anime" throws at the non-null assertion.
     */
    fun readIntentExtras() {
        val bundle = intent.extras
        if (bundle != null) {
            bundle.classLoader = AnimePlayer::class.java.classLoader
            anime = bundle.getParcelable<Anime>("anime")!!
            episodePosition = bundle.getInt("position_episode", 0)
        }
    }

    /**
     * Receives links for the current episode, possibly in several batches, and starts playback
     * with the first usable batch.
     */
    override fun onLinksLoaded(linkPlays: List<LinkPlay>) {
        Logger.debug(
            "AnimePlayer",
            currentEpisode.links.size.toString() + " " + linkPlays.size + " " + linkPlays
        )
        // Each batch is ordered by ascending quality, because it is sorted descending on the
        // negated value, and then added after the links already held. Example: a batch of 1080,
        // 360, 720 is added as 360, 720, 1080.
        currentEpisode.links = currentEpisode.links + linkPlays.sortedByDescending { -it.quality }
        // distinctBy keeps the first link with a given URL. A repeated URL from a later batch is
        // dropped, so earlier positions, and linkIndex pointing at them, stay valid.
        currentEpisode.links = currentEpisode.links.distinctBy { it.link }
        linkTracker.complete()
        // The quality button is shown as soon as there is at least one link.
        quality.visibility = if (currentEpisode.links.isNotEmpty()) View.VISIBLE else View.GONE
        // Links that arrive while a video is playing only extend the quality list; playback starts
        // only when nothing is playing and the activity is still alive. Example: with 360, 720 and
        // 1080, a high-quality preference picks index 1 and otherwise index 0.
        if (!videoView.isPlaying && ActivityState.isAlive(this)) {
            if (PlayerSettings.isHighQualityPreferred(this)) {
                linkIndex = find720QualityIndex()
            } else {
                linkIndex = find360QualityIndex()
            }
            playEpisode()
        }
    }

    /**
     * Formats milliseconds as a signed "mm : ss", with minutes padded to two digits but not capped
     * at 59. Example: -75000 gives "-01 : 15", and 3725000 gives "+62 : 05".
     */
    fun formatTime(time: Long): String {
        val negative = time < 0
        val seconds = (abs(time) / 1000).toInt()
        val sec = seconds % 60
        val min = seconds / 60
        val secText = if (sec < 10)
            "0$sec"
        else
            sec.toString() + ""
        val minText = if (min < 10) "0$min" else "" + min
        return (if (negative) "-" else "+") + minText + " : " + secText
    }

    /**
     * Works like the brightness overlay, shown only when the volume gesture is enabled.
     */
    override fun onVolumeChanged(percent: Int) {
        if (PlayerSettings.isVolumeGestureEnabled(this)) {
            infoSwipe.visibility = View.VISIBLE
            infoSwipe.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_volume_up_white_96dp
                ),
                null,
                null,
                null
            )
            infoSwipe.text = percent.toString()
        }
    }

    /**
     * Slides the toolbar up and the bottom bar down by their own heights; isToolbarVisible and
     * onTap read the toolbar's translation as the visibility state.
     */
    private fun hideControls() {
        toolbar.animate().translationY(-toolbar.height.toFloat()).start()
        bottom.animate().translationY(bottom.height.toFloat()).start()
        // The banner moves up by its top margin plus its height, so it leaves the screen entirely.
        banner.animate()
            .translationY(
                -resources.getDimensionPixelOffset(
                    R.dimen.margin_top_banner_player
                ).toFloat()
                        - resources.getDimensionPixelOffset(R.dimen.banner_height)
            )
            .start()
        drawer.closeDrawer(Gravity.END)
    }

    /**
     * Queues message 1; pending hides are not removed here, so callers that need to cancel them
     * call removeMessages(1).
     */
    private fun scheduleHide() {
        delayHandler.sendEmptyMessageDelayed(1, controlsDelay)
    }

    /**
     * The order matters: extras and the database are needed by the layout setup that follows, the
     * handler must exist before any listener can post to it, and setContentView must come before
     * any view is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears the player section flag on entry; onAdShowed sets it while an ad covers the
        // player.
        AdSession.clearSectionPlayer()
        window.statusBarColor = Color.parseColor("#90000000")
        setupFullscreenFlags()
        readIntentExtras()
        animeDb = AnimeDatabase.getInstance(this)
        // Created before setupVideoListeners, whose callbacks post to it.
        delayHandler = DelayHandler(WeakReference(this))
        setContentView(R.layout.player)
        setupBackPressed()
        updateOrientation()
        setupToolbar()
        setupPlaceholder()
        setupVideoListeners()
        setupGestures()
        setupSeekAndButtons()
        checkTouchSupport()
        initPictureInPicture()
        setupEpisodeDrawer()
        initBanner()
        updateNextButton()
        updatePreviousButton()
        // Last step, once views, listeners and drawer are ready, since it may show a dialog or
        // start loading.
        startPlayWithCheckRecent()

    }

    /**
     * Creates the builder only where picture-in-picture is supported; enterPip checks the same
     * condition before using this lateinit field.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun initPictureInPicture() {
        if (isPipSupported()) {
            pictureInPictureParamsBuilder = PictureInPictureParams.Builder()
        }
    }

    /**
     * Shows the speed as the player reports it, for example "1.0X".
     */
    fun updateSpeedText() {
        playbackSpeed.text = "${videoView.playbackSpeed}X"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.player, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * May show an end-of-play interstitial first, then stops link loading, the video, the banner
     * and the subtitle work and loop.
     */
    override fun onDestroy() {
        var show = AppConfig.isShowAdWhenEndPlay()
        // Requires links for the episode, so an activity closed before any episode loaded shows no
        // ad.
        if (show && AdSession.isMatchId() && AdSession.isChecked() && hasEpisodeLinks() && !AdSession.isVip()) {
            val admob = InterstitialAds.getInstance(this)
            admob.setListener(null)
            admob.show()
        }
        playDisposable.dispose()
        videoView.release()
        banner.destroy()
        AdSession.clearSectionPlayer()
        disposables.dispose()
        delayHandler.removeMessages(3)
        AnimeLoader.clearLoadedPlayUrls()
        super.onDestroy()
    }

    /**
     * On a TV, the first key press while the controls are hidden only reveals them and is
     * consumed, so it does not also act on a button.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isTv && !isToolbarVisible()) {
            toggleControls()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {

        return super.onKeyMultiple(keyCode, repeatCount, event)
    }

    /**
     * Called when the activity is brought back with a new intent; the same anime id and episode
     * keep the current playback.
     */
    override fun onNewIntent(intent: Intent?) { //set new state for player
        super.onNewIntent(intent)

        val newAnime = intent?.getParcelableExtra<Anime>("anime")
        val newPositionEpisode = intent?.getIntExtra("position_episode", 0)
        // A missing anime extra gives a null id, which only matches here if the current id is also
        // null.
        if ((newAnime?.id == anime.id)
            && (newAnime?.id == anime.id)
            && newPositionEpisode == episodePosition
        ) {
            return
        }

        // Otherwise playback is reset for the new anime, which must be present or the non-null
        // assertion throws.
        videoView.pause()
        AdSession.clearSectionPlayer()

        anime = newAnime!!
        episodePosition = newPositionEpisode!!
        linkTracker.reset()
        playDisposable.dispose()
        updateNextButton()
        updatePreviousButton()

        setupEpisodeDrawer()
        startPlayWithCheckRecent()
    }

    fun onNext(view: View) {
        onChangedEpisode(episodePosition + 1)
    }

    /**
     * The menu action also falls through to the superclass so the framework can handle items that
     * are not listed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> handleBackPress()
            R.id.episodes -> drawer.openDrawer(Gravity.END)
            // Progress is saved before entering picture-in-picture, since the activity may be
            // stopped or closed from the small window.
            R.id.pip -> {
                saveWatchProgress()
                enterPip()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Controls are hidden in the small window and shown again with a hide timer on return.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            hideControls()
        } else {
            showControls()
            delayHandler.sendEmptyMessageDelayed(1, controlsDelay)
        }
    }

    /**
     * Called again after invalidateOptionsMenu: picture-in-picture needs a known video width, and
     * the episode list is hidden for single-episode anime.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.pip)?.isVisible = (videoWidth > 0 && isPipSupported())
        menu?.findItem(R.id.episodes)?.isVisible = !anime.isSingleEpisode

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The player is ready: controls are enabled, the duration is stored for the progress and seek
     * math, the zoom is reset and the controls are hidden for viewing.
     */
    override fun onPrepared() {
        play.isEnabled = true
        foward10.isEnabled = true
        rewind10.isEnabled = true
        seekbar.isEnabled = true
        playbackSpeed.isEnabled = true
        duration = videoView.duration
        total.text = TimeFormat.format(duration)
        hideControls()
        hideSystemUiFlags()
        updateSpeedText()
        resetVideoScale()
        // Seeks only to a position strictly inside the video. Example: with duration 1800000, a
        // saved 0 starts at the beginning, 600000 resumes there, and 1800000 is ignored.
        if (playPosition in 1 until duration) videoView.seekTo(playPosition)
    }

    fun onPrevious(view: View) {
        onChangedEpisode(episodePosition - 1)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Resumes only what onStop paused, so a video the user paused stays paused.
     */
    override fun onStart() {

        if (resumeOnStart) {
            videoView.start()
            resumeOnStart = false
        }

        super.onStart()
    }

    /**
     * Records whether it was playing before pausing, so onStart knows whether to resume.
     */
    override fun onStop() {
        Logger.debug("AnimePlayer", "onStop")
        val videoView = videoView
        if (videoView.isPlaying) {
            resumeOnStart = true
            videoView.pause()
        }

        super.onStop()
    }

    /**
     * Wires the seek bar, quality dialog, play toggle, skip and speed buttons; the seek bar works
     * in percent of duration.
     */
    private fun setupSeekAndButtons() {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only user drags seek; progress set by updateProgress also fires this
                    // callback and must not seek. Example: 50 of 1800000 ms seeks to 900000.
                    videoView.seekTo(duration * progress / 100)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                delayHandler.removeMessages(1)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                delayHandler.sendEmptyMessageDelayed(1, controlsDelay)
            }

        })

        // Lists every link as quality and label, with the current one selected; playback is paused
        // while the dialog is open.
        quality.setOnClickListener {
            MaterialDialog(this).apply {
                val index = linkIndex
                if (currentEpisode.links.isNotEmpty()) {
                    val qualityItems = ArrayList<String>()
                    for (link in currentEpisode.links) {
                        qualityItems.add(link.quality.toString() + " - " + link.label)
                    }
                    title(R.string.choose_qualities)
                    // With the last flag set, the choice is delivered only when the positive
                    // button is pressed, and only a different link restarts playback at the
                    // current position.
                    listItemsSingleChoice(null, qualityItems, null, index, true) { _, idx, text ->
                        Logger.debug("AnimePlayer", "$idx $text")
                        if (idx != linkIndex) {
                            linkIndex = idx
                            playPosition = this@AnimePlayer.videoView.currentPosition
                            playEpisode()
                        }
                    }
                    positiveButton(R.string.play)
                    negativeButton(R.string.cancel)
                    // Each dismissal, whether play or cancel, resumes playback and restarts the
                    // hide timer.
                    onDismiss {
                        this@AnimePlayer.videoView.start()
                        scheduleHide()
                    }
                    onShow {
                        this@AnimePlayer.videoView.pause()
                        delayHandler.removeMessages(1)
                    }
                }
            }.show()
        }

        play.setOnClickListener {
            if (videoView.isPlaying) videoView.pause()
            else videoView.start()
        }

        // Skips 10 seconds but never past the duration.
        foward10.setOnClickListener {
            val position = videoView.currentPosition + 10000
            videoView.seekTo(if (position > videoView.duration) videoView.duration else position)
        }

        // Goes back 10 seconds but never before 0.
        rewind10.setOnClickListener {
            val position = videoView.currentPosition - 10000
            videoView.seekTo(if (position < 0) 0 else position)
        }

        // The dialog's choice is applied to the player and shown on the button.
        playbackSpeed.setOnClickListener {
            showPlaybackSpeedDialog(
                this@AnimePlayer,
                videoView.playbackSpeed
            ) { speed ->
                videoView.setPlaybackSpeed(speed)
                playbackSpeed.text = "${speed}X"
            }
        }
    }

    /**
     * Must run before the controls are first scheduled to hide, since it changes controlsDelay for
     * TVs.
     */
    private fun checkTouchSupport() {
        isTv = ScreenUtils.isTv(this)
        if (isTv) {
            controlsDelay = 15000
        }
    }

    /**
     * Every touch on the video goes to the gesture handler and is consumed; lifting the finger
     * hides the brightness or volume overlay.
     */
    private fun setupGestures() {
        handleGesturePlayer = HandleGesturePlayer(this, videoView, this)
        videoView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                infoSwipe.visibility = View.GONE
            }
            handleGesturePlayer.onTouch(event)
            true
        }
    }

    private fun setupPlaceholder() {
    }

    /**
     * Replaces the drawer's fragment for the current anime, so it also works for onNewIntent. The
     * drawer pauses the auto-hide while open and restarts it on close.
     */
    private fun setupEpisodeDrawer() {
        try {
            val frag = ChooseEpisodeFragment.newInstance(anime)
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.navigation,
                    frag
                )
                .commit()
            // Set, not added, so a new intent replaces the listener instead of adding another.
            @Suppress("DEPRECATION")
            drawer.setDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerOpened(drawerView: View) {
                    delayHandler.removeMessages(1)
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                }

                override fun onDrawerClosed(drawerView: View) {
                    delayHandler.sendEmptyMessageDelayed(1, controlsDelay)
                }

                override fun onDrawerStateChanged(newState: Int) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The banner is shown only when the config enables it, the session checks pass and the user is
     * not VIP; otherwise it is hidden and no ad is loaded.
     */
    private fun initBanner() {
        val config = AppConfig
        if (!config.isShowBannerInPlayer() || !AdSession.isMatchId()
            || !AdSession.isChecked() || AdSession.isVip()) {
            banner.visibility = View.GONE

            return
        }

        Logger.debug("initBanner", config.getBannerId())
        banner.setAdUnitId(config.getBannerId())
        banner.setSize(BannerWrapper.BannerSize.SMALL)
        banner.loadAd()
    }

    /**
     * Flips the saved orientation, applies it, and recomputes the fit zoom, which is then reset to
     * 1.
     */
    fun onClickChangeOrientation(view: View) {
        val screenOrientationPlayer = PlayerSettings.getScreenOrientation(this)
        val newScreenOrientationPlayer =
            if (screenOrientationPlayer == ScreenOrientationPlayer.LANDSCAPE) {
                screenOrientation.setImageResource(R.drawable.ic_screen_lock_portrait_white_24dp)
                ScreenOrientationPlayer.PORTRAIT
            } else {
                screenOrientation.setImageResource(R.drawable.ic_screen_lock_landscape_white_24dp)
                ScreenOrientationPlayer.LANDSCAPE
            }
        PlayerSettings.setScreenOrientation(
            this@AnimePlayer,
            newScreenOrientationPlayer
        )
        updateOrientation()
        computeFitScale()
        resetVideoScale()
    }

    /**
     * Toggles between normal size and the fit zoom, based on whether the view is already scaled
     * above 1. A fit zoom of exactly 1, as for a video whose shape matches the screen, leaves the
     * image as it is.
     */
    fun onClickFullScreen(view: View) {
        if (fullscreenScale <= 0) {
            return
        }

        if (videoView.scaleX > 1f) {
            resetVideoScale()
        } else {
            videoView.animate().scaleX(fullscreenScale).scaleY(fullscreenScale).start()
            fullscreen.setImageResource(R.drawable.ic_baseline_fullscreen_exit_24)
        }
    }

    /**
     * Used for taps on shown controls, and with the same effect by message 1 in DelayHandler.
     */
    private fun hideAllControls() {
        hideSystemUiFlags()
        hideControls()
    }

    /**
     * Sets the full immersive flag set, including the status bar, unlike setupFullscreenFlags,
     * which leaves the status bar visible.
     */
    private fun hideSystemUiFlags() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
