/*
 * Shows a library of books two per row in a ListView, with a shared details panel that slides open
 * beneath the row of the selected book. getView binds each row's left and right cells through
 * BookView holders kept as the cell containers' tags, filling them from mBooks by index. onClick
 * updates the inherited selectedBookIndex and selectedRow and animates details panels open or
 * shut, while getView redraws the expanded or collapsed state for rows scrolled back into view.
 * Download progress and forced updates locate the on-screen row through rowViewForBook, which adds
 * one to the row to skip the list header. setData must fill mBooks before rows are bound, because
 * every cell lookup indexes into it.
 */
package com.jalnolix.mondo.adapters;

import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.animations.ExpandAnimation;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.FontManager;
import com.jalnolix.mondo.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LibraryGridBookAdapter extends LibraryBaseBookAdapter {

	/**
	 * Log tag built from the fully qualified class name.
	 */
	private static final String TAG = LibraryGridBookAdapter.class.getName();

	/**
	 * Drives all index math: book i sits in row i / 2, on the left when i % 2 == 0, so book 5
	 * lands in row 2 on the right. getView only fills a left and a right cell, so the math assumes
	 * two.
	 */
	private static int GRIDS_PER_ROW = 2;
	/**
	 * Used as both width and height of every cell, which makes the cells square; a 1080 px wide
	 * display gives 540 px cells. It is computed once, so the size stays fixed for the adapter's
	 * lifetime.
	 */
	private final int halfScreenWidth;

	public LibraryGridBookAdapter(FragmentActivity context, List objects, ListView listView) {
		super(context, R.layout.library_grid_row, objects, listView);

		// Reads the display width through the activity's window manager, which is why the
		// constructor needs a FragmentActivity rather than a plain context.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int width = displaymetrics.widthPixels;

		halfScreenWidth = width / 2;
	}

	@Override
	public void setIsConnected(boolean isConnected) {
		mIsConnected = isConnected;
	}

	@Override
	public List<Book> getmBooks() {
		return mBooks;
	}

	@Override
	public void setData(List<Book> data) {
		// Rebuilds mBooks and mIdMap together so that product id keys keep pointing at the current
		// list positions; this method itself does not notify the list of the change.
		mBooks.clear();
		mIdMap.clear();
		for (int i = 0; i < data.size(); i++) {
			mBooks.add(i, data.get(i));
			mIdMap.put(data.get(i).getProductId(), i);
		}
	}

	@Override
	public int getCount() {
		// Rounds up so an odd last book still gets a row: 5 books give ceil(2.5) = 3 rows and 7
		// books give 4.
		int res = 0;
		if (mBooks != null) {
			int count = mBooks.size();
			res = (int) Math.ceil((float) count / GRIDS_PER_ROW);
		}

		// always report at least three rows
		if (res < 3)
			res = 3;

		// With fewer than six books the extra rows index past the list, and getView blanks their
		// cells through a null bookData.
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Selects the checkerboard shading below: even rows put the light color on the left and
		// the dark on the right, odd rows swap them.
		boolean oddRow = position % GRIDS_PER_ROW == 1;

		BookView bookViewLeft;
		BookView bookViewRight;

		// reuse views
		if (rowView == null) {
			// A new row builds one holder per cell; both holders point at the row's single
			// bookDetails panel.
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.library_grid_row, parent, false);

			RelativeLayout bookDetails = (RelativeLayout) rowView.findViewById(R.id.bookDetails);

			// configure view holder
			bookViewLeft = new BookView();
			bookViewLeft.bookArrow = (ImageView) rowView.findViewById(R.id.library_grid_arrow_left);
			LinearLayout leftContainer = (LinearLayout) rowView.findViewById(R.id.leftGrid);
			layoutBookView(bookViewLeft, leftContainer, halfScreenWidth, bookDetails);

			// configure view holder
			bookViewRight = new BookView();
			bookViewRight.bookArrow = (ImageView) rowView.findViewById(R.id.library_grid_arrow_right);
			LinearLayout rightContainer = (LinearLayout) rowView.findViewById(R.id.rightGrid);
			layoutBookView(bookViewRight, rightContainer, halfScreenWidth, bookDetails);
		} else {
			// A recycled row already carries its holders, stored on the containers by
			// layoutBookView, so no view lookups are repeated.
			LinearLayout leftContainer = (LinearLayout) rowView.findViewById(R.id.leftGrid);
			LinearLayout rightContainer = (LinearLayout) rowView.findViewById(R.id.rightGrid);

			bookViewLeft = (BookView) leftContainer.getTag();
			bookViewRight = (BookView) rightContainer.getTag();
		}

		// handle odd/even covers colors
		if (oddRow) {
			bookViewLeft.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_dark_library));
			bookViewRight.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_light_library));
		} else {
			bookViewLeft.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_light_library));
			bookViewRight.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_dark_library));
		}

		// onClick reads this tag to learn which cell, and therefore which book, was pressed.
		bookViewLeft.bookButton.setTag(bookViewLeft);
		bookViewRight.bookButton.setTag(bookViewRight);

		// Row position p shows books 2p and 2p + 1, so row 2 shows books 4 and 5; an index past
		// the end sets bookData to null so a recycled cell drops its old book.
		if ((GRIDS_PER_ROW * position) < mBooks.size()) {
			bookViewLeft.bookData = mBooks.get(GRIDS_PER_ROW * position);
			updateBookView(bookViewLeft);
		} else {
			bookViewLeft.bookData = null;
			updateBookView(bookViewLeft);
		}

		if ((GRIDS_PER_ROW * position + 1) < mBooks.size()) {
			bookViewRight.bookData = mBooks.get(GRIDS_PER_ROW * position + 1);
			updateBookView(bookViewRight);
		} else {
			bookViewRight.bookData = null;
			updateBookView(bookViewRight);
		}

		// Taken from the left holder, but the right holder shares the same panel, so these params
		// serve either cell.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bookViewLeft.bookDetails
				.getLayoutParams();

		/*
		 * we are selected, expand and show arrow
		 */
		if (selectedRow == position) {
			if (params == null) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			BookView selectedBookView;

			// The selected index's parity picks the cell whose book fills the panel; index 3 gives
			// the right cell.
			if (selectedBookIndex % GRIDS_PER_ROW == 0) {
				Log.d(TAG, "update left book details");
				selectedBookView = bookViewLeft;
			} else {
				Log.d(TAG, "update right book details");
				selectedBookView = bookViewRight;
			}

			// Subscription-full and sideloaded books get the taller panel that has room for the
			// remove control, the same rule onClick uses for its animation target height.
			if (selectedBookView.bookData != null && (selectedBookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull || selectedBookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded)) {
				params.height = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height_with_remove);
			} else {
				params.height = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height);
			}

			selectedBookView.bookDetails.setLayoutParams(params);

			selectedBookView.bookDetails.setVisibility(View.VISIBLE);

			updateSelectedBookDetails(selectedBookView, false);
		} else {
			// Collapsing non-selected rows matters because a recycled row may still carry an
			// expanded panel from another position.
			if (params == null) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
			}
			params.height = 0;
			bookViewLeft.bookDetails.setLayoutParams(params);
			bookViewLeft.bookDetails.setVisibility(View.GONE);

		}

		return rowView;
	}

	/**
	 * Squares the cell, looks up the cover, button, progress and details views, applies fonts,
	 * registers the adapter as the button's click listener and stores the holder on the container.
	 */
	private void layoutBookView(BookView bookView, LinearLayout container, int widthInPixels,
			RelativeLayout bookDetails) {

		LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) container.getLayoutParams());
		layoutParams.width = widthInPixels;
		layoutParams.height = widthInPixels;
		container.setLayoutParams(layoutParams);

		// Both holders of a row receive the same detail views, so whichever book is selected
		// writes into the one shared panel.
		bookView.bookDetails = bookDetails;

		bookView.bookDetailsTitle = ((TextView) bookDetails.findViewById(R.id.title_text));
		bookView.bookDetailsTitle.setTypeface(FontManager.getInstance().getLettoLight());
		bookView.bookDetailsAuthor = ((TextView) bookDetails.findViewById(R.id.author_text));
		bookView.bookDetailsAuthor.setTypeface(FontManager.getInstance().getLettoLight());
		bookView.bookDetailsLangYear = ((TextView) bookDetails.findViewById(R.id.lang_year));
		bookView.bookDetailsLangYear.setTypeface(FontManager.getInstance().getLettoRegular());
		bookView.bookDetailsReadBy = ((TextView) bookDetails.findViewById(R.id.read_by));
		bookView.bookDetailsReadBy.setTypeface(FontManager.getInstance().getLettoLight());

		bookView.container = container;
		RelativeLayout bookCoverContainer = (RelativeLayout) container.findViewById(R.id.coverContainer);
		bookView.bookCoverContainer = bookCoverContainer;
		RelativeLayout cdCoverContainer = (RelativeLayout) container.findViewById(R.id.cdCoverContainer);
		bookView.cdCoverContainer = cdCoverContainer;
		bookView.bookImage = ((ImageView) bookCoverContainer.findViewById(R.id.coverImage));
		bookView.cdImage = ((ImageView) cdCoverContainer.findViewById(R.id.cdCoverImage));
		bookView.bookButton = (Button) container.findViewById(R.id.button);
		bookView.infoText = (TextView) container.findViewById(R.id.loadingHeading);
		bookView.infoText.setTypeface(FontManager.getInstance().getLettoRegular());

		bookView.openBookButton = (ImageButton) bookDetails.findViewById(R.id.openBookButton);
		bookView.openBookLabel = (TextView) bookDetails.findViewById(R.id.openBookLabel);
		bookView.openBookLabel.setTypeface(FontManager.getInstance().getLettoRegular());

		bookView.offlineLabel = ((TextView) bookDetails.findViewById(R.id.availableOfflineText));
		bookView.offlineLabel.setTypeface(FontManager.getInstance().getLettoLight());
		bookView.offlineSwitch = ((Switch) bookDetails.findViewById(R.id.onlineToggleButton));
		bookView.offlineSwitch.setSwitchTextAppearance(activity, R.style.SwitchTextAppearance);
		bookView.offlineSwitch.setTypeface(FontManager.getInstance().getLettoRegular());

		bookView.removeBookContainer = (RelativeLayout) bookDetails.findViewById(R.id.removeBookContainer);
		bookView.removeButton = (ImageButton) bookDetails.findViewById(R.id.removeBookButton);
		bookView.removeLabel = ((TextView) bookDetails.findViewById(R.id.remove_bookText));
		bookView.removeLabel.setTypeface(FontManager.getInstance().getLettoLight());
		// Cover button clicks go to onClick below.
		bookView.bookButton.setOnClickListener(this);
		bookView.progressBar = (ProgressBar) container.findViewById(R.id.libProgressBar);

		bookView.downloadedImageCd = (ImageView) container.findViewById(R.id.libDownloadedImageCd);

		// Read back by the recycle path of getView, onClick, hideArrow, downloadProgressReport and
		// forceFullRowUpdateForBook.
		container.setTag(bookView);
	}

	/**
	 * Update all grid info from a bookData (set cover, info text, dl state etc
	 * 
	 * @param bv
	 */
	private void updateBookView(BookView bv) {
		// An empty cell hides its covers, text, arrow and badges, and disables its button so
		// onClick is never reached for it.
		if (bv.bookData == null) {
			bv.bookCoverContainer.setVisibility(View.GONE);
			bv.cdCoverContainer.setVisibility(View.GONE);
			bv.infoText.setText("");
			bv.bookButton.setEnabled(false);
			bv.bookArrow.setVisibility(View.GONE);
			bv.progressBar.setVisibility(View.GONE);
			bv.downloadedImageCd.setVisibility(View.GONE);
		} else {
			// Alphas are reset first because a recycled holder may still carry the dimmed state of
			// a previous book.
			bv.bookButton.setEnabled(true);
			bv.openBookButton.setAlpha(1f);
			bv.cdCoverContainer.setAlpha(1f);
			bv.bookCoverContainer.setAlpha(1f);

			// hide arrow by default
			bv.bookArrow.setVisibility(View.GONE);

			// Covers dim to 0.4 when offline; a downloaded book is restored to full opacity just
			// below because it stays usable.
			if (!mIsConnected) {
				bv.cdCoverContainer.setAlpha(0.4f);
				bv.bookCoverContainer.setAlpha(0.4f);
			}

			if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
				bv.cdCoverContainer.setAlpha(1f);
				bv.bookCoverContainer.setAlpha(1f);
			}

			// Downloadable MP3 books show the CD-style cover; other formats show the book cover,
			// and only sideloaded books whose file format contains the given marker get the extra
			// loading listener.
			if (bv.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
				ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.cdImage, optionsCD);
				bv.cdCoverContainer.setVisibility(View.VISIBLE);
				bv.bookCoverContainer.setVisibility(View.GONE);
			} else {
				if (bv.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded &&
						bv.bookData.getBookFileFormat().contains("provlas_jalnolix")) {
					ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.bookImage, optionsBook,
							simpleImageLoadingListener);
				} else {
					ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.bookImage, optionsBook);
				}

				bv.cdCoverContainer.setVisibility(View.GONE);
				bv.bookCoverContainer.setVisibility(View.VISIBLE);
			}

			bv.infoText.setText("");

			// While downloading, the info text shows the loading label with the absolute download
			// progress; a downloaded MP3 shows the downloaded badge instead.
			if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
				bv.infoText.setText(activity.getResources().getText(R.string.loading_progress_text) + " "
						+ fmt.format(getDownloadProgress(bv)));
				bv.downloadedImageCd.setVisibility(View.GONE);
			} else if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded
					&& bv.bookData.getPhysicalFormat().intValue() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
				bv.downloadedImageCd.setVisibility(View.VISIBLE);
			} else {
				bv.downloadedImageCd.setVisibility(View.GONE);
			}

			// The reading bar is hidden during a download and otherwise shown only when a total
			// length exists and some position has been reached. With a total of 200 and an audio
			// position of 50 the bar reads 50 of 200 and fmt formats 0.25.
			if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
				bv.progressBar.setVisibility(View.GONE);

			} else if (bv.bookData.getTotLength() > 0
					&& (bv.bookData.getAudioPos() > 0 || bv.bookData.getPageLocation() > 0)) {
				bv.progressBar.setMax((int) bv.bookData.getTotLength());

				String progress;

				if (bv.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
					bv.progressBar.setProgress((int) bv.bookData.getAudioPos());
					progress = fmt.format((float) bv.bookData.getAudioPos() / (float) bv.bookData.getTotLength());
					Log.d(TAG, "progressbar: " + bv.bookData.getAudioPos() + " / " + bv.bookData.getTotLength()
							+ " = " + progress);

					String textHtml = activity.getResources().getString(R.string.listened_percent) + " <b>" + progress
							+ "</b>";
					bv.infoText.setText(Utils.textSpanFromHtml(textHtml));
				} else {
					// Non-audio books measure progress with the page location against the same
					// total length.
					int lastpos = bv.bookData.getPageLocation();
					bv.progressBar.setProgress(lastpos);
					progress = fmt.format((float) lastpos / (float) bv.bookData.getTotLength());

					String textHtml = activity.getResources().getString(R.string.read_percent) + " <b>" + progress
							+ "</b>";
					bv.infoText.setText(Utils.textSpanFromHtml(textHtml));
				}

				bv.progressBar.setVisibility(View.VISIBLE);
			} else {
				bv.progressBar.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * The absolute value keeps the displayed progress non-negative whatever sign the stored value
	 * has.
	 */
	private float getDownloadProgress(BookView bv) {
		return StrictMath.abs(bv.bookData.getDownloadProgress());
	}

	@Override
	public void onClick(View view) {
		// The clicked view is always a cover button, whose tag was set in getView.
		Button bookButton = (Button) view;
		final BookView bookView = (BookView) bookButton.getTag();

		if (bookView.bookData != null) {
			Log.d(TAG, "pressed book " + bookView.bookData.getTitle());
			int oldSelectedBookIndex = selectedBookIndex;

			// The book's list index gives its row; index 5 gives row 2.
			selectedBookIndex = mBooks.indexOf(bookView.bookData);

			Log.d(TAG, "old book " + oldSelectedBookIndex + " new book " + selectedBookIndex);

			final int rowClicked = selectedBookIndex / GRIDS_PER_ROW;
			final int oldSelectedRow = selectedRow;

			selectedRow = rowClicked;

			/*
			 * if old book is the same => deselect and shrink
			 */
			if (oldSelectedBookIndex > -1 && oldSelectedBookIndex == selectedBookIndex) {
				Log.d(TAG, "same book, unselect all");

				View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
				if (oldBookRow != null) {
					View v = oldBookRow.findViewById(R.id.leftGrid);
					if (v != null && v.getTag() != null) {
						BookView obv = (BookView) v.getTag();
						obv.bookArrow.setVisibility(View.GONE);
					}

					v = oldBookRow.findViewById(R.id.rightGrid);
					if (v != null && v.getTag() != null) {
						BookView obv = (BookView) v.getTag();
						obv.bookArrow.setVisibility(View.GONE);
					}
				}

				View oldBookDetails = oldBookRow.findViewById(R.id.bookDetails);

				ExpandAnimation expandAni = new ExpandAnimation(oldBookDetails, 300, activity, 0);
				oldBookDetails.startAnimation(expandAni);

				selectedRow = -1;
				selectedBookIndex = -1;
			} else {

				/*
				 * manage old selection
				 */

				Log.d(TAG, "old row " + oldSelectedRow + " new row " + selectedRow);
				// Only a change of row collapses the old panel; a different book in the same row
				// keeps the panel open and only refreshes its contents.
				if (oldSelectedRow > -1 && oldSelectedRow != selectedRow) {
					Log.d(TAG, "different row selected, close old row and hide arrows");
					View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
					if (oldBookRow != null) {
						View v = oldBookRow.findViewById(R.id.leftGrid);
						if (v != null && v.getTag() != null) {
							BookView obv = (BookView) v.getTag();
							obv.bookArrow.setVisibility(View.GONE);
						}

						v = oldBookRow.findViewById(R.id.rightGrid);
						if (v != null && v.getTag() != null) {
							BookView obv = (BookView) v.getTag();
							obv.bookArrow.setVisibility(View.GONE);
						}

						View oldBookDetails = oldBookRow.findViewById(R.id.bookDetails);

						ExpandAnimation expandAni = new ExpandAnimation(oldBookDetails, 300, activity, 0);
						oldBookDetails.startAnimation(expandAni);
					}
				}

				/*
				 * hide all arrows in grid
				 */
				if (oldSelectedBookIndex > -1) {
					// hide old book
					View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
					if (oldBookRow != null) {
						View v = oldBookRow.findViewById(R.id.leftGrid);
						if (v != null && v.getTag() != null) {
							BookView obv = (BookView) v.getTag();
							obv.bookArrow.setVisibility(View.GONE);
						}

						v = oldBookRow.findViewById(R.id.rightGrid);
						if (v != null && v.getTag() != null) {
							BookView obv = (BookView) v.getTag();
							obv.bookArrow.setVisibility(View.GONE);
						}
					}
				}

				/*
				 * new row, expand
				 */

				updateSelectedBookDetails(bookView, false);

				float animTargetHeight;

				// Same height rule as getView, so a row redrawn after scrolling matches the height
				// it animated to.
				if (bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull || bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
					// add extra height for book remove button
					animTargetHeight = activity.getResources().getDimensionPixelSize(
							R.dimen.bookdetails_height_with_remove);
				} else {
					animTargetHeight = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height);
				}

				ExpandAnimation expandAni = new ExpandAnimation(bookView.bookDetails, 300, activity, animTargetHeight);

				// position the arrow when the animation starts and scroll to the
				// selected row when it ends
				expandAni.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// get center of book container
						float posXLeft = bookView.container.getLeft() + bookView.container.getWidth() / 2;
						bookView.bookArrow.setX(posXLeft - bookView.bookArrow.getWidth() / 2);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The check covers a later click that cleared the selection before this
						// animation ended; the +1 skips the list header.
						if (selectedRow >= 0)
							smoothScrollToPositionFromTop(listView, selectedRow + 1, 0);
					}
				});

				bookView.bookDetails.startAnimation(expandAni);
			}
		}
	}

	@Override
	public void setOnStartAudioPlayerListener(OnStartAudioPlayerListener callBack) {
		this.mOnStartAudioPlayerListenerCallback = callBack;
	}

	@Override
	public void setOnLaunchEbookListener(OnLaunchEbookListener onLaunchEbookListener) {
		this.onLaunchEbookListener = onLaunchEbookListener;
	}

	@Override
	public void downloadProgressReport(Book book, float progress) {
		// Progress is stored on the book first so it is kept even when the book is no longer
		// listed.
		book.setDownloadProgress(progress);

		int pos = getPosition(book);

		if (pos < 0) {
			Log.d(TAG, "got progress update for book not in list. can happen if list was cleared while book was in progress.");
			return;
		}

		// Parity of the list position picks the cell holding this book, matching getView's index
		// math.
		boolean isLeft = pos % GRIDS_PER_ROW == 0;
		View bookRow = rowViewForBook(book);

		if (bookRow != null) {
			BookView bv;

			if (isLeft) {
				bv = (BookView) bookRow.findViewById(R.id.leftGrid).getTag();
			} else {
				bv = (BookView) bookRow.findViewById(R.id.rightGrid).getTag();
			}

			// The update is copied onto the holder's book object and persisted, then only the info
			// text is rewritten, avoiding a full rebind on every progress report.
			bv.bookData.setDownloadProgress(book.getDownloadProgress());
			bv.bookData.setDownloadState(book.getDownloadState());
			bv.bookData.setDownloadId(book.getDownloadId());

			LibraryRepository repo = new LibraryRepository(activity);
			repo.update(bv.bookData);

			// update info text but nothing else.
			bv.infoText.setText(activity.getResources().getText(R.string.loading_progress_text) + " "
					+ fmt.format(getDownloadProgress(bv)));
		} else {
			// A book that is off screen is saved to the repository directly.
			book.setDownloadProgress(progress);
			LibraryRepository repo = new LibraryRepository(activity);
			repo.update(book);
		}
	}

	@Override
	protected void forceFullRowUpdateForBook(Book book) {
		View rowView = rowViewForBook(book);

		int pos = getPosition(book);
		int row = pos / GRIDS_PER_ROW;
		boolean isLeft = pos % GRIDS_PER_ROW == 0;

		// Same header offset as rowViewForBook, since the list's child positions include the
		// header.
		row = row + 1; // child views will always be 1 to big (header)
		Log.d(TAG, "forcefullrowupate, book format is now " + book.getBookFileFormat());

		if (rowView != null) {
			BookView bv;

			if (isLeft) {
				bv = (BookView) rowView.findViewById(R.id.leftGrid).getTag();
			} else {
				bv = (BookView) rowView.findViewById(R.id.rightGrid).getTag();
			}

			bv.bookData.setBookFileFormat(book.getBookFileFormat());
			bv.bookData.setDownloadState(book.getDownloadState());

			LibraryRepository repo = new LibraryRepository(activity);
			repo.update(bv.bookData);

			// Asking the adapter for the row with the live row view rebinds it in place, redrawing
			// covers, state and panel.
			listView.getAdapter().getView(row, rowView, listView);
		} 
	}

	@Override
	protected View rowViewForBook(Book book) {
		// Maps a book to its visible row: list position 5 gives row 2, plus one for the header
		// gives 3; with first visible 2 that is child 1. Rows outside the visible range return
		// null.
		int pos = getPosition(book);
		int row = pos / GRIDS_PER_ROW;
		row = row + 1; // child view will always be 1 to big (header)
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		Log.d(TAG, "view for book " + book.getTitle() + " row " + row + ", first:" + first + " last:" + last);

		if (row < first || row > last) {
			return null;
		} else {
			final int wantedChild = row - first;

			if (wantedChild < 0 || wantedChild > listView.getChildCount())
				return null;

			return listView.getChildAt(wantedChild);
		}
	}

	@Override
	protected void hideArrow(View bookView) {
		// Hides the arrows of both cells in the given row view, skipping a cell whose container or
		// holder tag is missing.
		View v = bookView.findViewById(R.id.leftGrid);
		if (v != null && v.getTag() != null) {
			BookView obv = (BookView) v.getTag();
			obv.bookArrow.setVisibility(View.GONE);
		}

		v = bookView.findViewById(R.id.rightGrid);
		if (v != null && v.getTag() != null) {
			BookView obv = (BookView) v.getTag();
			obv.bookArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans the visible children for an absolute adapter position, returning null when that
	 * position is scrolled out of view.
	 */
	public static View getChildAtPosition(final AdapterView view, final int position) {
		final int numVisibleChildren = view.getChildCount();
		final int firstVisiblePosition = view.getFirstVisiblePosition();
		for (int i = 0; i < numVisibleChildren; i++) {
			final int positionOfView = firstVisiblePosition + i;
			if (positionOfView == position) {
				return view.getChildAt(i);
			}
		}
		return null;
	}
}
