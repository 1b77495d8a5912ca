/*
 * Records listening sessions for subscription audiobooks in the local database and reports the
 * finished ones to the usage webservice. sessionStarted closes any session left open and, for a
 * downloaded subscription book, opens a new one, which closeCurrentSession later finishes at the
 * end position. reportOfflineAudioSessions converts the user's finished sessions, deleting invalid
 * ones from the database, and starts an asynchronous task. That task's success callback deletes
 * the finished sessions and stamps the last report date, while its failure callback keeps them for
 * a later attempt. A static flag is set before the task starts and cleared in either callback, so
 * a second report cannot start while one is pending.
 */
package com.jalnolix.mondo.domain;

import android.app.Activity;
import android.util.Log;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.jalnolix.mondo.dal.AudioSessionRepository;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.model.AudioSession;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.jalnolix.mondo.utils.Utils;
import com.jalnolix.mondo.webservices.domain.WSAudioSession;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionUsageReportResponse;
import com.jalnolix.mondo.webservices.listeners.IReportSubscriptionUsageListener;
import com.jalnolix.mondo.webservices.tasks.ReportSubscriptionUsageTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;

public class SubscriptionManager implements IReportSubscriptionUsageListener {

	private static final String TAG = SubscriptionManager.class.getName();

	private static SubscriptionManager instance = null;

	/**
	 * Static and shared by every caller; it is cleared only in the two webservice callbacks or
	 * when there is nothing to report.
	 */
	private static boolean reportInProgress = false;

	/**
	 * The first Activity passed is kept until it is destroyed; the next call then keeps its own.
	 */
	public static synchronized SubscriptionManager getInstance(Activity act) {
		// The instance keeps its Activity as long as that Activity is alive; it is replaced only
		// by a non-null one once the held one is destroyed.
		if (instance == null) {
			instance = new SubscriptionManager(act);
		} else if (act != null && instance.act.isDestroyed()) {
			instance.act = act;
		}
		return instance;
	}

	private SubscriptionManager(Activity act) {
		this.act = act;
	}

	/**
	 * Context for the repositories and preference lookups, except the report-date methods, which
	 * use the application context instead.
	 */
	private Activity act;

	public void reportOfflineAudioSessions() {

		// if already in progress, return
		if (reportInProgress) {
			Log.d(TAG, "report already in progress, abort");
		} else {

			// Set before the task is built, so a call made while the request is pending takes the
			// abort branch above.
			reportInProgress = true;

			AudioSessionRepository repo = new AudioSessionRepository(act);

			// get all finished sessions for the user
			List<AudioSession> sessions = repo.getAllFinishedSessionsForUser(MondoPreferences.getInstance(act).getUsername());


			if (sessions != null && sessions.size() > 0) {

				Log.d(TAG, "trying to report " + sessions.size() + " audiosessions");

				// convert sessions into WSAudioSessions
				List<WSAudioSession> jsonList = buildSessionList(sessions);

				// report to webservice response is handled in this class
				// update lastreportdate, delete sessions on success
				ReportSubscriptionUsageTask ws = new ReportSubscriptionUsageTask(this, act);
				// The task takes a list of Object, so the converted sessions are copied into one;
				// the list may be empty if every session was invalid.
				ws.setSessionList(new ArrayList<Object>(jsonList));
				ws.execute();

			} else {
				// Nothing is sent, so the flag is cleared here, and the report date still advances
				// as it would after a successful report.
				reportInProgress = false;
				Log.d(TAG, "no unreported audio sessions, nothing to do");
				updateLastReportDate();
			}

		}
	}

	// convert db-audiosession to ws-audioSession, invalid sessions are deleted from db
	public List<WSAudioSession> buildSessionList(List<AudioSession> sessions) {
		List<WSAudioSession> wsSessions = new ArrayList<WSAudioSession>(sessions.size());
		WSAudioSession wsSession;

		AudioSessionRepository repo = new AudioSessionRepository(act);

		// The pattern has no zone or offset, so the start time is written in the device's default
		// time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH':'mm':'ss");

		// Each session is either added to the result or deleted from the database, so an invalid
		// one is never sent and never retried; the result can be shorter than the input.
		for (AudioSession session : sessions) {

			wsSession = new WSAudioSession();
			wsSession.setUsageId(session.getUsageId());
			wsSession.setProductId(session.getProductId());
			wsSession.setStartDate(df.format(new Date(session.getStartDate())));
			wsSession.setStartPosition(session.getStartPosition());
			wsSession.setEndPosition(session.getEndPosition());
			// Both strings are built from the positions already copied into wsSession, and
			// updateAmount runs only after both positions are set.
			wsSession.setStartPositionString(Utils.timeStringFromMillis(wsSession.getStartPosition()));
			wsSession.setEndPositionString(Utils.timeStringFromMillis(wsSession.getEndPosition()));
			wsSession.updateAmount();

			Log.d(TAG, "AS " + wsSession.getStartPositionString() + "-" + wsSession.getEndPositionString() + " = " + wsSession.getAmount() + "s");

			if (wsSession.isValid()) {
				// audiosession is ok
				wsSessions.add(wsSession);
			} else {
				// audiosession is not ok, discard it
				Log.d(TAG, "bad WSAudioSession, discard it");
				repo.delete(session);
			}

		}

		Log.d(TAG, "converted "+sessions.size()+" db-audiosessions into "+wsSessions.size()+" ws/json-audiosessions");

		return wsSessions;

	}

	/**
	 * Forcibly create usage record for startpos
	 *
	 * @param book
	 * @param startPos
	 */
	public void sessionStarted(Book book, long startPos) {

		String productId = book.getProductId();
		String userName = MondoPreferences.getInstance(act).getUsername();

		final AudioSessionRepository repo = new AudioSessionRepository(act);

		// close any unclosed session from other book
		final List<AudioSession> activeSessions = repo.getActiveSessionForUser(userName);
		// Only the first active session is handled, and it is closed at the position stored on its
		// own book, which may differ from the book now starting.
		if (activeSessions != null && activeSessions.size() > 0) {
			final LibraryRepository libRepo = new LibraryRepository(act);
			final Book oldBook = libRepo.getBookByProductId(activeSessions.get(0)
					.getProductId());
			long lastPos = oldBook.getAudioPos();
			Log.d(TAG, "found non-closed audio session for book "
					+ oldBook.getProductId() + " so we close it at pos " + lastPos);

			if (repo.finishActiveSessionForUser(userName, lastPos, oldBook)) {
				Log.d(TAG, "unclosed audiosession successfully closed at pos " + lastPos);
			} else {
				Log.d(TAG,
						"could not close unclosed audiosession "
								+ activeSessions.get(0).getUsageId());
				// When finishing fails, the open session is deleted instead; if the delete returns
				// 0, only a warning is logged and the session stays.
				if (repo.delete(activeSessions.get(0)) == 0) {
					Log.w(TAG,
							"could not delete unclosed session "
									+ activeSessions.get(0).getUsageId());
				} else {
					Log.d(TAG, "delete broken unclosed session " + activeSessions.get(0).getUsageId());
				}
			}

		}

		// if this book is licensed through usage, create report entry
		if (!isBookSubscriptionOnly(book)) {

			Log.d(TAG, "book is not subscription, skip audiosession recording");

		} else if (book.getDownloadState().intValue() != DomainConstants.DOWNLOAD_STATE_Downloaded) {

			Log.d(TAG, "book is streaming, skip audiosession recording");

		} else {

			// Reached only for a downloaded book whose library status is not single purchase; the
			// other books get no new session, though any old session was still closed above.
			AudioSession session = new AudioSession();
			session.setProductId(productId);
			session.setStartDate(new Date().getTime());
			session.setStartPosition(startPos);
			session.setFinished(false);
			session.setUserName(userName);
			// A random UUID becomes the usageId that identifies this record when it is reported.
			session.setUsageId(UUID.randomUUID().toString());
			if (repo.create(session) == 0) {
				Log.w(TAG, "could not create new audio session");
			} else {
				Log.d(TAG, "new audiosession started at pos " + startPos);
			}

		}

	}

	/**
	 * Forcibly close current (only active) usage for user, no matter which book
	 *
	 * @param book
	 * @param endPos
	 * @return true if the active session was closed
	 */
	public boolean closeCurrentSession(Book book, long endPos) {

		String userName = MondoPreferences.getInstance(act).getUsername();

		AudioSessionRepository repo = new AudioSessionRepository(act);

		boolean closed = false;
		// The session finished is the user's active one, whatever book is passed, so false means
		// the repository closed nothing.
		if (repo.finishActiveSessionForUser(userName, endPos, book)) {
			Log.d(TAG, "current audiosession successfully closed at pos " + endPos);
			closed = true;
		} else {
			Log.d(TAG, "could not close current audiosession");
		}
		return closed;
	}

	/**
	 * Checks if this book is subscription only
	 */
	public boolean isBookSubscriptionOnly(Book book) {
		// Any status other than single purchase counts as subscription, so any new status value
		// would also get sessions recorded.
		return book.getLibraryStatus().intValue() != DomainConstants.LIBRARY_STATUS_SinglePurchase;
	}

	/**
	 * Set last usage report date to current date
	 */
	public void updateLastReportDate() {
		updateLastReportDate(new Date());
	}

	/**
	 * Set last usage report date to given date
	 */
	public void updateLastReportDate(Date date) {
		// Uses the application context rather than act, so the date can be stored after the held
		// Activity is destroyed.
		MondoPreferences.getInstance(MondoApplication.getInstance().getApplicationContext()).setLastUsageReportDate(date);
	}

	/**
	 * Get last usage report date
	 */
	public Date getLastReportDate() {
		return MondoPreferences.getInstance(MondoApplication.getInstance().getApplicationContext()).getLastUsageReportDate();
	}

	/**
	 * Webservices call handlers
	 */
	@Override
	public void reportUsageSuccess(ResponseEntity<WSSubscriptionUsageReportResponse> response) {

		// Cleared first, so the flag is reset even if the deletion below throws.
		reportInProgress = false;
		Log.d(TAG, "report audiosession successful, delete sessions and update reportdate");

		AudioSessionRepository repo = new AudioSessionRepository(act);
		// Deletes every finished session of the current user, not only the ones that were sent in
		// the report.
		repo.deleteAllFinishedSessionsForUser(MondoPreferences.getInstance(act).getUsername());

		updateLastReportDate();
	}

	@Override
	public void reportUsageFailed(Exception e, ResponseEntity<WSSubscriptionUsageReportResponse> response) {
		// The sessions and the report date are left unchanged, so the next
		// reportOfflineAudioSessions call reads and sends the same sessions again.
		reportInProgress = false;
		Log.d(TAG, "report audiosession failed, try again later");
		MondoAnalytics.getInstance().subscriptionEvent(R.string.ga_action_report_subscription_failed);
	}

}
