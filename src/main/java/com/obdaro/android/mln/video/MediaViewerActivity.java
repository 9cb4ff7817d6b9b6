/*
 * Plays one video inside the article-viewer base activity, optionally preceded by an IMA pre-roll
 * ad. onCreate builds the player stack: a base player wrapped by an ad-playback wrapper, with a
 * custom control overlay fed by a progress supplier. It then reads saved state and the launch
 * intent. Content arrives later through onContentAvailable, which picks the article's video entry
 * or a direct path, and autoPlay then either resumes content or requests ads. Ad callbacks hide or
 * restore the controls and pause or resume content, and the activity closes only once both the ads
 * and the content are finished.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.vast.VastAdTagUtils;
import com.obdaro.android.mln.ads.vast.VastTagKeyReplacements;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.VideoControlView;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.List;

import timber.log.Timber;

/**
 * Displays media content.
 */
public class MediaViewerActivity extends ArticleViewBaseActivity implements VideoPlayer.PlayerCallback, VideoPlayerWithAdPlayback.OnContentCompleteListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {
    /**
     * Also used as the prefix of every intent-extra and saved-state key below, so the keys are
     * unique to this activity.
     */
    public static final String TAG = MediaViewerActivity.class.getSimpleName();
    public static final String METRIC_TITLE_PREFIX = "PLAYED:";
    private BaseVideoPlayer mBaseVideoPlayer = null;
    private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback = null;
    private String mPath;
    /**
     * Set after the first media-open event in setPlayableEntry, so that event is recorded at most
     * once per activity instance.
     */
    private boolean mMetricRecorded = false;
    /**
     * Taken from the article-id extra; when non-empty, onContentAvailable searches the loaded
     * articles for a matching guid, otherwise it falls back to mPath.
     */
    private String articleId;
    private Article mArticle;
    /**
     * Pending-start flag: true on a fresh launch, restored from the bundle, recaptured in onPause,
     * and cleared by autoPlay() so onReady and onContentAvailable do not both start playback.
     */
    private boolean autoPlay;
    /**
     * Either the article's share link or the direct video path; it is inserted into the share
     * text.
     */
    private String mShareUrl;
    private VideoControlView mControl;

    /**
     * When this extra is present and no article id is, onCreate plays the given path directly
     * instead of looking up an article.
     */
    private static final String EXTRA_DIRECT_URL = TAG + ":EXTRA_DIRECT_URL";
    /**
     * Read back by getTargetUri.
     */
    private static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    private static final String EXTRA_ARTICLE_ID = TAG + ":EXTRA_ARTICLE_ID";
    private static final String EXTRA_ITEM_POSITION = TAG + ":EXTRA_ITEM_POSITION";
    private static final String EXTRA_ITEM_CLASS = TAG + ":EXTRA_ITEM_CLASS";

    private static final String SS_AUTO_PLAY = TAG + ":SS_AUTO_PLAY";
    /**
     * Stores mAdsFinished across recreation, so a rotated or restored activity does not replay a
     * pre-roll that already ran.
     */
    private static final String SS_DID_PREROLL = TAG + ":SS_DID_PREROLL";

    // VAST Ad vars
    private AdDisplayContainer mAdDisplayContainer;
    private ImaSdkFactory mSdkFactory;
    private AdsManager mAdsManager;
    private AdsLoader mAdsLoader;
    private boolean mIsAdPlaying;
    /**
     * Read from the DFP_PREROLL_TAG setting, or "" when that setting is absent; an empty value
     * makes autoPlay skip the ad request entirely.
     */
    private String mDefaultAdTagUrl;
    /**
     * The two flags below are both required by checkIfFinished: the activity closes only when
     * content playback and all ads have ended, in either order.
     */
    private boolean mVideoContentFinished = false;
    private boolean mAdsFinished = false;

    /**
     * @param type the media type of the item
     * @return properly formatted intent
     */
    public static Intent newIntent(Context context, MlnUri uri, String articleId, int itemPosition, MediaItem.MediaType type) {
        // The article-id extra put here sends onCreate down its article branch, so intents built
        // by this method never use the direct-URL path.
        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, uri);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_ITEM_POSITION, itemPosition);
        intent.putExtra(EXTRA_ITEM_CLASS, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the activity is finishing or expiring, which leaves the player
        // fields null; onResume and onPause check for that before touching them.
        if (!isFinishing() && !isExpiring()) {
            setContentView(R.layout.video_layout);
            ViewGroup videoLayout = findViewById(R.id.videoLayout);

            FrameLayout adContainer = findViewById(R.id.adUiContainer);
            mControl = new VideoControlView(this);
            // mControl is the custom UI for the video player. Add it as a sibling
            // view so that we can arbitrarily layout the control elements on this view, instead
            // of relying on the source of the video player.
            videoLayout.addView(mControl,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

            // The factory receives the control view so the player can drive it; the player view
            // itself is added to the layout further down.
            mBaseVideoPlayer = VideoPlayerFactory.createPlayer(this, videoLayout, mControl);

            mVideoPlayerWithAdPlayback =
                    new VideoPlayerWithAdPlayback(this, mBaseVideoPlayer, adContainer);

            // The control pulls progress from this supplier each time it refreshes; for example,
            // duration 120000 and position 30000 yield a ProgressInfo a quarter of the way
            // through.
            Supplier<ProgressInfo> supplier = new Supplier<ProgressInfo>() {
                @Override
                public ProgressInfo get() {
                    int duration = mBaseVideoPlayer.getDuration();
                    int pos = mBaseVideoPlayer.getCurrentPosition();
                    return ProgressInfo.builder()
                            .withDurationMs(duration)
                            .withPositionMs(pos)
                            .build();
                }
            };

            mControl.setProgressSource(supplier);

            videoLayout.addView(mBaseVideoPlayer,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

            /* Register callbacks */
            mBaseVideoPlayer.addPlayerCallback(this);
            // Lets onContentComplete notify the ad loader and mark content as finished.
            mVideoPlayerWithAdPlayback.setOnContentCompleteListener(this);

            mDefaultAdTagUrl = MobileLocalNews.getSettingRetriever()
                    .getSettingForKey("DFP_PREROLL_TAG").or("");

            // Set up VAST Ads
            mIsAdPlaying = false;

            // Create an AdsLoader.
            mSdkFactory = ImaSdkFactory.getInstance();
            // Loader failures go to onAdError and successful loads go to onAdsManagerLoaded; both
            // are registered before any request is made in requestAds.
            mAdsLoader = mSdkFactory.createAdsLoader(this);
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);

            // Both defaults are true, so a restored bundle missing these keys resumes playback and
            // treats the pre-roll as already done.
            if (savedInstanceState != null) {
                autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
                mAdsFinished = savedInstanceState.getBoolean(SS_DID_PREROLL, true);
            } else {
                autoPlay = true;
                mAdsFinished = false;
            }

            // parse the intent
            Intent sourceIntent = getIntent();
            // The article id takes precedence over a direct URL. If neither is present, the error
            // view is shown, but setup still continues.
            if (sourceIntent == null) {
                finish();
            } else if (sourceIntent.hasExtra(EXTRA_ARTICLE_ID)) {
                //pull out all articles, get the one that matches the PK
                articleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);

            } else if (sourceIntent.hasExtra(EXTRA_DIRECT_URL)) {
                mPath = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
                articleId = null;
            } else {
                showErrorView(true);
            }

            mControl.addCallback(new VideoControlView.VideoControlCallback() {
                @Override
                public void onActionPressed(String action) {
                    // The label passed to updateActionButton is what comes back here as the
                    // action. Pressing "Play" starts playback and relabels the button "Pause", and
                    // any other label pauses playback and relabels it "Play".
                    if ("Play".equals(action)) {
                        mBaseVideoPlayer.play();
                        mControl.updateActionButton(R.drawable.pause, "Pause");
                    } else {
                        mBaseVideoPlayer.pause();
                        mControl.updateActionButton(R.drawable.play, "Play");
                    }
                }

                @Override
                public void onSharePressed() {
                    onShareRequested();
                }

                @Override
                public void onClosePressed() {
                    onVideoCloseRequested();
                }

                @Override
                public void onSeekTo(int pos) {
                    mBaseVideoPlayer.seekTo(pos);
                }

                @Override
                public void onClosedCaptionPressed() {
                    mBaseVideoPlayer.onClosedCaptionPressed();
                }
            });
        }
    }

    @Override
    public void onPlay() {
        // A successful start hides any error view left over from an earlier failure.
        setProgressBarVisibility(true);
        showErrorView(false);
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onError() {
        showErrorView(true);
    }

    @Override
    public void onCompleted() {
        // Content ending alone does not close the activity while ads are still pending; in that
        // case the ALL_ADS_COMPLETED branch in onAdEvent performs the finish.
        if (checkIfFinished()) {
            finish();
        }
    }

    @Override
    public void onReady(String url) {
        // The player reports it is ready; if a start is still pending, begin playback now.
        if (autoPlay) {
            autoPlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoPlayerWithAdPlayback != null) {
            // Pairs with savePosition in onPause, so returning to the activity continues from
            // where it left off.
            mVideoPlayerWithAdPlayback.restorePosition();
        }
        if (!isExpiring()) {
            setProgressBarVisibility(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.savePosition();
            // Records whether the video was actually playing, so playback restarts automatically
            // only if it was running when the activity paused.
            autoPlay = mBaseVideoPlayer.isPlaying();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A manager still loaded or playing when the activity closes is released with it.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_AUTO_PLAY, autoPlay);
        outState.putBoolean(SS_DID_PREROLL, mAdsFinished);
    }

    @Override
    @Nullable
    protected MlnUri getTargetUri() {
        // Returns null when the intent carries no target URI.
        return (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    public void onContentAvailable() {
        // Linear search by guid that keeps the first match. If nothing matches, mArticle stays
        // null and no event, share link or entry is set, although autoPlay below still runs.
        if (!Strings.isNullOrEmpty(articleId)) {
            List<Article> articles = getArticles();
            for (Article article : articles) {
                if (articleId.equals(article.getGuid())) {
                    mArticle = article;
                    break;
                }
            }
            if (mArticle != null) {
                final MLNSession session = MLNSession.getExistingInstance(this);
                final Event event = session.getEventFactory().createVideoViewEvent(getCategory(), getSubcategory(), mArticle);
                session.recordEvent(event);
                mShareUrl = mArticle.getShareLink();
                // The share button is enabled only when the article has a non-empty share link.
                mControl.updateShareButton(!Strings.isNullOrEmpty(mShareUrl));
                // The entry may be null, which setPlayableEntry ignores.
                MediaEntry entry = VideoFilter.getMostCompatibleVideoEntry(mArticle);
                setPlayableEntry(entry);
            }
        } else if (!Strings.isNullOrEmpty(mPath)) {
            final MLNSession session = MLNSession.getExistingInstance(this);
            Event event = session.getEventFactory().createVideoViewEvent(getCategory(), getSubcategory(), mPath);
            session.recordEvent(event);
            // A direct path goes straight to the base player and skips the title and metric
            // handling that setPlayableEntry does.
            mBaseVideoPlayer.setVideoPath(mPath);
            mShareUrl = mPath;
        }

        if (autoPlay) {
            autoPlay();
        }
    }

    private void autoPlay() {
        // If ads already ran (for example, mAdsFinished was restored as true) or the tag is "",
        // content starts at once. Otherwise an ad request is made, and content waits for
        // CONTENT_RESUME_REQUESTED or an ad error to resume it.
        if (mAdsFinished || Strings.isNullOrEmpty(mDefaultAdTagUrl)) {
            mAdsFinished = true;
            mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        } else {
            requestAds();
        }
        // The button shows "Pause" right away, even while an ad is still being requested.
        mControl.updateActionButton(R.drawable.pause, "Pause");
        autoPlay = false;
    }

    @Override
    public void onShareRequested() {
        // The share_video_body resource is formatted with the app name and mShareUrl, then sent
        // through a chooser as plain text.
        String bodyText = getString(R.string.share_video_body, "History Today", mShareUrl);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
        startActivity(chooser);
    }

    @Override
    public void onVideoCloseRequested() {
        finish();
    }

    private void setPlayableEntry(@Nullable MediaEntry entry) {
        // A null entry, meaning no compatible video was found, leaves the screen as it is; an
        // entry with an empty URL shows the error view.
        if (entry != null) {
            String url = entry.getUrl();
            if (Strings.isNullOrEmpty(url)) {
                showErrorView(true);
            } else {
                String title;
                // An entry without its own title falls back to the article's title.
                if (Strings.isNullOrEmpty(entry.getTitle())) {
                    title = mArticle.getTitle();
                } else {
                    title = entry.getTitle();
                }
                mControl.updateTitle(title);
                mVideoPlayerWithAdPlayback.setContentVideoPath(url);
                if (!mMetricRecorded) {
                    final MLNSession session = MLNSession.getExistingInstance(this);
                    final Event event = //
                            session
                                    .getEventFactory() //
                                    .createMediaOpen(getCategory().getName(), getSubcategory().getName(), MediaItem.MediaType.VIDEO,
                                            MoreObjects.firstNonNull(title, url));
                    session.recordEvent(event);
                    mMetricRecorded = true;
                }
            }
        }
    }

    /**
     * The player views and the error layout always get opposite visibilities: GONE/VISIBLE when
     * showing an error, and VISIBLE/GONE otherwise.
     */
    private void showErrorView(boolean errorShowing) {
        final int videoVisibility;
        if (errorShowing) {
            videoVisibility = View.GONE;
        } else {
            videoVisibility = View.VISIBLE;
        }

        final int errorVisibility;
        if (errorShowing) {
            errorVisibility = View.VISIBLE;
        } else {
            errorVisibility = View.GONE;
        }

        mVideoPlayerWithAdPlayback.setVisibility(videoVisibility);
        mBaseVideoPlayer.setVisibility(videoVisibility);

        // the stub is replaced by the inflated error layout once shown
        final View errorLayout;
        errorLayout = findViewById(R.id.errorLayoutStub);

        // Once the stub is gone, the inflated layout is found under the errorLayout id instead.
        if (errorLayout == null) {
            findViewById(R.id.errorLayout).setVisibility(errorVisibility);
        } else {
            errorLayout.setVisibility(errorVisibility);
        }
    }

    private void requestAds() {
        // Uses the tag URL taken from settings in onCreate.
        requestAds(mDefaultAdTagUrl);
    }

    private void requestAds(String adTagUrl) {
        // Create an AdDisplayContainer. Use the same instance of AdDisplayContainer for all
        // ads in the same view hierarchy. Otherwise the ad loader
        // will identify them as separate ad displays and fire duplicate events.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());

        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        AdModule adModule = MobileLocalNews.getAdModule();
        // Fills the VAST tag's replacement keys with the advertising id hash, app identity, device
        // IP address, user agent and detected location.
        VastTagKeyReplacements.Builder builder = VastTagKeyReplacements.builder()
                .advertisingId(adModule.getAdTargettedUuidHash())
                .appName("History Today")
                .appPackageId("com.obdaro.android.mln.MLN_96e1300e284d0f80fe549fead189d836")
                .ipAddress(NetworkUtils.getIPAddress(true))
                .userAgent("DoAppMLN/4")
                .location(MobileLocalNews.getDetectedLocation());

        String categoryName = getCategoryName();
        String subcategoryName = getSubcategoryName();

        // Category and subcategory are added only when non-empty, so blank names are never
        // substituted into the tag.
        if (!Strings.isNullOrEmpty(categoryName)) {
            builder.categoryName(categoryName);
        }

        if (!Strings.isNullOrEmpty(subcategoryName)) {
            builder.subcategoryName(subcategoryName);
        }

        SlotConfiguration slotConfiguration =
                adModule
                        .getAdConfiguration()
                        .getSlotConfiguration(ContextId.MEDIA, SlotId.VIDEOPLAY);
        // Adds the custom targeting configured for the video-play slot in the media context.
        builder.customParams(slotConfiguration.getTargeting());

        VastTagKeyReplacements replacements = builder.build();

        // Substitutes the collected values into the tag URL's placeholders to produce the final
        // request URL.
        String replacedAdTagUrl = VastAdTagUtils.replaceTags(adTagUrl, replacements);

        request.setAdTagUrl(replacedAdTagUrl);
        request.setAdDisplayContainer(mAdDisplayContainer);
        // The content progress provider lets the SDK time ads against the current content
        // position.
        request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());

        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // The manager is kept for start and destroy calls; listeners are attached before init so
        // no event is missed, and the LOADED event then starts playback.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Timber.i("Event: %s", adEvent.getType());

        // These are the suggested event types to handle. For full list of all ad event
        // types, see the documentation for AdEvent.AdEventType.
        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
                // playlist.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                mControl.setVisibility(View.GONE);
                mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
                mIsAdPlaying = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                mControl.setVisibility(View.VISIBLE);
                // Controls come back enabled before content resumes, so the user can operate them
                // again right away.
                mControl.enablePlaybackControls();
                mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                mIsAdPlaying = false;
                break;
            case PAUSED:
                mIsAdPlaying = false;
                break;
            case RESUMED:
                mIsAdPlaying = true;
                break;
            case ALL_ADS_COMPLETED:
                // The manager is released and the ads are marked done; the activity closes here
                // only if content had already ended, such as after a post-roll.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                mAdsFinished = true;
                if (checkIfFinished()) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onContentComplete() {
        // Tells the ad loader that content has ended so any post-roll can play; closing is left to
        // onCompleted or ALL_ADS_COMPLETED.
        mAdsLoader.contentComplete();
        mVideoContentFinished = true;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Any ad failure ends the ad phase: mAdsFinished is set so a restored activity will not
        // request ads again, and content resumes.
        Timber.e("Ad Error: %s", adErrorEvent.getError().getMessage());
        mIsAdPlaying = false;
        mAdsFinished = true;
        // The ads are over: their manager is released, and controls hidden for an ad come back.
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
        mControl.setVisibility(View.VISIBLE);
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
    }

    /**
     * Both conditions are required; for example, content finished while ads are still playing
     * returns false, and the activity stays open.
     */
    public boolean checkIfFinished() {
        return mAdsFinished && mVideoContentFinished;
    }
}
