/*
 * Keeps one shared controller between screen clients and a bound AudioPlayerService, and passes
 * the service's playback callbacks back out as client events. A caller gets the instance through
 * getInstance, calls startService, and waits for EVENT_BOUND, because onServiceConnected is what
 * sets the binder and registers this object as the service's listener. It then picks a book with
 * setBookToPlay and starts either streaming, which first asks the backend for a URL, or a local
 * file. Service callbacks store position, duration, error or timer values in fields, and
 * notifyListeners reads those fields when it fans out each event. Position heartbeats go to
 * SyncManager for the database and, every fifteenth call, to the backend; a backend position ahead
 * of the local one is offered to the user in a dialog.
 */
package com.jalnolix.mondo.audio;

import static com.jalnolix.mondo.audio.AudioPlayerEvents.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.domain.ISyncManagerAudioBookPosListener;
import com.jalnolix.mondo.domain.MondoAnalytics;
import com.jalnolix.mondo.domain.SubscriptionManager;
import com.jalnolix.mondo.domain.SyncManager;
import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.domain.WSGetPurchasedStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionStreamUrlResponse;
import com.jalnolix.mondo.webservices.listeners.IGetStreamUrlListener;
import com.jalnolix.mondo.webservices.tasks.GetPurchasedStreamUrlTask;
import com.jalnolix.mondo.webservices.tasks.GetSubscriptionStreamUrlTask;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AudioPlayer implements ServiceConnection, IGetStreamUrlListener,
		IAudioServiceListener, ISyncManagerAudioBookPosListener {

	private static final String TAG = AudioPlayer.class.getName();
	/**
	 * Used for binding, starting the service, dialogs, toasts and repositories; getInstance
	 * replaces it only once the kept Activity reports itself destroyed.
	 */
	private Activity currentActivity = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; some methods check for
	 * null, while others call through it directly and need the service bound first.
	 */
	private AudioPlayerService.AudioServiceBinder binder = null;
	/**
	 * Clients reached by notifyListeners; as a HashSet it delivers in no fixed order and ignores
	 * duplicates.
	 */
	private Set<IAudioPlayerClient> listeners = new HashSet<IAudioPlayerClient>();
	private Book bookToPlay = null;
	/**
	 * Position from the last completed seek, handed to clients with EVENT_SEEK_ENDED.
	 */
	private long lastReportedPosMillis = 0;
	/**
	 * Cached duration: getDuration falls back to it while unbound, and seekBy clamps against it.
	 */
	private long mDuration;
	/**
	 * Cached position, updated by seekBy, seekBarUpdate, seekWasCompleted and
	 * mediaPlayerWasCompleted, and read when unbound.
	 */
	private long mCurrentPosition;
	/**
	 * Cleared by stopService and audioKilledFromNotification, so the next getInstance builds a
	 * fresh controller.
	 */
	private static AudioPlayer instance = null;
	/**
	 * One-shot flag set by the start methods and consumed in mediaPlayerWasStarted to trigger a
	 * single backend position check.
	 */
	private boolean mDoAudioPosCheck = false;
	/**
	 * Counts audioHeartbeat calls; reset to 0 when it reaches 15 and the position is pushed to the
	 * backend.
	 */
	private int heartbeatCount = 0;
	private String mErrorMessage;
	/**
	 * Together with mErrorMessage, this is stored by mediaPlayerFailed before EVENT_FAILED is
	 * sent; it holds SEEK until a failure arrives.
	 */
	private PlayerError mErrorId = PlayerError.SEEK;
	private boolean mIsMediaPlayerWaiting = false;
	/**
	 * Created in the constructor with this object as its listener, so load and save results come
	 * back to the SyncManager callbacks below.
	 */
	private SyncManager syncMan;
	private long mSleepTimerMilliSecondsLeft;
	

	/**
	 * The Activity passed on the first call is the one kept for binding, dialogs and repositories
	 * until it is destroyed; the next call then keeps its own. Later calls also register the
	 * client. Clients live in a set, so registering the same one twice has no effect.
	 */
	public static synchronized AudioPlayer getInstance(Activity act,
			IAudioPlayerClient client) {
		if (instance == null)
			instance = new AudioPlayer(act);
		else if (act != null && instance.currentActivity.isDestroyed())
			instance.currentActivity = act;
		if (client != null)
			instance.setup(client);
		return instance;
	}

	/**
	 * Lets callers check for a controller without creating one, which getInstance would do.
	 */
	public static boolean hasInstance() {
		return instance != null;
	}

	private void setup(IAudioPlayerClient client) {
		addListener(client);
	}

	private AudioPlayer(Activity act) {
		currentActivity = act;
		syncMan = new SyncManager();
		syncMan.setAudioBooklistener(this);
	}

	/**
	 * Binds first so the binder arrives through onServiceConnected, then also starts the service,
	 * so it keeps running after an unbind until stopService stops it. Returns the static instance,
	 * which is null if it was cleared earlier.
	 */
	public AudioPlayer startService() {
		Log.d(TAG, "Starting audioplayer service");
		// True only means the bind was requested; callers must wait for EVENT_BOUND before using
		// methods that call the binder directly.
		if (bindService(currentActivity)) {
			Log.d(TAG, "bindService() returned, still needs to wait for onServiceConnected() callback");
			currentActivity.startService(new Intent(currentActivity, AudioPlayerService.class));
		} else if (isServiceBound()) {
			Log.e(TAG, "service already bound");
		} else if (instance == null) {
			Log.e(TAG, "instance is null");
		} else {
			Log.e(TAG, "failed to bind service");
		}
		return instance;
	}

	private boolean addListener(IAudioPlayerClient l) {
		return listeners.add(l);
	}

	public boolean removeListener(IAudioPlayerClient l) {
		return listeners.remove(l);
	}

	/**
	 * The book must be non-null. Service state is reset on every call, even for the same book. The
	 * old player is cleaned up only when the product ID changes, compared without case, so "AB12"
	 * and "ab12" count as the same book.
	 */
	public void setBookToPlay(Book book) {
		if (binder != null) {
			binder.getService().resetState();
		}
		Log.d(TAG,
				"setting book to play: " + book.getProductId() + "("
						+ book.getTitle() + ")");
		if (bookToPlay != null) {
			Log.d(TAG, "new book to play:" + book.getProductId() + "("
					+ book.getTitle() + ") old book was: "
					+ bookToPlay.getProductId() + "(" + bookToPlay.getTitle()
					+ ")");

			if (book.getProductId().equalsIgnoreCase(
					bookToPlay.getProductId())) {
				Log.d(TAG, "new book is same as old, do nothing");
			} else {
				Log.d(TAG,
						"switching to new book, stop and clear player from old book");
				if (binder != null && binder.getService() != null)
					binder.getService().cleanUp();
			}
		}
		bookToPlay = book;
	}

	/**
	 * Stops and clears the service player without unbinding or dropping the current book.
	 */
	public void cleanUpAfterFailure() {
		if (binder != null && binder.getService() != null) {
			binder.getService().cleanUp();
		}
	}

	public void saveState() {
		if (binder != null)
			binder.getService().saveState();
	}

	/**
	 * True only when bound and the service reports paused; seekWasCompleted uses it to restore the
	 * play/pause state after a seek.
	 */
	public boolean getState() {
		return binder != null && binder.getService().isPaused();
	}

	public Book getBookToPlay() {
		return bookToPlay;
	}

	/**
	 * Asks the live service when bound, otherwise returns the last cached duration.
	 */
	public long getDuration() {
		return binder != null ? binder.getService().getDuration() : mDuration;
	}

	public long getCurrentPosition() {
		return binder != null ? binder.getService().getCurrentPosMillis()
				: mCurrentPosition;
	}

	public boolean hasBook() {
		return bookToPlay != null;
	}

	public boolean isPlaying() {
		return binder != null && binder.getService().isExoPlayerPlaying();
	}

	/**
	 * Asynchronous: the result arrives in onLoadAudioPosSyncSuccess or onLoadAudioPosSyncFailed.
	 */
	private void checkLastPosInBackend() {
		Log.d(TAG, "checking last audiopos in backend");
		syncMan.loadAudioPosFromBackend(bookToPlay, currentActivity);
	}

	/**
	 * Stricter than a null check on the binder: the binder must also be alive and must return a
	 * service.
	 */
	public boolean isServiceBound() {
		return binder != null && binder.isBinderAlive()
				&& binder.getService() != null;
	}

	/* system service bind */
	@Override
	public void onServiceConnected(ComponentName componentName,
			IBinder iBinder) {
		Log.d(TAG, "AudioService bound callback: onServiceConnected");
		// The cast relies on the service's binder type. Registering as its listener is what routes
		// every service callback in this class here.
		binder = (AudioPlayerService.AudioServiceBinder) iBinder;
		binder.getService().addListener(this);
		notifyListeners(EVENT_BOUND);
	}

	/* system service bind */
	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		Log.d(TAG, "AudioService unBound callback: onServiceDisconnected()");
		// Unregisters from the service before dropping the binder, then tells clients; after this,
		// methods that call the binder directly will throw.
		binder.getService().removeListener(this);
		binder = null;
		notifyListeners(EVENT_UNBOUND);
	}
	
	/**
	 * Needs a bound service and a book. Any playing audio is paused and reset so the old stream
	 * does not continue while the URL request is running. Books with full subscription status use
	 * the subscription endpoint and return early; all others use the purchased endpoint, and the
	 * answer arrives in the matching Success or Failed callback.
	 */
	public void startStreamingFromLastPos(boolean doAudioPosCheck) {
		if(binder.getService().isExoPlayerPlaying()) {
			Log.d(TAG,
					"player is playing something while we try to get url for stream, stop it until we get reply");
			binder.getService().pause();
			binder.getService().resetPlayer();
		}
		mDoAudioPosCheck = doAudioPosCheck;
		if (bookToPlay.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull) {
			GetSubscriptionStreamUrlTask subscriptionTask = new GetSubscriptionStreamUrlTask(this, this.currentActivity);
			subscriptionTask.setBook(bookToPlay);
			subscriptionTask.execute();
			Log.d(TAG, "getting subscription stream url for book " + bookToPlay.getEAN());
			return;
		}
		GetPurchasedStreamUrlTask ws = new GetPurchasedStreamUrlTask(this,
				this.currentActivity);
		ws.setBook(bookToPlay);
		ws.execute();
		Log.d(TAG, "getting stream url for book " + bookToPlay.getEAN());
	}
	
	/**
	 * A missing or absent file sends EVENT_LOCAL_BOOK_NOT_FOUND and returns before the
	 * position-check flag is touched. Otherwise the file URI is played from the book's stored
	 * position. Other exceptions are only logged and no client event is sent.
	 */
	public void startPlayingLocalFileFromLastPos(boolean doAudioPosCheck) {
		String url = null;
		try {
			File f = DeviceUtils.getLocalFileForBook(bookToPlay);
			if(f == null || !f.exists()) {
				notifyListeners(EVENT_LOCAL_BOOK_NOT_FOUND);
				Log.e(TAG,
						"could not start playing local url "
								+ f);
				return;
			}
			url = f.toURI().toString();
			long lastPos = bookToPlay.getAudioPos();
			mDoAudioPosCheck = doAudioPosCheck;
			binder.getService().startPlayingFromLastPos(bookToPlay, url,
					lastPos);
		} catch (Exception e) {
			Log.e(TAG, "could not start playing local url " + url + ":", e);
		}
	}

	// ////////////////////// helpers ////////////////////////

	/*
	 * binds the service to use it
	 */
	public boolean bindService(Activity act) {
		// Passes the static instance rather than this as the connection and returns false without
		// binding when it is null; BIND_AUTO_CREATE creates the service if it is not running.
		return instance != null
				&& act.bindService(new Intent(act, AudioPlayerService.class),
						instance, Context.BIND_AUTO_CREATE);
	}

	/* unbinds the service when used */
	public void unbindService() {
		try {
			// Android throws IllegalArgumentException when this connection is not currently bound;
			// it is caught and logged.
			currentActivity.unbindService(this);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "audioplayer unbindservice", e);
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}

	/**
	 * Order matters: the player is cleaned up, the foreground notification removed, this listener
	 * unregistered and the service told to stop, and only then are clients cleared and the
	 * singleton dropped. The inner catches let later steps run when stopForeground or stopSelf
	 * fail; a failure elsewhere skips everything after it.
	 */
	public void stopService() {
		try {
			binder.getService().cleanUp();
			try {
				binder.getService().stopForeground(true);
			} catch (Exception ex) {
				Log.w(TAG, "on stopForeground()", ex);
			}
			binder.getService().removeListener(this);
			try {
				binder.getService().stopSelf();
			} catch (Exception ex) {
				Log.w(TAG, "on stopSelf()", ex);
			}
			listeners.clear();
			instance = null;
			Log.d(TAG, "stopped audio player service");
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}

	/**
	 * Like the other wrappers below, this catches any exception, including the one thrown when no
	 * binder is set, and only logs it.
	 */
	public void pausePlayer() {
		try {
			binder.getService().pause();
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}

	public void resetPlayer() {
		try {
			binder.getService().resetPlayer();
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}
	
	/**
	 * Makes the same service call as resetPlayer.
	 */
	public void resetProxyAndPlayer() {
		try {
			binder.getService().resetPlayer();
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}

	public void startPlayer() {
		try {
			binder.getService().play();
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}
	
	/**
	 * The manual-pause flag lives in the service; while unbound, setting it is ignored and reading
	 * it returns false.
	 */
	public void setIsManuallyPaused(boolean isManuallyPaused) {
		if (binder != null)
			binder.getService().setIsManuallyPaused(isManuallyPaused);
	}
	
	public boolean isManuallyPaused() {
		return binder == null ? false : binder.getService().isManuallyPaused();
	}

	/**
	 * Works out the target locally from the cached position, clamps it to 0 through the duration,
	 * and sends the relative offset to the service only when the target moves and stays before the
	 * end. Example: at 60000 with duration 90000, +30000 gives 90000, which is not below the
	 * duration, so no service seek happens, but the position becomes 90000 and the seek bar
	 * updates. From 10000, -15000 clamps to 0 and the service gets seekBy(-15000).
	 */
	public void seekBy(int millis) {
		/*
		 * Fetch the duration right away if it is not known yet
		 */
		if(mDuration == 0) {
			mDuration = getDuration();
		}
		
		if (binder != null && binder.getService() != null) {
			long current = 0;
			// A service position of -1 with no cached position takes the duration as the current
			// point.
			if (binder.getService().getCurrentPosMillis() == -1 && mCurrentPosition == 0) {
				current = binder.getService().getDuration();
				mCurrentPosition = binder.getService().getDuration();
			} else {
				current = mCurrentPosition;
			}
			
			long target = current + millis;
			if(target >= mDuration) {
				target = mDuration;
			}
			if(target < 0) target = 0;
			Log.d(TAG, "seekBy: " + target + " -> " + mDuration);
			
			/*
			 * Also check if the book is completed/done to avoid too many seekTo() calls
			 */
			if(target != current && target < mDuration) {
				binder.getService().seekBy(millis);
			}
			mCurrentPosition = target;
			seekBarUpdate(mCurrentPosition, mDuration);
		}
	}

	/**
	 * Absolute seek in milliseconds; failures, including being unbound, are only logged.
	 */
	public void seekToPos(int milliSeconds) {
		try {
			binder.getService().seekTo(milliSeconds);
		} catch (Exception e) {
			Log.e(TAG, "audioplayer", e);
		}
	}

	/**
	 * Drops only the clients; the binding, the service and the current book stay.
	 */
	public void cleanup() {
		try {
			listeners.clear();
			Log.d(TAG, "removed audioplayer clients from audioplayer");
		} catch (Exception ex) {
			Log.w(TAG, "problem when cleaning up audioplayer", ex);
		}
	}
	
	/**
	 * Needs bookToPlay set whenever the service has a book. It is false when unbound or when the
	 * service holds no book; the IDs are compared without case, as in setBookToPlay.
	 */
	public boolean isCorrectBookPlaying() {
		if (binder != null && binder.isBinderAlive()) {
			Book svcBook = binder.getService().getCurrentBook();
			if (svcBook != null
					&& svcBook.getProductId().equalsIgnoreCase(
							bookToPlay.getProductId())) {
				Log.d(TAG, "service is already playing book, do nothing");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This and the timer and speed calls below are ignored while unbound; countdown values come
	 * back through onSleepTimerTick.
	 */
	public void resetSleepTimer() {
		if(binder != null) {
			binder.getService().resetSleepTimer();
		}
	}
	
	public void increaseSleepTimer(int milliseconds) {
		if(binder != null) {
			binder.getService().increaseSleepTimer(milliseconds);
		}
	}
	
	public void setPlaybackSpeedNormal() {
		if(binder != null) {
			binder.getService().setPlaybackSpeedNormal();
		}
	}
	
	public void setPlaybackSpeedFast() {
		if(binder != null) {
			binder.getService().setPlaybackSpeedFast();
		}
	}
	
	/**
	 * Reports NORMAL while unbound.
	 */
	public PlaybackSpeed getPlaybackSpeed() {
		return binder == null ? PlaybackSpeed.NORMAL : binder.getService().getPlaybackSpeed();
	}

	/**
	 * Payloads come from fields, not from the arguments, so callers must set mDuration, mErrorId,
	 * mCurrentPosition and the others before calling. Clients must not add or remove themselves
	 * inside a callback, because the set is being iterated.
	 */
	public void notifyListeners(AudioPlayerEvents eventType) {
		if (listeners != null) {
			for (IAudioPlayerClient listener : listeners) {
				switch (eventType) {
				case EVENT_BOUND:
					listener.serviceWasBound();
					break;
				case EVENT_UNBOUND:
					listener.serviceWasUnBound();
					break;
				case EVENT_PAUSE:
					listener.audioPlayerWasPaused();
					break;
				case EVENT_PLAY:
					listener.audioPlayerWasStarted(mDuration);
					break;
				case EVENT_FAILED:
					listener.audioPlayerFailed(mErrorId, mErrorMessage);
					break;
				case EVENT_TASK_REMOVED:
					listener.taskWasRemoved();
					break;
				case EVENT_SEEK_STARTED:
					listener.audioPlayerSeekStarted();
					break;
				case EVENT_SEEK_ENDED:
					listener.audioPlayerSeekEnded(lastReportedPosMillis);
					break;
				case EVENT_UNAUTHORIZED:
					listener.notAuthorizedForUrl();
					break;
				case EVENT_AUDIO_KILLED:
					listener.audioWasKilled();
					break;
				case EVENT_SEEKBAR_UPDATE:
					listener.updateSeekBar(mCurrentPosition, mDuration);
					break;
				case EVENT_WAITING:
					listener.audioPlayerWaiting(mIsMediaPlayerWaiting);
					break;
				case EVENT_NO_CONNECTION:
					listener.audioPlayerNoConnection();
					break;
				case EVENT_SLEEPTIMER_TICK:
					listener.onSleepTimerTick(mSleepTimerMilliSecondsLeft);
					break;
				case EVENT_SLEEPTIMER_FINISH:
					listener.onSleepTimerFinish();
					break;
				case PLAYBACK_SPEED_NORMAL:
					listener.playbackSpeedNormal();
					break;
				case PLAYBACK_SPEED_FAST:
					listener.playbackSpeedFast();
					break;
				case EVENT_LOCAL_BOOK_NOT_FOUND:
					listener.audioPlayerBookNotFound();
				}
			}
		}
	}

	public long getSleepTimerMilliSecondsLeft() {
		return mSleepTimerMilliSecondsLeft;
	}

	// //////////////// webservice callbacks //////////////////////
	@Override
	public void getSubscriptionStreamUrlSuccess(
			ResponseEntity<WSGetSubscriptionStreamUrlResponse> response) {
		// Uses only the first link and starts from the book's stored position, not the player's.
		// Playback is paused and reset again because it may have started while the request ran. A
		// missing body or empty link list is only logged and clients get no event.
		Log.d(TAG, "got stream url from backend: " + response);
		if (response == null || response.getBody() == null) {
			Log.e(TAG, "no response body");
			return;
		} else {
			List<WSGetSubscriptionStreamUrlResponse.WSLink> links = response.getBody().getLinks();
			if (links == null || links.size() == 0) {
				Log.e(TAG,
						"got no links in getStreamUrl response, book out of print?");
			} else {
				String url = links.get(0).getUrl();
				String eprodversion = links.get(0).geteProdVersion();
				Log.d(TAG, "stream url " + url + " for prod-version "
						+ eprodversion);
				long lastPos = bookToPlay.getAudioPos();
				Log.d(TAG, "stream last pos: " + lastPos);
				if(binder.getService().isExoPlayerPlaying()) {
					Log.d(TAG,
							"player is playing something while we try to get url for stream, stop it until we get reply");
					binder.getService().pause();
					binder.getService().resetPlayer();
				}
				try {
					binder.getService().startPlayingFromLastPos(bookToPlay,
							url, lastPos);
				} catch (Exception e) {
					Log.e(TAG, "could not start playing url " + url + ":", e);
				}
			}
		}
	}
	
	/**
	 * Same flow as the subscription case, but the links sit inside a result object and the chosen
	 * URL is passed through Utils.createChecksumedUrl before it is played.
	 */
	@Override
	public void getPurchasedStreamUrlSuccess(
			ResponseEntity<WSGetPurchasedStreamUrlResponse> response) {
		Log.d(TAG, "got stream url from backend: " + response);
		if (response == null || response.getBody() == null) {
			Log.e(TAG, "no response body");
			return;
		} else {
			WSGetPurchasedStreamUrlResponse.WSGetPurchasedStreamUrlResult result = response.getBody().getResult();
			if(result == null) {
				Log.e(TAG, "got no result in getStreamUrl response");
			} else {
				List<WSGetPurchasedStreamUrlResponse.WSLink> links = result.getLinks();
				if (links == null || links.size() == 0) {
					Log.e(TAG,
							"got no links in getStreamUrl response, book out of print?");
				} else {
					String url = getThePreferredLink(links).getUrl();
					String eprodversion = getThePreferredLink(links)
							.geteProdVersion();
					Log.d(TAG, "stream url " + url + " for prod-version "
							+ eprodversion);
					url = Utils.createChecksumedUrl(url);
					Log.d(TAG, "reworked url for purchased book: " + url);
					long lastPos = bookToPlay.getAudioPos();
					Log.d(TAG, "stream last pos: " + lastPos);
					if(binder.getService().isExoPlayerPlaying()) {
						Log.d(TAG,
								"player is playing something while we try to get url for stream, stop it until we get reply");
						binder.getService().pause();
						binder.getService().resetPlayer();
					}
					try {
						binder.getService().startPlayingFromLastPos(bookToPlay,
								url, lastPos);
					} catch (Exception e) {
						Log.e(TAG, "could not start playing url " + url + ":", e);
					}
				}
			}
		}
	}

	/**
	 * Returns the first link; callers have already checked that the list is not empty.
	 */
	private WSGetPurchasedStreamUrlResponse.WSLink getThePreferredLink(List<WSGetPurchasedStreamUrlResponse.WSLink> links) {
		return links.get(0);
	}

	/**
	 * Records an analytics error, then sends EVENT_UNAUTHORIZED for a 401 and stops there; any
	 * other status, a null response or a null status sends EVENT_PAUSE so clients leave the
	 * playing state.
	 */
	@Override
	public void getSubscriptionStreamUrlFailed(Exception e,
			ResponseEntity<WSGetSubscriptionStreamUrlResponse> response) {
		MondoAnalytics.getInstance().errorEvent(
				R.string.ga_action_fetch_stream_url,
				bookToPlay.getEAN());
		Log.e(TAG, "getStreamUrlFailed, response: " + response, e);
		if (response != null) {
			HttpStatus stat = response.getStatusCode();
			if (stat != null) {
				Log.d(TAG, "httpstatus " + stat);
				if (stat == HttpStatus.UNAUTHORIZED) {
					Log.d(TAG,
							"unauthorized, if subscription, probably invalid");
					notifyListeners(EVENT_UNAUTHORIZED);
					return;
				}
			}
		}
		notifyListeners(EVENT_PAUSE);
	}
	
	/**
	 * Like the subscription failure, except that a 400 also shows a long toast before falling
	 * through to EVENT_PAUSE.
	 */
	@Override
	public void getPurchasedStreamUrlFailed(Exception e, ResponseEntity<WSGetPurchasedStreamUrlResponse> response) {
		MondoAnalytics.getInstance().errorEvent(R.string.ga_action_fetch_stream_url, bookToPlay.getEAN());
		Log.e(TAG, "getStreamUrlFailed, response: " + response, e);
		if(response != null) {
			HttpStatus stat = response.getStatusCode();
			if(stat != null) {
				Log.d(TAG, "httpstatus " + stat);
				if(stat == HttpStatus.UNAUTHORIZED) {
					Log.d(TAG, "unauthorized, if subscription, probably invalid");
					notifyListeners(EVENT_UNAUTHORIZED);
					return;
				} else if (stat == HttpStatus.BAD_REQUEST) {
					Toast.makeText(currentActivity, R.string.adobe_network_error, Toast.LENGTH_LONG).show();
				}
			}
		}
		notifyListeners(EVENT_PAUSE);
	}

	// //////////// player callbacks from audioservice ////////////////
	@Override
	public void mediaPlayerWasPaused() {
		// Closes the subscription session at the service's current position before clients hear of
		// the pause; this needs a bound binder.
		Log.d(TAG, "system service mediaplayer was paused");
		SubscriptionManager.getInstance(currentActivity).closeCurrentSession(
				bookToPlay, binder.getService().getCurrentPosMillis());
		notifyListeners(EVENT_PAUSE);
	}

	/**
	 * The duration is cached before EVENT_PLAY because clients receive mDuration. The session is
	 * opened and the length saved to the book in the repository. The position-check flag is
	 * cleared before the check so later starts do not repeat it.
	 */
	@Override
	public void mediaPlayerWasStarted(long duration, long pos) {
		mDuration = duration;
		Log.d(TAG, "system service mediaplayer was started at pos " + pos);
		SubscriptionManager.getInstance(currentActivity).sessionStarted(
				bookToPlay, pos);
		bookToPlay.setTotLength(duration);
		LibraryRepository repo = new LibraryRepository(currentActivity);
		repo.createOrUpdate(bookToPlay);
		notifyListeners(EVENT_PLAY);
		
		if( mDoAudioPosCheck) {
			mDoAudioPosCheck = false;
			checkLastPosInBackend();
		}
	}
	
	@Override
	public void mediaPlayerNoConnection() {
		Log.d(TAG, "no connection");
		notifyListeners(EVENT_NO_CONNECTION);
	}
	
	@Override
	public void audioPlayerBookNotFound() {
		Log.d(TAG, "book not found");
		// Marks the book as not downloaded and saves that before telling clients.
		LibraryRepository repo = new LibraryRepository(currentActivity);
		bookToPlay.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
		repo.createOrUpdate(bookToPlay);
		notifyListeners(EVENT_LOCAL_BOOK_NOT_FOUND);
	}
	
	@Override
	public void onSleepTimerTick(long sleepTimerMilliSecondsLeft) {
		// Stored so notifyListeners and getSleepTimerMilliSecondsLeft both report the latest
		// remaining time.
		mSleepTimerMilliSecondsLeft = sleepTimerMilliSecondsLeft;
		notifyListeners(EVENT_SLEEPTIMER_TICK);
	}

	@Override
	public void onSleepTimerFinish() {
		// Zeroed so a later read does not show a stale countdown.
		mSleepTimerMilliSecondsLeft = 0;
		notifyListeners(EVENT_SLEEPTIMER_FINISH);
	}
	
	@Override
	public void playbackSpeedNormal() {
		notifyListeners(PLAYBACK_SPEED_NORMAL);
	}
	
	@Override
	public void playbackSpeedFast() {
		notifyListeners(PLAYBACK_SPEED_FAST);
	}

	@Override
	public void taskWasRemoved() {
		Log.d(TAG, "system service parent Task was removed");
		notifyListeners(EVENT_TASK_REMOVED);
	}

	@Override
	public void seekWasStarted(long to) {
		Log.d(TAG, "system service media player started seeking to " + to);
		notifyListeners(EVENT_SEEK_STARTED);
	}

	/**
	 * Reads the paused state, pauses or plays to match, and saves the state either way. The
	 * position is cached in both fields so EVENT_SEEK_ENDED carries it and seekBy continues from
	 * it.
	 */
	@Override
	public void seekWasCompleted(long currentPos) {
		Log.d(TAG,
				"system service media player completed seeking to "
						+ currentPos + " with paused status: " + getState());
		/* reapply the paused/playing state after the seek */
		if (getState()) {
			Log.d(TAG, "player was paused so reset to pause");
			pausePlayer();
			saveState();
		} else {
			Log.d(TAG, "player was playing so reset to playing");
			startPlayer();
			saveState();
		}
		mCurrentPosition = currentPos;
		lastReportedPosMillis = currentPos;
		notifyListeners(EVENT_SEEK_ENDED);
	}

	/**
	 * if pos is 0 audio has not yet started properly and the position is not
	 * stored for this heartbeat
	 */
	@Override
	public void audioHeartbeat(long currentPosMillis) {
		
		if (currentPosMillis > 0) {
			syncMan.updateAudioBookPosToDB(bookToPlay, currentPosMillis,
					currentActivity);
		}
		
		// Counts even zero positions that were not stored. Example: calls 1 to 14 only write to
		// the database, and the 15th also pushes to the backend and resets the count.
		heartbeatCount++;
		if (heartbeatCount >= 15) {
			Log.d(TAG,
					"audio pos heartbeat count=" + heartbeatCount
							+ " (limit=15), do pos sync to backend");
			heartbeatCount = 0;
			syncMan.saveAudioPosToBackend(bookToPlay, currentActivity);
		}
	}
	
	@Override
	public void seekBarUpdate(long currentPosition, long duration) {
		// Called both by the service and from seekBy and mediaPlayerWasCompleted; the fields must
		// be set before the event because clients read them.
		mCurrentPosition = currentPosition;
		mDuration = duration;
		
		notifyListeners(EVENT_SEEKBAR_UPDATE);
	}
	
	@Override
	public void checkPosinBackend() {
		checkLastPosInBackend();
	}

	@Override
	public void mediaPlayerFailed(PlayerError errorId, String errorMessage) {
		// Stored first because EVENT_FAILED reads both fields.
		mErrorMessage = errorMessage;
		mErrorId = errorId;
		notifyListeners(EVENT_FAILED);
	}
	
	@Override
	public void mediaPlayerWaiting(boolean isMediaPlayerWaiting) {
		// The flag goes to clients with EVENT_WAITING.
		mIsMediaPlayerWaiting = isMediaPlayerWaiting;
		notifyListeners(EVENT_WAITING);
	}

	/**
	 * Updates position and duration when playback has completed, stores the
	 * position and tells the listeners that the player is paused.
	 */
	@Override
	public void mediaPlayerWasCompleted(long currentPosition) {
		Log.d(TAG, "player has come to complete with total duration of: "
				+ currentPosition);
		
		/* only move the position forward */
		if (currentPosition > mCurrentPosition) {
			mCurrentPosition = currentPosition;
		}
		
		// Refreshes the duration from the service when bound. The heartbeat then saves the final
		// position and counts toward the 15-call backend push. Example: cached 120000 and
		// completion at 119500 keeps 120000.
		mDuration = getDuration();
		seekBarUpdate(mCurrentPosition, mDuration);
		audioHeartbeat(mCurrentPosition); // store the final position
		notifyListeners(EVENT_PAUSE);
	}

	// ///////////////// callbacks from SyncManager /////////////////////////
	@Override
	public void onLoadAudioPosSyncSuccess(AudioPosition audioPosition, Book book) {
		// only act on a successfully parsed, non-negative position
		if (audioPosition.isSuccessfullyParsed()
				&& audioPosition.getPositionInMillis() >= 0) {
			// Acts only when the backend is ahead of a valid local position. For example, local
			// 30000 and backend 45000 pauses playback and asks the user: OK seeks to 45000 and
			// Cancel resumes at 30000, and both clear the flag and reset the paused time first. A
			// negative local position such as -1, or a local position at or past the backend one,
			// leaves playback alone.
			final int milliSeconds = audioPosition.getPositionInMillis();
			long playerCurrent = binder.getService().getCurrentPosMillis();
			Log.d(TAG, "local player: " + playerCurrent + " - backend: "
					+ milliSeconds);
			if (playerCurrent >= 0 && playerCurrent < milliSeconds) {
				saveState();
				pausePlayer();
				try {
					// Not cancelable, so the user must pick a button; if the dialog cannot be
					// shown, playback resumes so it is not left paused.
					new AlertDialog.Builder(currentActivity)
							.setTitle(R.string.jalnolix)
							.setMessage(R.string.audio_player_pos_mismatch_message)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											mDoAudioPosCheck = false;
											binder.getService().resetTimeWhenPaused();
											startPlayer();
										}
									})
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											mDoAudioPosCheck = false;
											binder.getService().resetTimeWhenPaused();
											seekToPos(milliSeconds);
										}
									}).setCancelable(false).show();
				} catch (Exception ex) {
					Log.w(TAG,
							"error when showing dialog, just continue playing",
							ex);
					startPlayer();
				}
			} else {
				Log.d(TAG,
						"local player audiopos is equal or greater than backend audiopos, ignore backend");
			}
		} else {
			Log.w(TAG, "could not parse audio pos from backend");
		}
	}

	@Override
	public void onLoadAudioPosSyncFailed(Exception ex, Book book) {
		Log.w(TAG,
				"failed loading audio pos from backend, do nothing", ex);
	}

	@Override
	public void onSaveAudioPosSyncSuccess(Book book) {
		Log.d(TAG, "saved audio pos to backend. all good.");
	}

	@Override
	public void onSaveAudioPosSyncFailed(Exception ex, Book book) {
		Log.w(TAG,
				"failed saving audio pos to backend, do nothing", ex);
	}
	
	/**
	 * The singleton is cleared and clients are told before stopService runs, because stopService
	 * empties the client set. Unbinding and stopping happen only if the service is still bound.
	 */
	@Override
	public void audioKilledFromNotification() {
		Log.d(TAG, "audio service was killed by user");
		instance = null;
		notifyListeners(EVENT_AUDIO_KILLED);
		if(isServiceBound()) {
			unbindService();
			stopService();
		}
	}
	
	/**
	 * False while unbound; otherwise the service decides.
	 */
	public boolean isStreamingBook() {
		return binder != null && binder.getService().isStreamingBook();
	}

}
