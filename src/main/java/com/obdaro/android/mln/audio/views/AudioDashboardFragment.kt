/*
 * Shows the audio dashboard as a panel that slides in and out, and acts as AudioDashPresenter's
 * view. The session token comes only through newInstance arguments and is required in onCreate.
 * onActivityCreated builds the interactor and presenter, so anything that uses the presenter needs
 * that step first. The options menu item or the click-out area toggles visibility, animates the
 * panel, and attaches or detaches the presenter. onStart re-attaches only when visible, while
 * onStop always detaches. While the user drags the seek bar, userSeeking overrides session
 * positions so the thumb does not jump back.
 */
package com.obdaro.android.mln.audio.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.android.tools.data.AppColorUtils

class AudioDashboardFragment : Fragment(), View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, AudioDashPresenter.View {

    /**
     * Starts false, so no presenter attachment happens until the first toggle.
     */
    var isDashVisible = false
        private set

    private lateinit var presenter: AudioDashPresenter
    private lateinit var dashboardView: AudioDashboardViewGroup
    private lateinit var clickOutView: View
    private lateinit var token: MediaSessionCompat.Token
    private lateinit var optionsIcon: Drawable
    /**
     * Kept so that the next toggle can cancel a run that is still in progress before starting the
     * reverse one.
     */
    private var visibleAnimation: ObjectAnimator? = null
    /**
     * Non-null only during a seek-bar drag; holds the dragged position in milliseconds.
     */
    private var userSeeking: Int? = null

    fun toggleVisible() {
        isDashVisible = !isDashVisible
        visibleAnimation?.cancel()

        // ObjectAnimator given a single value starts from the current slideAmount, so a reversed
        // toggle continues from mid-slide.
        visibleAnimation = createAnimator(isDashVisible).also { it.start() }
        if(isDashVisible) presenter.attachView(this)
        else presenter.detachView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing token throws here; newInstance is the path that puts it in the arguments.
        token = arguments?.getParcelable(ARGS_SESSION_TOKEN) ?:
                throw IllegalStateException("Unable to create audio dashboard fragment without a token")
        setHasOptionsMenu(true)
    }

    /**
     * Both child views are looked up by id, and a missing or wrongly typed view throws immediately
     * rather than failing later.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater!!
            .inflate(R.layout.fragment_audio_dashboard, container, false).also { rootView ->
                dashboardView = rootView.findViewById(R.id.content_root) as? AudioDashboardViewGroup ?:
                        throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.content_root)}" +
                                " and type ${AudioDashboardViewGroup::class.java.simpleName}")
                dashboardView.setControlListener(this)
                dashboardView.setSeekBarListener(this)
                clickOutView = rootView.findViewById(R.id.dash_click_out) ?:
                        throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.dash_click_out)}" +
                                " and type ${View::class.java.simpleName}")
                clickOutView.setOnClickListener(this)
            }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        optionsIcon = ContextCompat.getDrawable(activity!!, R.drawable.ic_audio_dash)!!
                .also { it.colorFilter = AppColorUtils.createInvertibleFilter() }
        // presenter is lateinit, so toggleVisible or onStart running before this point would throw
        // on access.
        val interactor = MediaSessionInteractor.Impl(this.activity!!, token)
        presenter = AudioDashPresenter(interactor)
    }

    override fun onStart() {
        super.onStart()
        // Restores the attachment removed in onStop, but only if the dashboard was open.
        if (isDashVisible) {
            presenter.attachView(this)
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Added with Menu.NONE as its id, so onOptionsItemSelected can only recognise it by its
        // title.
        menu?.add(Menu.NONE, Menu.NONE, 1, R.string.audio_dashboard)?.setIcon(optionsIcon)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.title == getString(R.string.audio_dashboard)) {
            toggleVisible()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    //--PRESENTER VIEW METHODS
    override fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean) {
        dashboardView.setHasNext(hasNext)
        dashboardView.setHasPrevious(hasPrevious)
        // Loading takes priority over playing, and any other state shows paused.
        when {
            isLoading -> dashboardView.setPlayModeLoading()
            isPlaying -> dashboardView.setPlayModePlaying()
            else -> dashboardView.setPlayModePaused()
        }
    }

    override fun setTimeline(isEnabled: Boolean, isSeekable: Boolean) {
        dashboardView.setPositionEnabled(isEnabled, isSeekable)
    }

    override fun setPosition(positionMs: Int, durationMs: Int) {
        // During a drag the user's position wins, while the duration still comes from the session.
        val position = userSeeking ?: positionMs
        dashboardView.updatePosition(position, durationMs)
    }

    override fun setMetadata(metadata: AudioMetadata?) {
        dashboardView.setTitle(metadata?.title)
        dashboardView.setStationImage(metadata?.iconUrl)
        dashboardView.setAuthor(metadata?.description)
    }

    override fun releaseSession() {
        // Asks the host activity to remove this fragment; when the activity does not implement
        // DashboardHost, nothing happens.
        val parent = activity as? DashboardHost
        parent?.onRemoveDashboard(this)
    }
    //-- END PRESENTER VIEW METHODS

    //-- VIEW INTERFACE METHODS
    override fun onClick(view: View?) {
        when (view?.id) {
            // The click-out view is matched by its runtime id, and any id not listed throws.
            clickOutView.id -> toggleVisible()
            R.id.prevButton -> presenter.skipToPrevious()
            R.id.playButton -> presenter.pausePlay()
            R.id.nextButton -> presenter.skipToNext()
            else -> throw IllegalArgumentException("Received onClick for unknown view $view")
        }
    }

    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags count. The value is fed to the presenter as a session position, so its
        // cached position updates and, when a timeline exists, setPosition echoes the drag value
        // back.
        if (fromUser) {
            userSeeking = progress
            presenter.onPositionChanged(progress.toLong())
        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {
        // Seeded with the current bar position, so a touch without movement still triggers a seek
        // to that spot.
        userSeeking = dashboardView.getSeekPosition()
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
        // -1 means no drag value was recorded. userSeeking is cleared before seeking so that later
        // session positions show again.
        val position = userSeeking ?: -1
        userSeeking = null
        if (position > -1) presenter.seekTo(position.toLong())
    }
    //--END VIEW INTERFACE METHODS




    private fun createAnimator(visible: Boolean) = ObjectAnimator
            .ofFloat(dashboardView, "slideAmount", if (visible) 1f else 0f)
            .also {
                // Animates slideAmount to 1 to show the panel or to 0 to hide it, with
                // deceleration.
                it.duration = ANIMATION_DURATION
                it.interpolator = DecelerateInterpolator()
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {
                        // The panel is made visible in both directions so the hide slide can be
                        // seen; the click-out area appears only when opening.
                        dashboardView.visibility = View.VISIBLE
                        clickOutView.visibility = if (visible) View.VISIBLE else View.GONE
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Cancelling an Android animator also calls onAnimationEnd, so a hide that
                        // is interrupted still sets GONE before the next animation's start makes
                        // the panel visible again.
                        if (!visible) {
                            dashboardView.visibility = View.GONE
                        }
                    }
                })
            }

    interface DashboardHost {
        fun onRemoveDashboard(dashboard: AudioDashboardFragment)
    }

    companion object {

        /**
         * Slide duration in milliseconds.
         */
        private var ANIMATION_DURATION = 333L
        /**
         * Bundle key built from the class's simple name.
         */
        private val ARGS_SESSION_TOKEN = "${AudioDashboardFragment::class.java.simpleName}.ARGS_SESSION_TOKEN"

        /**
         * Factory that stores the token in the arguments, where onCreate expects it.
         */
        @JvmStatic
        fun newInstance(token: MediaSessionCompat.Token) = AudioDashboardFragment().also {
            it.arguments = Bundle().apply { putParcelable(ARGS_SESSION_TOKEN, token) }
        }
    }
}
