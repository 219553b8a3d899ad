/*
 * Shows the current play queue beside a toolbar with refresh, play/pause, stop and clear buttons.
 * The host injects the song list, the su flag, the player manager and the update caller through
 * setters. Refresh dims the list and asks the caller for new data, which arrives through
 * refreshList and repopulates the adapter. The other buttons forward to
 * PlayerControl.PlayerManager and are enabled only while su is true. The toolbar slides in from
 * the right by animationWidth, which is measured after the first layout.
 */
package org.ixnolio.karaokee.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.adapters.PlayListAdapter;
import org.ixnolio.karaokee.interfaces.FragmentSetListener;
import org.ixnolio.karaokee.models.Song;
import org.ixnolio.karaokee.serverpart.PlayerControl;

public class CurrentlyPlayingFragment extends Fragment implements View.OnClickListener {

    public interface PlaylistUpdateCaller {
        void updatePlaylist();
    }

    private PlaylistUpdateCaller caller;

    private ImageButton stop;
    private ImageButton pause;
    private ListView list;
    private RelativeLayout loading;
    private LinearLayout toolbar;
    private ImageButton refreshList;
    private ImageButton clearList;

    private List<Song> songs = new ArrayList<Song>();
    private PlayListAdapter adapter;
    private boolean isPauseVisible;
    private boolean isPlayPauseModeActivated;
    private boolean su;
    private PlayerControl.PlayerManager playerManager;
    private int animationWidth;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.playlist_view_layout, container, false);
        list = (ListView) v.findViewById(R.id.list);
        list.setSelector(android.R.color.transparent);
        toolbar = (LinearLayout) v.findViewById(R.id.toolBar);
        toolbar.setVisibility(View.INVISIBLE);
        // Measures the toolbar once and then unregisters itself. The width includes list padding
        // so the slide moves the toolbar fully off the right edge. showToolbar in onCreateView
        // runs before this fires, so that first slide uses a width of 0.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override public void onGlobalLayout() {
                animationWidth = getResources().getDimensionPixelSize(R.dimen.list_padding) + toolbar.getWidth();
                // removeOnGlobalLayoutListener exists from API 16; older devices need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        refreshList = (ImageButton) v.findViewById(R.id.refreshButtn);
        refreshList.setOnClickListener(this);
        pause = (ImageButton) v.findViewById(R.id.pauseButtn);
        pause.setOnClickListener(this);
        stop = (ImageButton) v.findViewById(R.id.stopButtn);
        stop.setOnClickListener(this);
        clearList = (ImageButton) v.findViewById(R.id.clearListButtn);
        clearList.setOnClickListener(this);
        loading = (RelativeLayout) v.findViewById(R.id.loading);
        adaptSUView();

        toolbar.setVisibility(View.INVISIBLE);
        adapter = new PlayListAdapter(inflater.getContext(), R.layout.play_list_row, songs);
        list.setAdapter(adapter);
        showToolbar();
        // isPauseVisible true goes with the play icon and false with the pause icon. This flip
        // leaves a freshly created view showing the play icon, unless setPlayStatus(true) already
        // set the flag, in which case the layout's own icon stays.
        if (!isPauseVisible) changeIcon();
        ((FragmentSetListener) inflater.getContext()).onFragmentSet(getClass().getCanonicalName());
        return v;
    }

    private void changeIcon() {
        if (isPauseVisible) {
            isPauseVisible = false;
            pause.setImageResource(R.drawable.ic_action_av_pause);
        } else {
            isPauseVisible = true;
            pause.setImageResource(R.drawable.ic_action_av_play);
        }
    }

    /**
     * Refresh stays usable in both cases. Because this runs only from onCreateView and
     * refreshList, a setSU call takes effect at the next of those.
     */
    public void adaptSUView() {
        if (!su) {
            pause.setEnabled(false);
            pause.setAlpha(0.5f);
            stop.setEnabled(false);
            stop.setAlpha(0.5f);
            clearList.setEnabled(false);
            clearList.setAlpha(0.5f);
        } else {
            pause.setEnabled(true);
            pause.setAlpha(1f);
            stop.setEnabled(true);
            stop.setAlpha(1f);
            clearList.setEnabled(true);
            clearList.setAlpha(1f);
        }
    }

    public void setSU(boolean su) {
        this.su = su;
    }

    /**
     * Must be called before onCreateView, since the adapter is built from this list there; later
     * calls do not reach the adapter.
     */
    public void setList(List<Song> songs) {
        this.songs = songs;
    }

    public void setPlayerManager(PlayerControl.PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    public void setPlaylistUpdateCaller(PlaylistUpdateCaller caller) {
        this.caller = caller;
    }

    /**
     * Only ever sets the flag; passing false leaves it unchanged.
     */
    public void setPlayStatus(boolean isPlaying) {
        if (isPlaying)
            isPauseVisible = true;
    }

    /**
     * If playback is running while the play icon shows, marks play/pause mode active and switches
     * to the pause icon. It then re-enables the list, replaces its contents, hides the spinner,
     * slides the toolbar in and reapplies the su state.
     */
    public void refreshList(List<Song> songs, boolean isPlaying) {
        if (isPlaying && isPauseVisible) {
            isPlayPauseModeActivated = true;
            changeIcon();
        }
        list.setAlpha(1f);
        list.setEnabled(true);
        adapter.clear();
        adapter.addAll(songs);
        adapter.notifyDataSetChanged();
        loading.setVisibility(View.GONE);
        showToolbar();
        adaptSUView();
    }

    /**
     * Dims and disables the list while the refresh triggered from the toolbar is pending;
     * refreshList undoes this.
     */
    private void loading() {
        hideToolbar();
        loading.setVisibility(View.VISIBLE);
        list.setAlpha(0.5f);
        list.setEnabled(false);
    }

    /**
     * Animates only when the toolbar is visible. Setting it INVISIBLE at the end keeps its layout
     * space and hides it once the translation snaps back.
     */
    private void hideToolbar() {
        if (toolbar.getVisibility() == View.VISIBLE) {
            TranslateAnimation cameUp = new TranslateAnimation(0, animationWidth, 0, 0);
            cameUp.setDuration(500);
            cameUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            });
            toolbar.startAnimation(cameUp);
        }
    }

    private void showToolbar() {
        TranslateAnimation fromDown = new TranslateAnimation(animationWidth, 0, 0, 0);
        fromDown.setDuration(500);
        fromDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        toolbar.startAnimation(fromDown);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refreshButtn:
                loading();
                caller.updatePlaylist();
                break;
            // The icon flips on every press. The first press after creation or stop plays the
            // whole playlist; later presses call pause().
            case R.id.pauseButtn:
                changeIcon();
                if (!isPlayPauseModeActivated) {
                    isPlayPauseModeActivated = true;
                    playerManager.playPlaylist();
                } else {
                    playerManager.pause();
                }
                break;
            // Resets play/pause mode so the next press plays the playlist again, and restores the
            // play icon if the pause icon is showing.
            case R.id.stopButtn:
                playerManager.stop();
                isPlayPauseModeActivated = false;
                if (!isPauseVisible) changeIcon();
                break;
            // Empties the local list right away instead of waiting for a refresh.
            case R.id.clearListButtn:
                playerManager.clearPlaylist();
                adapter.clear();
                adapter.notifyDataSetInvalidated();
                break;
        }
    }
}
