/*
 * Plays one stream URL, taken from the arguments, in a VideoView with a MediaController. Playback
 * runs only while the fragment is both resumed and marked visible to the user. onResume and
 * setUserVisibleHint both call updatePlayback, which starts or pauses to match, and onPause
 * pauses. contentBecomesVisible records a single video-view event per fragment instance once the
 * subcategory resolves, and onDestroyView stops the player.
 */
package com.obdaro.android.mln.categoryviewer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;

/**
 * A web view subcategory whose path is a live stream (".m3u"): plays the stream while the page is
 * the one the user sees, with the media controls, and records a video view the first time.
 */
public class VideoFragment extends SubcategoryBaseFragment {
    /**
     * The class-name prefix keeps this key distinct from the other argument keys in the same
     * Bundle.
     */
    private static final String PATH_KEY = VideoFragment.class.getCanonicalName() + ".PATH";

    private VideoView videoView;
    private View errorView;
    /**
     * Kept per instance and not saved, so a recreated fragment records the view again.
     */
    private boolean viewRecorded;

    public static VideoFragment newInstance(String categoryId, String subcategoryId, String path) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = createArguments(categoryId, subcategoryId);
        args.putString(PATH_KEY, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_fragment, container, false);
        errorView = root.findViewById(R.id.video_error);
        videoView = root.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(getActivity()));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the page shows errorView instead.
                errorView.setVisibility(View.VISIBLE);
                return true;
            }
        });
        // The path is set when the view is created, but playback waits for updatePlayback.
        videoView.setVideoURI(Uri.parse(getArguments().getString(PATH_KEY)));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player. Nulling videoView makes later onPause and updatePlayback calls do
        // nothing.
        videoView.stopPlayback();
        videoView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before the view exists or while the fragment is paused;
        // updatePlayback ignores those cases, and onResume applies the hint later.
        updatePlayback();
    }

    private void updatePlayback() {
        if (videoView == null || !isResumed()) {
            return;
        }
        if (getUserVisibleHint()) {
            // Clears an earlier error, so each start tries again with a clean screen.
            errorView.setVisibility(View.GONE);
            videoView.start();
        } else {
            videoView.pause();
        }
    }

    @Override
    protected void contentBecomesVisible() {
        super.contentBecomesVisible();
        Optional<Subcategory> subcategory = MlnUris.resolveUri(new MlnNavUri(getCategoryId(), getSubcategoryId()),
                MobileLocalNews.getContentRetriever().getCategories());
        // The event needs the resolved subcategory and its parent. If the ids don't resolve,
        // nothing is recorded, and a later call may still record it.
        if (!viewRecorded && subcategory.isPresent()) {
            viewRecorded = true;
            MLNSession session = MLNSession.getExistingInstance(getActivity());
            session.recordEvent(session.getEventFactory().createVideoViewEvent(subcategory.get().getParent(), subcategory.get(),
                    getArguments().getString(PATH_KEY)));
        }
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }
}
