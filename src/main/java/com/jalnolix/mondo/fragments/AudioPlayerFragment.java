/*
 * Runs the audiobook player screen, both as a full player and as a mini bar inside one inflated
 * layout. Button, seek-bar and overlay listeners send commands to a shared AudioPlayer, and its
 * IAudioPlayerClient callbacks update the seek bar, time labels, play/pause button, spinner and
 * sleep-timer text. Startup follows one path: onResume calls startAudioPlayerService, then
 * handleAudioStartup (directly or through serviceWasBound), then startBookBasedOnFormat, which may
 * ask SyncManager for the backend position. The result arrives in onLoadAudioPosSyncSuccess or
 * onLoadAudioPosSyncFailed, which start the book from the stored or backend position. onPause
 * drops the player reference, so many methods check audioPlayer for null first. Three overlays
 * (menu, sleep timer, playback speed) are sized from the cover's position, and mPlaybackSpeed
 * scales the displayed times.
 */
package com.jalnolix.mondo.fragments;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.audio.AudioPlayer;
import com.jalnolix.mondo.audio.AudioPlayerService;
import com.jalnolix.mondo.audio.IAudioPlayerClient;
import com.jalnolix.mondo.audio.PlaybackSpeed;
import com.jalnolix.mondo.audio.PlayerError;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.domain.ISyncManagerAudioBookPosListener;
import com.jalnolix.mondo.domain.MondoAnalytics;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.Utils;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AudioPlayerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AudioPlayerFragment extends Fragment implements IAudioPlayerClient, ISyncManagerAudioBookPosListener {

    /**
     * Log tag taken from the fully qualified class name; every Log call in this class uses it.
     */
    private static final String TAG = AudioPlayerFragment.class.getName();
    /**
     * Set in onCreateView and whenever it is found null, and set to null in onPause.
     * pauseAudioPlayer, startAudioPlayer, fastforwardAudioPlayer, rewindAudioPlayer and
     * onStopTrackingTouch use it without a check, so they need a live player.
     */
    AudioPlayer audioPlayer = null;
    ImageButton backButton;
    LinearLayout rewShortButton;
    LinearLayout rewLongButton;
    LinearLayout ffShortButton;
    LinearLayout ffLongButton;
    ImageButton midButton;
    private TextView mTime;
    private TextView mTimeRemaining;
    private TextView mTimeRemainingText;
    private TextView mMiniTime;
    private TextView mMiniTimeRemaining;
    private TextView bookTitle;
    private TextView author;
    private TextView mMiniBookTitle;
    private RelativeLayout mMiniPlayerContainer;
    private SeekBar mSeekBar;
    private ProgressBar mLoadingProgressBar;
    private Animation mAnimationFadeIn;
    /**
     * Set in onCreate to the combined mini-and-normal layout and inflated in onCreateView. That
     * layout must contain every id looked up below, because the lookups are dereferenced without
     * null checks.
     */
    private int mLayoutResource;
    private View mRootView;
    private TextView mDescriptionText;
    private RelativeLayout mMenuContainer;
    private RelativeLayout mHeaderContainer;
    private RelativeLayout mSleepContainer;
    private RelativeLayout mSleepContainerSmall;
    /**
     * Supplied by the host through setSlidingUpPanelLayout and may still be null. The back button,
     * onResume and the mini-player drag-view switches each check it before use.
     */
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Fetched in onActivityCreated, once the hosting activity is attached.
     */
    private AlarmManager mAlarmMgr;
    private Button mSleepTimerButton;
    private RelativeLayout mPlaybackSpeedContainer;
    private Button mPlaybackSpeedButton;
    private Button mPlaybackSpeedNormalButton;
    private Button mPlaybackSpeedFastButton;
    /**
     * Local copy of the selected speed. Only playbackSpeedNormal and playbackSpeedFast change it,
     * and only when the normal-speed button is found. adjustForPlaybackSpeed reads it to scale
     * every time label set by updateSeekBar.
     */
    private PlaybackSpeed mPlaybackSpeed = PlaybackSpeed.NORMAL;

    private Button mSleepResetButton;
    private Button mSleepAdd5minButton;
    private Button mSleepAdd30minButton;
    private Button mSleepAdd10minButton;
    private TextView mSleepTimerText;
    private TextView mSleepTimerTextSmall;
    private Button mMenuButton;
    private ImageButton mMiniCloseButton;
    /**
     * All params for construction
     */
    private static final String ARG_SHOW_MINI_PLAYER = "audioplayer_parameter";
    /**
     * Copied from the arguments in onCreate, false by default. onCreateView calls the
     * showMiniPlayer() method when it is true; the field and the method share a name but are
     * separate members.
     */
    private boolean showMiniPlayer;

    public static final String AUDIO_PLAYER_FRAGMENT_TAG = "AUDIO_PLAYER_FRAGMENT";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AudioPlayerFragment.
     */
    public static AudioPlayerFragment newInstance(boolean showMiniPlayer) {
        // The flag travels in the arguments Bundle rather than in a field, because the framework
        // rebuilds fragments through the empty constructor and restores their arguments; onCreate
        // reads the flag back.
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        /** pass in params */
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_MINI_PLAYER, showMiniPlayer);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Must stay public and take no arguments so the framework can re-create the fragment;
     * configuration goes through newInstance instead.
     */
    public AudioPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle params) {
        super.onCreate(params);
        // The layout holds both the mini bar and the full player, so switching between them is a
        // visibility change and not a second inflation.
        this.mLayoutResource = R.layout.audio_player_mini_and_normal_fragment;
        // Loaded once and reused by all three overlay toggle listeners for their fade-in.
        mAnimationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        /** read construction params */
        if (getArguments() != null) {
            // With no arguments, or no value under the key, the flag stays false and onCreateView
            // does not call showMiniPlayer().
            this.showMiniPlayer = getArguments().getBoolean(ARG_SHOW_MINI_PLAYER, false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(this.mLayoutResource, container,
                false);
        // The player is obtained, with this fragment as client, and its service started before any
        // view setup, so getBookToPlay can fill the title, author, cover and description. Binding
        // finishes later and is reported through serviceWasBound.
        audioPlayer = AudioPlayer.getInstance(getActivity(), this).startService();
        // May be null when the player has no book yet. Every use below checks it, and with a null
        // book the title, author, covers and description are simply not filled.
        final Book book = audioPlayer.getBookToPlay();
        mMiniPlayerContainer = (RelativeLayout) mRootView.findViewById(R.id.apMiniPlayerContainer);
        mMiniBookTitle = (TextView) mRootView.findViewById(R.id.apMiniBookTitle);
        mMiniBookTitle.setTypeface(FontManager.getInstance().getLettoLight());
        mMiniTime = (TextView) mRootView.findViewById(R.id.apMiniTime);
        mMiniTime.setTypeface(FontManager.getInstance().getLettoRegular());
        mMiniTimeRemaining = (TextView) mRootView.findViewById(R.id.apMiniRemianingTime);
        mMiniTimeRemaining.setTypeface(FontManager.getInstance().getLettoLight());
        ImageView miniCoverView = (ImageView) mRootView.findViewById(R.id.apMinicoverView);
        // Tapping the mini cover toggles play and pause through the same path as the large middle
        // button.
        miniCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                midButtonClicked();
            }
        });
        mMiniCloseButton = (ImageButton) mRootView.findViewById(R.id.apMiniCloseButton);
        // Closing is only a broadcast of AudioPlayerService.KEY_CLOSE on the application context;
        // the fragment stops nothing itself here.
        mMiniCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the application instance is null, the tap does nothing.
                if (MondoApplication.getInstance() != null) {
                    Intent closeIntent = new Intent(AudioPlayerService.KEY_CLOSE);
                    MondoApplication.getInstance().sendBroadcast(closeIntent);
                }
            }
        });
        mHeaderContainer = (RelativeLayout) mRootView.findViewById(R.id.playerHeader);
        bookTitle = (TextView) mRootView.findViewById(R.id.apBookTitle);
        bookTitle.setTypeface(FontManager.getInstance().getLettoLight());
        ImageView coverView = (ImageView) mRootView.findViewById(R.id.coverView);
        if (book != null) {
            // Both cover views load the same URL through the Universal Image Loader singleton,
            // which loads the images asynchronously.
            ImageLoader.getInstance().displayImage(book.getCoverUrl(), coverView);
            ImageLoader.getInstance().displayImage(book.getCoverUrl(), miniCoverView);
            bookTitle.setText(book.getTitle());
            mMiniBookTitle.setText(book.getTitle());
        }
        // Tapping the large cover opens or closes the description menu overlay.
        coverView.setOnClickListener(mToggleMenuListener);
        mLoadingProgressBar = (ProgressBar) mRootView.findViewById(R.id.apLoadingProgressBar);
        // The spinner starts visible and the middle button (below) hidden. They swap once
        // something calls hideLoadingProgressBar, such as audioPlayerWasStarted,
        // audioPlayerWasPaused or the startup path.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        // SRC_IN colours the indeterminate drawable solid black while keeping its shape.
        mLoadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN);
        midButton = (ImageButton) mRootView.findViewById(R.id.midButton);
        midButton.setVisibility(View.GONE);
        midButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                midButtonClicked();
            }
        });
        mTime = (TextView) mRootView.findViewById(R.id.apTime);
        mTime.setTypeface(FontManager.getInstance().getLettoLight());
        mTimeRemaining = (TextView) mRootView.findViewById(R.id.apRemianingTime);
        mTimeRemaining.setTypeface(FontManager.getInstance().getLettoLight());
        mTimeRemainingText = (TextView) mRootView.findViewById(R.id.apRemianingTimeText);
        mTimeRemainingText.setTypeface(FontManager.getInstance().getLettoLight());
        author = (TextView) mRootView.findViewById(R.id.apAuthor);
        author.setTypeface(FontManager.getInstance().getLettoLight());
        if (book != null) {
            author.setText(book.getAuthorFirstName() + " " + book.getAuthorLastName());
        }
        mSeekBar = (SeekBar) mRootView.findViewById(R.id.apSeekBar);
        mSeekBar.setEnabled(true);
        // User drags pause playback and seek on release. Progress changes made in code also reach
        // onProgressChanged, which rewrites the time labels.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        TextView tvRewShort = (TextView) mRootView.findViewById(R.id.rewindShortButtonText);
        tvRewShort.setTypeface(FontManager.getInstance().getLettoLight());
        TextView tvRewLong = (TextView) mRootView.findViewById(R.id.rewindLongButtonText);
        tvRewLong.setTypeface(FontManager.getInstance().getLettoLight());
        TextView tvFfShort = (TextView) mRootView.findViewById(R.id.forwardShortButtonText);
        tvFfShort.setTypeface(FontManager.getInstance().getLettoLight());
        TextView tvFfLong = (TextView) mRootView.findViewById(R.id.forwardLongButtonText);
        tvFfLong.setTypeface(FontManager.getInstance().getLettoLight());
        rewShortButton = (LinearLayout) mRootView.findViewById(R.id.rewindShortButton);
        rewShortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewShortButtonClicked();
            }
        });
        rewLongButton = (LinearLayout) mRootView.findViewById(R.id.rewindLongButton);
        rewLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewLongButtonClicked();
            }
        });
        ffShortButton = (LinearLayout) mRootView.findViewById(R.id.forwardShortButton);
        ffShortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardShortButtonClicked();
            }
        });
        ffLongButton = (LinearLayout) mRootView.findViewById(R.id.forwardLongButton);
        ffLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardLongButtonClicked();
            }
        });
        backButton = (ImageButton) mRootView.findViewById(R.id.apBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked back");
                // Back only collapses the sliding panel; it does not pop the fragment. Without a
                // panel the tap only logs.
                if (mSlidingUpPanelLayout != null) {
                    mSlidingUpPanelLayout.collapsePanel();
                }
            }
        });

        mSleepTimerText = (TextView) mRootView.findViewById(R.id.apSleepTimer);
        mSleepTimerText.setTypeface(FontManager.getInstance().getLettoRegular());

        mSleepTimerTextSmall = (TextView) mRootView.findViewById(R.id.apSleepTimerSmall);
        mSleepTimerTextSmall.setTypeface(FontManager.getInstance().getLettoRegular());

        TextView mSleepCloseText = (TextView) mRootView.findViewById(R.id.apSleepCloseText);
        mSleepCloseText.setTypeface(FontManager.getInstance().getLettoRegular());

        TextView mSleepTimerHeadingText = (TextView) mRootView.findViewById(R.id.apSleepTimerHeading);
        mSleepTimerHeadingText.setTypeface(FontManager.getInstance().getLettoRegular());

        mSleepContainer = (RelativeLayout) mRootView.findViewById(R.id.apSleepContainer);
        // The full sleep panel and its small indicator both start hidden; showSmallSleepTimer
        // reveals the indicator once time is left.
        mSleepContainer.setVisibility(View.GONE);
        LinearLayout mSleepSmall = (LinearLayout) mRootView.findViewById(R.id.apSleepSmall);
        // The small indicator, the sleep button and the close button (below) share
        // mToggleSleepTimerListener, so any of them opens or closes the full panel.
        mSleepSmall.setOnClickListener(mToggleSleepTimerListener);

        mSleepContainerSmall = (RelativeLayout) mRootView.findViewById(R.id.apSleepContainerSmall);
        mSleepContainerSmall.setVisibility(View.GONE);
        mSleepTimerButton = (Button) mRootView.findViewById(R.id.apSleepButton);
        mSleepTimerButton.setOnClickListener(mToggleSleepTimerListener);
        Button mSleepClose = (Button) mRootView.findViewById(R.id.apSleepCloseButton);
        mSleepClose.setOnClickListener(mToggleSleepTimerListener);
        mSleepAdd5minButton = (Button) mRootView.findViewById(R.id.apSleepAdd5minButton);
        mSleepAdd5minButton.setTypeface(FontManager.getInstance().getLettoRegular());
        // The touch listener only animates the background and returns false, so the click listener
        // below still runs.
        mSleepAdd5minButton.setOnTouchListener(mOnTouchListener);
        mSleepAdd5minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 300000 ms is 5 minutes, added to the player's remaining sleep time.
                addTimeToSleepTimer(300000);
            }
        });

        mSleepAdd10minButton = (Button) mRootView.findViewById(R.id.apSleepAdd10minButton);
        mSleepAdd10minButton.setTypeface(FontManager.getInstance().getLettoRegular());
        mSleepAdd10minButton.setOnTouchListener(mOnTouchListener);
        mSleepAdd10minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 600000 ms is 10 minutes.
                addTimeToSleepTimer(600000);
            }
        });

        mSleepAdd30minButton = (Button) mRootView.findViewById(R.id.apSleepAdd30minButton);
        mSleepAdd30minButton.setTypeface(FontManager.getInstance().getLettoRegular());
        mSleepAdd30minButton.setOnTouchListener(mOnTouchListener);
        mSleepAdd30minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1800000 ms is 30 minutes.
                addTimeToSleepTimer(1800000);
            }
        });

        mSleepResetButton = (Button) mRootView.findViewById(R.id.apSleepResetButton);
        mSleepResetButton.setTypeface(FontManager.getInstance().getLettoRegular());
        // Uses its own reset-button transition instead of the add-button one.
        mSleepResetButton.setOnTouchListener(mOnResetTouchListener);
        mSleepResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through resetSleepTimer, which does nothing while the player is null.
                resetSleepTimer();
            }
        });


        TextView mPlaybackSpeedCloseText = (TextView) mRootView.findViewById(R.id.apPlaybackSpeedCloseText);
        mPlaybackSpeedCloseText.setTypeface(FontManager.getInstance().getLettoRegular());
        TextView mPlaybackSpeedNormalText = (TextView) mRootView.findViewById(R.id.apPlaybackSpeedNormalText);
        mPlaybackSpeedNormalText.setTypeface(FontManager.getInstance().getLettoRegular());
        TextView mPlaybackSpeedFastText = (TextView) mRootView.findViewById(R.id.apPlaybackSpeedFastText);
        mPlaybackSpeedFastText.setTypeface(FontManager.getInstance().getLettoRegular());
        TextView mPlaybackSpeedHeadingText = (TextView) mRootView.findViewById(R.id.apPlaybackSpeedHeading);
        mPlaybackSpeedHeadingText.setTypeface(FontManager.getInstance().getLettoRegular());

        mPlaybackSpeedContainer = (RelativeLayout) mRootView.findViewById(R.id.apPlaybackSpeedContainer);
        mPlaybackSpeedContainer.setVisibility(View.GONE);
        mPlaybackSpeedButton = (Button) mRootView.findViewById(R.id.apPlaybackSpeedButton);
        mPlaybackSpeedButton.setOnClickListener(mTogglePlaybackSpeedMenuListener);
        // Runs before mPlaybackSpeedNormalButton and mPlaybackSpeedFastButton are assigned below.
        // It still works because playbackSpeedNormal and playbackSpeedFast look the buttons up
        // through mRootView, not through those fields.
        setPlaybackSpeedInDialog();

        mPlaybackSpeedNormalButton = (Button) mRootView.findViewById(R.id.apPlaybackSpeedNormalButton);
        mPlaybackSpeedNormalButton.setTypeface(FontManager.getInstance().getLettoRegular());
        // Returns false from its touch listener, so the click below still picks the speed.
        mPlaybackSpeedNormalButton.setOnTouchListener(mOnTouchPlaybackSpeedListener);
        mPlaybackSpeedNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaybackSpeedNormal();
            }
        });

        Button mPlaybackSpeedClose = (Button) mRootView.findViewById(R.id.apPlaybackSpeedCloseButton);
        // The close button shares the speed toggle listener, so a tap closes an open panel.
        mPlaybackSpeedClose.setOnClickListener(mTogglePlaybackSpeedMenuListener);

        mPlaybackSpeedFastButton = (Button) mRootView.findViewById(R.id.apPlaybackSpeedFastButton);
        mPlaybackSpeedFastButton.setTypeface(FontManager.getInstance().getLettoRegular());
        mPlaybackSpeedFastButton.setOnTouchListener(mOnTouchPlaybackSpeedListener);
        mPlaybackSpeedFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaybackSpeedFast();
            }
        });


        mMenuContainer = (RelativeLayout) mRootView.findViewById(R.id.apMenuContainer);
        // The description menu starts hidden; mToggleMenuListener sizes and shows it on demand.
        mMenuContainer.setVisibility(View.GONE);
        mDescriptionText = (TextView) mRootView.findViewById(R.id.apDescription);
        mDescriptionText.setTypeface(FontManager.getInstance().getLettoRegular());

        if (book != null) {
            // Only a non-empty description is parsed as HTML; otherwise the text view keeps
            // whatever the layout gives it.
            if (book.getDescription() != null && book.getDescription().length() > 0) {
                mDescriptionText.setText(Html.fromHtml(book.getDescription()));
            }
        }
        // Tapping the description, the cover or the menu close button all toggle the same overlay.
        mDescriptionText.setOnClickListener(mToggleMenuListener);
        Button mMenuClose = (Button) mRootView.findViewById(R.id.apMenuCloseButton);
        mMenuClose.setOnClickListener(mToggleMenuListener);
        TextView mMenuCloseText = (TextView) mRootView.findViewById(R.id.apMenuCloseText);
        mMenuCloseText.setTypeface(FontManager.getInstance().getLettoRegular());

        // At this point mSlidingUpPanelLayout may not be set yet. In that case showMiniPlayer only
        // makes the container visible and skips setting the drag view.
        if (this.showMiniPlayer) {
            showMiniPlayer();
        }

        return mRootView;
    }

    /**
     * Brings the dialog in line with the player. When the player is not playing, it also sets the
     * player itself back to normal speed, because setPlaybackSpeedNormal calls through to the
     * player. When playing, it mirrors getPlaybackSpeed: NORMAL shows normal, anything else shows
     * fast.
     */
    private void setPlaybackSpeedInDialog() {
        if (!audioPlayer.isPlaying()) {
            setPlaybackSpeedNormal();

        } else if (audioPlayer.getPlaybackSpeed() == PlaybackSpeed.NORMAL) {
            setPlaybackSpeedNormal();
        } else {
            setPlaybackSpeedFast();
        }
    }

    /**
     * Tells the player first, when there is one, and then updates the buttons and mPlaybackSpeed
     * through the same method the player's client callback uses. So the UI switches even while
     * audioPlayer is null.
     */
    private void setPlaybackSpeedFast() {
        if (audioPlayer != null) {
            audioPlayer.setPlaybackSpeedFast();
        }
        playbackSpeedFast();
    }

    /**
     * Same as setPlaybackSpeedFast, for normal speed.
     */
    private void setPlaybackSpeedNormal() {
        if (audioPlayer != null) {
            audioPlayer.setPlaybackSpeedNormal();
        }
        playbackSpeedNormal();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here and not in onCreate, since getActivity() is certain to be attached by this
        // callback.
        mAlarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() - check if service is bound");
        // A screen view is recorded on every resume, including returns from the background.
        MondoAnalytics.getInstance().sendScreenView(R.string.ga_screen_audio_player);
        // Keeps the action bar hidden when the fragment resumes with the full player expanded.
        if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isPanelExpanded()) {
            getActivity().getActionBar().hide();
        }
        // Clears the seek bar and labels until the player reports a real position. With 0 and 0
        // the labels read 00:00:00 and -00:00:00.
        updateSeekBar(0, 0);
        // Must come after the reset above, since a bound service can report the current position
        // synchronously through handleAudioStartup.
        startAudioPlayerService();
    }

    /**
     * Two outcomes. If the service is already bound, startup runs now. Otherwise the service is
     * started and startup waits for serviceWasBound, which calls handleAudioStartup.
     */
    private void startAudioPlayerService() {
        /**
         * start audio player service and wait for callback when it's connected
         */
        if (audioPlayer != null) {
            if (audioPlayer.isServiceBound()) {
                Log.d(TAG, "service is already bound, handle audio startup");
                handleAudioStartup();
            } else {
                Log.d(TAG, "service not yet bound, waiting for event...");
                // Re-obtaining and starting the service with this fragment as client is what later
                // produces the serviceWasBound callback.
                audioPlayer = AudioPlayer.getInstance(getActivity(), this).startService();
            }
        } else {
            Log.d(TAG, "audioplayer is null, try get new singleton");
            // After onPause has nulled the field, this is the usual path on resume.
            audioPlayer = AudioPlayer.getInstance(getActivity(), this).startService();
        }
    }

    /**
     * When the audio service is started, check whether the audio player has a book
     * and whether it is already playing, then either update the controls or
     * start the book.
     */
    private void handleAudioStartup() {
        Log.d(TAG, "starting up audio. we may be returning to already playing book");
        if (audioPlayer == null) {
            Log.e(TAG, "audioPlayer is null, should not happen");
            // This branch only re-acquires the player; the actual startup waits for
            // serviceWasBound.
            audioPlayer = AudioPlayer.getInstance(getActivity(), this).startService();
        } else {
            if (audioPlayer.hasBook()) {
                //update widget with current book!
                Book book = audioPlayer.getBookToPlay();
                // The book's stored total length wins when positive. For example, getTotLength 0
                // and a player duration of 3,600,000 gives 3,600,000.
                long duration = book.getTotLength() > 0 ? book.getTotLength() : audioPlayer.getDuration();

                Log.d(TAG, String.format("book %s book length %d audioplayer %d",
                        book.getISBN10(), book.getTotLength(), audioPlayer.getDuration()));

                // The stored book position wins when positive; 0 falls back to the player's live
                // position, so a fresh book shows the player's own position.
                long progress = book.getAudioPos() > 0 ? book.getAudioPos() : audioPlayer.getCurrentPosition();

                // Hands the chosen position and duration to the player's seekBarUpdate rather than
                // setting the seek bar directly.
                audioPlayer.seekBarUpdate(progress, duration);
                // Three cases, checked in order: a manual pause only restores the paused UI, a
                // stopped player starts the book, and a playing player is checked for playing the
                // right book.
                if (audioPlayer.isManuallyPaused()) {
                    /** just set the UI as paused but do nothing else */
                    Log.d(TAG, "wakeup audioplayer screen. book is manually paused. Update progress bar");
                    // false shows the play icon, so the next tap resumes.
                    hideLoadingProgressBar(false);
                } else if (!audioPlayer.isPlaying()) {
                    /** book data is available to be played but it is not
                     * playing so prepare audioservice to handle book. */
                    Log.d(TAG, "wakeup audioplayer screen. not manually paused but book not playing so start from last known position");
                    // Starting also clears any sleep timer, since startBookBasedOnFormat resets it
                    // first.
                    startBookBasedOnFormat(book);
                } else {
                    /** the service is already playing */
                    Log.d(TAG, "wakeup audioplayer screen. book already playing so check if correct one");
                    if (audioPlayer.isCorrectBookPlaying()) {
                        /**
                         * book is already playing so update the screen accordingly
                         */
                        Log.d(TAG, "correct book is playing, do nothing");
                        // true shows the pause icon, matching audio that is already playing.
                        hideLoadingProgressBar(true);
                    } else {
                        /** another book is playing, so start the one the ui expects */
                        Log.d(TAG, "old book is playing, switch it!");
                        startBookBasedOnFormat(book);
                    }
                }
                // Runs after every branch with a book, so the small sleep indicator matches the
                // player's remaining time.
                showSmallSleepTimer();
            } else {
                /**
                 * audioplayer does not have a book, treat it as a back press
                 */
                Log.w(TAG, "handleAudioStartup(): audioplayer has no book set, nothing to do, treat as if back() was pressed");
                // Dereferences getActivity(), so it relies on the fragment being attached when the
                // service reports binding.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        }
    }


    /**
     * isPlaying picks the icon for the next tap: pause while playing, play otherwise. Both
     * branches then hide the spinner and show the button.
     */
    private void hideLoadingProgressBar(boolean isPlaying) {
        if (isPlaying) {
            midButton.setImageResource(R.drawable.pause);
        } else {
            midButton.setImageResource(R.drawable.play);
        }
        midButton.setVisibility(View.VISIBLE);
        mLoadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a streaming book gets the spinner. A local file keeps the middle button visible,
     * because no network wait is expected.
     */
    private void showLoadingProgressBar() {
        if (audioPlayer != null && audioPlayer.isStreamingBook()) {
            midButton.setVisibility(View.GONE);
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            midButton.setVisibility(View.VISIBLE);
            mLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Books with library status 0 or 1 (subscription) start from a file or a stream, other
     * statuses only from a file.
     * Download state 1 is the downloaded case. When online, playback waits for the backend
     * position and starts from the onLoadAudioPosSync callbacks. When offline, a downloaded file
     * plays from its stored position with the check on. A book that is not downloaded cannot play
     * offline.
     */
    private void startBookBasedOnFormat(Book book) {
        resetSleepTimer(); // don't keep the timer running for a new book
        MondoAnalytics mondoAnalytics = MondoAnalytics.getInstance();
        // A downloaded book enters this branch whatever its library status. A book that fails all
        // three tests gets neither playback nor a dialog.
        if (book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SinglePurchase || book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull || book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
            Log.d(TAG, "book is singlepurchase");
            if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                Log.d(TAG, "book is downloaded, play from local file");
                if (Utils.isConnected(getActivity())) {
                    getPositionFromBackend(book);
                } else {
                    // Offline there is no backend to compare against, so the stored position is
                    // used and the check flag is passed as true.
                    startPlayingLocalFileFromLastPos(book, true);
                }
                // Sent with the SinglePurchase constant for every downloaded book, whichever
                // condition let it into this branch.
                mondoAnalytics.listenDownloadedEvent(DomainConstants.LIBRARY_STATUS_SinglePurchase);
            } else {
                Log.d(TAG, "purchased book is not downloaded, try streaming");
                if (Utils.isConnected(getActivity())) {
                    getPositionFromBackend(book);
                    // Streaming is only logged when a backend request actually goes out.
                    mondoAnalytics.listenStreamingEvent(DomainConstants.LIBRARY_STATUS_SinglePurchase);
                } else {
                    // The play icon is set before the dialog so the screen does not stay on the
                    // spinner; the dialog's OK then removes the player.
                    hideLoadingProgressBar(false);
                    showOfflineDialog();
                }
            }
        }
    }

    /**
     * Each request uses a new SyncManager with this fragment as listener. The answer arrives in
     * onLoadAudioPosSyncSuccess or onLoadAudioPosSyncFailed, and nothing plays until then.
     */
    private void getPositionFromBackend(Book book) {
        //request syncdialog in UI
        SyncManager syncManager = new SyncManager();
        syncManager.setAudioBooklistener(this);
        syncManager.loadAudioPosFromBackend(book, getActivity());
    }

    /**
     * showing message saying streaming is not available since we are
     * not connected to the internet
     */
    private void showOfflineDialog() {
        // Skipped when the fragment is detached. setCancelable(false) leaves OK as the only way
        // out, and OK calls audioWasKilled before dismissing, so this dialog always ends with the
        // player removed.
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setCancelable(false)
                    .setTitle(R.string.offline)
                    .setMessage(getActivity().getString(R.string.offline_mode_active))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioWasKilled();    //force kill
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.show();
        }
    }

    /**
     * Same shape as showOfflineDialog: detached fragments skip it, and OK removes the player
     * through audioWasKilled.
     */
    private void showBookNotFoundDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setCancelable(false)
                    .setTitle(R.string.general_error_2)
                    .setMessage(getActivity().getString(R.string.reload_file))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioWasKilled();
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.show();
        }
    }

    /**
     * Does nothing while the player is null, for example between onPause and the next resume.
     */
    private void resetSleepTimer() {
        if (audioPlayer != null) {
            audioPlayer.resetSleepTimer();
        }
    }

    /**
     * millis is added to the player's timer; the buttons pass 5, 10 or 30 minutes in milliseconds.
     */
    private void addTimeToSleepTimer(int millis) {
        if (audioPlayer != null) {
            audioPlayer.increaseSleepTimer(millis);
        }
    }

    /**
     * Shows the small indicator only when the player reports more than 0 ms left. It dereferences
     * audioPlayer, so callers must hold a live player.
     */
    private void showSmallSleepTimer() {
        if (audioPlayer.getSleepTimerMilliSecondsLeft() > 0) {
            mSleepContainerSmall.setVisibility(View.VISIBLE);
        } else {
            mSleepContainerSmall.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // The player is cleaned up and dropped whenever the fragment leaves the resumed state, and
        // onResume re-acquires it through startAudioPlayerService. Callbacks handled here during
        // that gap must cope with a null field.
        super.onPause();
        if (audioPlayer != null) {
            audioPlayer.cleanup();
            audioPlayer = null;
        }
        Log.d(TAG, "onPause() - cleaned up audioplayer");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() - do nothing");
    }



    /**
     * Splits milliseconds into hours, minutes and seconds, with each lower field taken as the
     * remainder of the next larger unit. For example, 3,725,000 ms is 3725 s and 62 min, giving 1
     * hour, 62-60=2 minutes and 3725-3720=5 seconds, so "01:02:05". Hours are not wrapped at 24,
     * so 90,000,000 ms gives "25:00:00".
     */
    public static String combinationFormatter(long mils) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(mils) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mils));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mils) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mils));
        long hours = TimeUnit.MILLISECONDS.toHours(mils);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public void rewLongButtonClicked() {
        // 5 * 60 = 300 seconds, which rewindAudioPlayer turns into seekBy(-300000).
        rewindAudioPlayer(5 * 60);
    }

    public void rewShortButtonClicked() {
        // 30 seconds back, seekBy(-30000).
        rewindAudioPlayer(30);
    }

    /**
     * Toggles on the player's current state. Only the start path clears the manual-pause flag
     * here, so handleAudioStartup stops treating the book as manually paused. With no player the
     * tap does nothing.
     */
    public void midButtonClicked() {
        Log.d(TAG, "midButtonCLicked length");
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                pauseAudioPlayer();
            } else {
                startAudioPlayer();
                audioPlayer.setIsManuallyPaused(false);
            }
        }
    }

    public void forwardShortButtonClicked() {
        // 30 seconds forward, seekBy(30000).
        fastforwardAudioPlayer(30);
    }

    public void forwardLongButtonClicked() {
        // 300 seconds forward, seekBy(300000).
        fastforwardAudioPlayer(5 * 60);
    }


    /**
     * No null check, so it relies on a live player; the UI icon changes later through
     * audioPlayerWasPaused.
     */
    public void pauseAudioPlayer() {
        Log.d(TAG, "pause audio player clicked");
        audioPlayer.pausePlayer();
    }

    /**
     * No null check; the pause icon appears later through audioPlayerWasStarted.
     */
    public void startAudioPlayer() {
        Log.d(TAG, "start audio player clicked");
        audioPlayer.startPlayer();
    }

    /**
     * saveState runs before pausePlayer, so it sees the player before the pause. The offset is in
     * milliseconds, for example 30 s becomes 30000. The seek result comes back through
     * audioPlayerSeekStarted and audioPlayerSeekEnded.
     */
    public void fastforwardAudioPlayer(int seconds) {
        audioPlayer.saveState();
        audioPlayer.pausePlayer();
        audioPlayer.seekBy(seconds * 1000);
    }

    /**
     * Same order as fastforwardAudioPlayer, with the sign flipped, so 30 s becomes seekBy(-30000).
     */
    public void rewindAudioPlayer(int seconds) {
        audioPlayer.saveState();
        audioPlayer.pausePlayer();
        audioPlayer.seekBy(seconds * -1000);
    }

    @Override
    public void audioPlayerNoConnection() {
        // The service is stopped before the dialog; the dialog's OK then removes the player view.
        audioPlayer.stopService();
        hideLoadingProgressBar(false);
        showOfflineDialog();
    }

    @Override
    public void audioPlayerBookNotFound() {
        // Same sequence as audioPlayerNoConnection, with the reload-file message instead.
        audioPlayer.stopService();
        hideLoadingProgressBar(false);
        showBookNotFoundDialog();
    }

    @Override
    public void onSleepTimerTick(long sleepTimerMilliSecondsLeft) {
        // Both the full panel and the small indicator show the same value; 125000 ms reads
        // "00:02:05".
        mSleepTimerText.setText(combinationFormatter(sleepTimerMilliSecondsLeft));
        mSleepTimerTextSmall.setText(combinationFormatter(sleepTimerMilliSecondsLeft));
    }

    @Override
    public void onSleepTimerFinish() {
        // Both labels go to "00:00:00" and the small indicator hides; the full panel stays as it
        // is.
        mSleepTimerText.setText(combinationFormatter(0));
        mSleepTimerTextSmall.setText(combinationFormatter(0));
        mSleepContainerSmall.setVisibility(View.GONE);
    }

    @Override
    public void playbackSpeedNormal() {
        View normalButton = mRootView.findViewById(R.id.apPlaybackSpeedNormalButton);
        if (normalButton != null) {
            normalButton.setBackgroundResource(R.drawable.audioplayer_green_circle);
            mRootView.findViewById(R.id.apPlaybackSpeedFastButton).setBackgroundResource(R.drawable.audioplayer_white_circle);
            mPlaybackSpeed = PlaybackSpeed.NORMAL;
        }
    }

    @Override
    public void playbackSpeedFast() {
        View normalButton = mRootView.findViewById(R.id.apPlaybackSpeedNormalButton);
        if (normalButton != null) {
            normalButton.setBackgroundResource(R.drawable.audioplayer_white_circle);
            mRootView.findViewById(R.id.apPlaybackSpeedFastButton).setBackgroundResource(R.drawable.audioplayer_green_circle);
            mPlaybackSpeed = PlaybackSpeed.FAST;
        }
    }

    @Override
    public void audioPlayerWasPaused() {
        Log.d(TAG, "player was paused event");
        // Shows the play icon and hides the spinner.
        hideLoadingProgressBar(false);
    }

    @Override
    public void audioPlayerWasStarted(long duration) {
        Log.d(TAG, "player was started event");
        // Shows the pause icon. The seek bar maximum becomes the reported duration in
        // milliseconds.
        hideLoadingProgressBar(true);
        mSeekBar.setMax((int) duration);
        Log.d(TAG, "Set duration " + duration);
    }

    @Override
    public void taskWasRemoved() {
        // Unlike onPause, this cleans up but keeps the reference.
        Log.d(TAG, "task was removed, keep playing but unregister");
        if (audioPlayer != null) {
            audioPlayer.cleanup();
        }
    }

    @Override
    public void serviceWasBound() {
        Log.d(TAG, "audio service was bound, ready to go!");
        // The deferred half of startAudioPlayerService: startup runs once the binding exists.
        handleAudioStartup();
    }

    @Override
    public void serviceWasUnBound() {
        Log.d(TAG, "audio service was unbound");
    }

    @Override
    public void audioPlayerSeekStarted() {
        Log.d(TAG, "player begun seeking...");
        showLoadingProgressBar();
    }

    @Override
    public void audioPlayerSeekEnded(long posMillis) {
        Log.d(TAG, "player completed seeking at pos " + posMillis + " with pause state: " + audioPlayer.getState());
        hideLoadingProgressBar(!audioPlayer.getState());
    }

    @Override
    public void notAuthorizedForUrl() {
        Log.d(TAG, "was unauthorized for url");
        // Without a player or a book, the generic dialog below is shown.
        if (audioPlayer != null && audioPlayer.getBookToPlay() != null) {
            Book b = audioPlayer.getBookToPlay();
            // Any status other than SinglePurchase gets the subscription message, and the early
            // return keeps the generic dialog from also appearing.
            if (b.getLibraryStatus() != DomainConstants.LIBRARY_STATUS_SinglePurchase) {
                Log.d(TAG, "probably invalid subscription");
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.download_heading)
                        .setMessage(R.string.invalid_sucscription)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return;
            }
        }
        Log.d(TAG, "unauthorized for unknown reason... maybe login invalid?");
        // Needs an attached activity, since the builder takes getActivity().
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_heading)
                .setMessage(R.string.download_error)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void audioWasKilled() {
        Log.d(TAG, "audio was killed. remove this fragment from screen");
        // Acts only when the fragment is attached and visible, so a hidden or detached fragment
        // ignores the kill. The host must be MainActivity, since the activity is cast to it.
        if (getActivity() != null) {
            if (this.isVisible()) {
                ((MainActivity) getActivity()).removeAudioPlayer();
            }
        }
    }

    /**
     * updates the seekbar and the timers
     */
    @Override
    public void updateSeekBar(long position, long duration) {
        Log.d(TAG, "Seekbar update pos: " + position + " -> dur: " + duration);
        if (mSeekBar != null) {
            // The int cast keeps millisecond values exact only up to Integer.MAX_VALUE, about 596
            // hours.
            mSeekBar.setMax((int) duration);
            mSeekBar.setProgress((int) position);
        }
        // These lines run after setProgress, whose onProgressChanged has just written unscaled
        // times, so the speed-adjusted text here is what stays on screen. At FAST, a position of
        // 90,000 ms becomes 60,000, shown as "00:01:00".
        mTime.setText(AudioPlayerFragment.combinationFormatter(adjustForPlaybackSpeed(position)));
        // The remaining time is also scaled: with duration 3,600,000 and position 600,000,
        // 3,000,000 at FAST becomes 2,000,000, shown as "-00:33:20".
        mTimeRemaining.setText("-" + AudioPlayerFragment.combinationFormatter(adjustForPlaybackSpeed((duration - position))));
        mMiniTime.setText(AudioPlayerFragment.combinationFormatter(adjustForPlaybackSpeed(position)));
        mMiniTimeRemaining.setText("-" + AudioPlayerFragment.combinationFormatter(adjustForPlaybackSpeed((duration - position))));
    }

    /**
     * At FAST, the time is divided by 1.5 in float and truncated back to long. Any other speed
     * returns the value unchanged.
     */
    private long adjustForPlaybackSpeed(long millis) {
        long adjustedMillis = millis;
        if (mPlaybackSpeed == PlaybackSpeed.FAST) {
            adjustedMillis = (long) (adjustedMillis / 1.5f);
        }
        return adjustedMillis;
    }

    @Override
    public void audioPlayerFailed(final PlayerError errorId, String errorMessage) {
        Log.d(TAG, "audio failed with message: " + errorMessage);
        if (getActivity() != null) {
            //handle the error on the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // A failed seek pauses, shows the play icon and moves the bar and labels to
                    // the end by passing the duration as both position and duration, so the
                    // remaining time reads -00:00:00.
                    if (errorId == PlayerError.SEEK) {
                        audioPlayer.pausePlayer();
                        hideLoadingProgressBar(false);

                        Log.d(TAG, "Seek error, duration: " + audioPlayer.getDuration());
                        updateSeekBar(audioPlayer.getDuration(), audioPlayer.getDuration());
                    } else if (errorId == PlayerError.PLAY) {
                        audioPlayer.pausePlayer();

                        Log.d(TAG, "Play error, duration: " + audioPlayer.getDuration());
                        // cleanUpAfterFailure runs after the pause and before the icon reset.
                        audioPlayer.cleanUpAfterFailure();
                        hideLoadingProgressBar(false);
                    }
                    // Only PLAY errors show a message; SEEK errors stay silent.
                    if (errorId == PlayerError.PLAY) {
                        new AlertDialog.Builder(getContext()).setMessage(R.string.adobe_network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.d(TAG, "book has problems playing");
                            }
                        }).show();
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    @Override
    public void audioPlayerWaiting(boolean waiting) {
        if (waiting) {
            Log.d(TAG, "Show loading");
            showLoadingProgressBar();
        } else {
            Log.d(TAG, "hide loading");
            hideLoadingProgressBar(true);
        }
    }

    /**
     * Before toggling, this resizes the menu overlay so its height reaches from the top to 20 dp
     * above the bottom edge of the cover. The cover must be a RoundedImageView, because it is cast
     * to one.
     */
    View.OnClickListener mToggleMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mSleepContainer.getY() -> " + mMenuContainer.getY());
            RoundedImageView coverView = (RoundedImageView) mRootView.findViewById(R.id.coverView);
            int[] location = new int[2];
            coverView.getLocationOnScreen(location);

            Log.d(TAG, " mControlsContainer y: " + location[1] + " - getTop: " + coverView.getTop());
            // The height is the cover's on-screen y plus its measured height minus 20 dp. For
            // example, with y 200, height 600 and dpToPx(20) returning 40, the overlay gets 760
            // px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, location[1] + coverView.getMeasuredHeight() - (DeviceUtils.dpToPx(20)));

            mMenuContainer.setLayoutParams(params);
            Log.d(TAG, "mSleepContainer.getY() -> " + mMenuContainer.getY());

            // Opening hides the speed panel, sleep panel and small indicator so only the menu
            // shows. Closing restores the indicator according to the remaining time.
            if (mMenuContainer.getVisibility() == View.GONE) {
                mMenuContainer.setVisibility(View.VISIBLE);

                // Checked before the sleep panel is hidden below, so switching straight from the
                // sleep panel swaps without a fade.
                if (mSleepContainer.getVisibility() == View.GONE) {
                    mMenuContainer.startAnimation(mAnimationFadeIn);
                }

                mPlaybackSpeedContainer.setVisibility(View.GONE);
                mSleepContainer.setVisibility(View.GONE);
                mSleepContainerSmall.setVisibility(View.GONE);
            } else {
                mMenuContainer.setVisibility(View.GONE);
                // The indicator returns only if the player reports time left, which requires a
                // live player.
                showSmallSleepTimer();
            }
        }
    };

    /**
     * Same sizing as mToggleMenuListener, applied to the full sleep panel; both the small
     * indicator and the close button land here.
     */
    View.OnClickListener mToggleSleepTimerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mSleepContainer.getY() -> " + mSleepContainer.getY());
            RoundedImageView coverView = (RoundedImageView) mRootView.findViewById(R.id.coverView);
            int[] location = new int[2];
            coverView.getLocationOnScreen(location);

            Log.d(TAG, " mControlsContainer y: " + location[1] + " - getTop: " + coverView.getTop());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, location[1] + coverView.getMeasuredHeight() - (DeviceUtils.dpToPx(20)));

            mSleepContainer.setLayoutParams(params);
            Log.d(TAG, "mSleepContainer.getY() -> " + mSleepContainer.getY());

            if (mSleepContainer.getVisibility() == View.GONE) {
                mSleepContainer.setVisibility(View.VISIBLE);
                // The fade runs only when neither the menu nor the speed panel was visible, so
                // switching from another overlay is instant.
                boolean otherViewIsGone = mPlaybackSpeedContainer.getVisibility() != View.VISIBLE;
                if (mMenuContainer.getVisibility() == View.GONE && otherViewIsGone) {
                    mSleepContainer.startAnimation(mAnimationFadeIn);
                }

                // Opening the full panel hides the small indicator and both other overlays,
                // leaving one overlay at a time.
                mSleepContainerSmall.setVisibility(View.GONE);
                mMenuContainer.setVisibility(View.GONE);
                mPlaybackSpeedContainer.setVisibility(View.GONE);

                // Logged only on opening, not on closing.
                MondoAnalytics.getInstance().audioPlayerEvent(R.string.ga_action_sleep_view_show);
            } else {
                // Closing hands the small indicator back to showSmallSleepTimer.
                mSleepContainer.setVisibility(View.GONE);
                showSmallSleepTimer();
            }
        }
    };

    /**
     * Same sizing as the other overlays, for the playback-speed panel; the speed button and its
     * close button both land here.
     */
    View.OnClickListener mTogglePlaybackSpeedMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mPlaybackSpeedContainer.getY() -> " + mPlaybackSpeedContainer.getY());
            RoundedImageView coverView = (RoundedImageView) mRootView.findViewById(R.id.coverView);
            int[] location = new int[2];
            coverView.getLocationOnScreen(location);

            Log.d(TAG, " mControlsContainer y: " + location[1] + " - getTop: " + coverView.getTop());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, location[1] + coverView.getMeasuredHeight() - (DeviceUtils.dpToPx(20)));

            mPlaybackSpeedContainer.setLayoutParams(params);
            Log.d(TAG, "mSleepContainer.getY() -> " + mPlaybackSpeedContainer.getY());

            if (mPlaybackSpeedContainer.getVisibility() == View.GONE) {
                mPlaybackSpeedContainer.setVisibility(View.VISIBLE);

                // The fade runs only when the menu and the sleep panel were both hidden.
                boolean otherViewIsGone = mSleepContainer.getVisibility() != View.VISIBLE;
                if (mMenuContainer.getVisibility() == View.GONE && otherViewIsGone) {
                    mPlaybackSpeedContainer.startAnimation(mAnimationFadeIn);
                }

                // Opening hides the menu and the full sleep panel but leaves the small sleep
                // indicator unchanged.
                mMenuContainer.setVisibility(View.GONE);
                mSleepContainer.setVisibility(View.GONE);

                MondoAnalytics.getInstance().audioPlayerEvent(R.string.ga_action_playback_speed_view_show);
            } else {
                // Closing re-checks the small sleep indicator against the remaining time.
                mPlaybackSpeedContainer.setVisibility(View.GONE);
                showSmallSleepTimer();
            }
        }
    };
    // Animate button when touching it
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The background is reset on every touch event, not only on press, so the 300 ms
            // cross-fade restarts from its first layer each time. The drawable must be a
            // TransitionDrawable for the cast to succeed.
            v.setBackgroundResource(R.drawable.sleep_timer_add_button);
            TransitionDrawable transition = (TransitionDrawable) v.getBackground();
            transition.setCrossFadeEnabled(true);
            transition.startTransition(300);
            // false leaves the event unconsumed, so the button's click listener still fires.
            return false;
        }
    };

    View.OnTouchListener mOnTouchPlaybackSpeedListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same pattern as mOnTouchListener, with the playback-speed transition drawable.
            v.setBackgroundResource(R.drawable.playback_speed_button);
            TransitionDrawable transition = (TransitionDrawable) v.getBackground();
            transition.setCrossFadeEnabled(true);
            transition.startTransition(300);
            return false;
        }
    };

    View.OnTouchListener mOnResetTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same pattern, with the reset transition drawable.
            v.setBackgroundResource(R.drawable.sleep_timer_reset_button);
            TransitionDrawable transition = (TransitionDrawable) v.getBackground();
            transition.setCrossFadeEnabled(true);
            transition.startTransition(300);
            return false;
        }
    };

    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Writes raw millisecond progress without adjustForPlaybackSpeed. It runs for drags
            // and for setProgress calls alike, since fromUser is not checked.
            mTime.setText(AudioPlayerFragment.combinationFormatter(progress));
            mTimeRemaining.setText("-" + AudioPlayerFragment.combinationFormatter((seekBar.getMax() - progress)));
            mMiniTime.setText(AudioPlayerFragment.combinationFormatter(progress));
            mMiniTimeRemaining.setText("-" + AudioPlayerFragment.combinationFormatter(seekBar.getMax() - progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //pause while moving
            if (audioPlayer != null) {
                // saveState comes before pausePlayer, the same order the seek buttons use, so the
                // state is recorded before the pause.
                audioPlayer.saveState();
                audioPlayer.pausePlayer();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in milliseconds because the maximum comes from the duration in
            // milliseconds. The player must be non-null here.
            audioPlayer.seekToPos(seekBar.getProgress());
        }
    };

    /**
     * Makes the full player's header the drag handle for the sliding panel, then hides the mini
     * bar if it is showing. Does nothing before onCreateView has found the container.
     */
    public void hideMiniPlayer() {
        if (mMiniPlayerContainer != null) {
            if (mSlidingUpPanelLayout != null) {
                mSlidingUpPanelLayout.setDragView(mHeaderContainer);
            }
            if (mMiniPlayerContainer.getVisibility() == View.VISIBLE) {
                mMiniPlayerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the mini bar's drag view the panel handle and shows the bar if it is hidden. The drag
     * view is skipped while no panel has been set.
     */
    public void showMiniPlayer() {
        if (mMiniPlayerContainer != null) {
            if (mSlidingUpPanelLayout != null) {
                mSlidingUpPanelLayout.setDragView(mRootView.findViewById(R.id.apMiniPlayerDragView));
            }
            if (mMiniPlayerContainer.getVisibility() == View.GONE) {
                mMiniPlayerContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only stores the reference; the current drag view changes on the next showMiniPlayer or
     * hideMiniPlayer call.
     */
    public void setSlidingUpPanelLayout(SlidingUpPanelLayout slidingUpPanelLayout) {
        mSlidingUpPanelLayout = slidingUpPanelLayout;
    }

    /**
     * Any alpha above 0 keeps the mini bar shown and its drag view active; exactly 0 hides it and
     * hands dragging to the header.
     */
    public void setAlphaMiniPlayer(float alpha) {
        if (mMiniPlayerContainer != null) {
            mMiniPlayerContainer.setAlpha(alpha);
            if (alpha > 0) {
                showMiniPlayer();
            } else {
                hideMiniPlayer();
            }
        }
    }

    @Override
    public void onLoadAudioPosSyncSuccess(final AudioPosition audioPosition, final Book book) {
         // The sync dialog appears only when the backend position parsed and is ahead of the
         // stored position. Cancel keeps the stored position with the check off. OK jumps to the
         // backend position.
         if(audioPosition.isSuccessfullyParsed() && book.getAudioPos() < audioPosition.getPositionInMillis()){
             // Building and showing the dialog needs an attached activity. Any exception on the
             // way falls back to streaming from the stored position.
             try {
                 new AlertDialog.Builder(getActivity())
                         .setTitle(R.string.jalnolix)
                         .setMessage(R.string.audio_player_pos_mismatch_message)
                         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 playAudioBookFromLastPos(book, false);

                             }
                         }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                         playAudioBookFromPos(book, audioPosition);
                     }
                 })
                 .setCancelable(false)
                         .show();
             }
             catch (Exception ex){
                 Log.w(TAG, "error when showing dialog, just continue playing", ex);
                 // This fallback streams from the stored position with the check on, whatever the
                 // book's download state.
                 startStreamingFromLastPos(book, true);
             }
         }
         else {
             // Covers an unparsed response and a backend position not ahead of the stored one. For
             // example, stored 120,000 and backend 90,000 gives no dialog, and playback starts
             // from 120,000 with the check on.
             playAudioBookFromLastPos(book, true);
         }
    }

    @Override
    public void onLoadAudioPosSyncFailed(Exception ex, Book book) {
        // A failed lookup plays from the stored position with the check on, just as when no
        // backend was asked.
        playAudioBookFromLastPos(book, true);
    }

    /**
     * Follows the same branching as startBookBasedOnFormat but skips the backend lookup. Books
     * with another library status than 0 or 1 start only from a downloaded file.
     */
    private void playAudioBookFromLastPos(final Book book, boolean audioposcheck){
        if (book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SinglePurchase || book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull || book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
            Log.d(TAG, "book is singlepurchase");
            if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                // Passes the caller's flag, so a Cancel from the sync dialog starts the local file
                // with the check off.
                startPlayingLocalFileFromLastPos(book, audioposcheck);
            } else {
                Log.d(TAG, "purchased book is not downloaded, try streaming");
                if (Utils.isConnected(getActivity())) {
                    // Streaming needs a connection even after a backend answer; offline it ends in
                    // the play icon and the offline dialog.
                    startStreamingFromLastPos(book, audioposcheck);
                } else {
                    hideLoadingProgressBar(false);
                    showOfflineDialog();
                }
            }
        }
    }

    /**
     * The player is rebuilt only if it was dropped, and then the player streams from the book's
     * stored position.
     */
    private void startStreamingFromLastPos(Book book, boolean audioPosCheck){
        reInitAudioPlayerWithBook(book);
        audioPlayer.startStreamingFromLastPos(audioPosCheck);

    }
    /**
     * Same as startStreamingFromLastPos, but plays the downloaded file.
     */
    private void startPlayingLocalFileFromLastPos(Book book, boolean audioPosCheck){
        reInitAudioPlayerWithBook(book);
        audioPlayer.startPlayingLocalFileFromLastPos(audioPosCheck);
    }

    /**
     * Acts only when the field is null: it obtains and starts a new player and hands it the book.
     * With a live player it does nothing, so the book must already be set, as playAudioBookFromPos
     * does.
     */
    private void reInitAudioPlayerWithBook(Book book){
        if(audioPlayer == null){
            Log.d(TAG, "audioplayer is null, try getting a new instance");
            audioPlayer = AudioPlayer.getInstance(getActivity(), this).startService();
            audioPlayer.setBookToPlay(book);
        }
    }

    private void playAudioBookFromPos(Book book, AudioPosition position){
        // Overwrites the book's stored position with the backend value, so the following "from
        // last position" calls start there. For example, a backend 300,000 replaces a stored
        // 120,000.
        book.setAudioPos(position.getPositionInMillis());
        // Dereferences audioPlayer directly, so the player must be live when the user presses OK.
        audioPlayer.setBookToPlay(book);
        if (book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SinglePurchase || book.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull || book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
            Log.d(TAG, "book is singlepurchase");
            if (book.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                // The check is off because the user has already chosen the backend position.
                startPlayingLocalFileFromLastPos(book, false);
            } else {
                Log.d(TAG, "purchased book is not downloaded, try streaming");
                if (Utils.isConnected(getActivity())) {
                    startStreamingFromLastPos(book, false);
                } else {
                    hideLoadingProgressBar(false);
                    showOfflineDialog();
                }
            }
        }
    }

    /**
     * Required by ISyncManagerAudioBookPosListener; this fragment only asks SyncManager to load
     * positions, so save results need no handling here.
     */
    @Override
    public void onSaveAudioPosSyncSuccess(Book book) {

    }

    /**
     * Empty for the same reason as onSaveAudioPosSyncSuccess.
     */
    @Override
    public void onSaveAudioPosSyncFailed(Exception ex, Book book) {

    }
}
