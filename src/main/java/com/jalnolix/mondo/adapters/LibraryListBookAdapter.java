/*
 * Binds a library's books to a list of single-book rows, each with a cover, title, author, reading
 * or download progress and an expandable details panel. getView inflates or recycles a row,
 * caching its views in a BookView stored as the tag of the row's left container, and
 * updateBookView then fills it from the book at that position. Positions past the end of the book
 * list become blank rows, so the list never shows fewer than the configured minimum. Clicking a
 * row's book button runs onClick, which tracks the selected book and row in inherited state and
 * animates details panels open or shut. Download progress and full-row refreshes find the
 * on-screen row through rowViewForBook, which adds one for the list's header row, and save the
 * book through LibraryRepository.
 */
package com.jalnolix.mondo.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class LibraryListBookAdapter extends LibraryBaseBookAdapter {
    private static final String TAG = LibraryListBookAdapter.class.getName();

    /**
     * Percent formatter in the US locale: it multiplies by 100, so a fraction such as 0.25 prints
     * as 25%, and callers must pass ratios, not percentages.
     */
    private NumberFormat fmt = NumberFormat.getPercentInstance(Locale.US);
    /**
     * Minimum number of rows getCount reports, read from an integer resource; rows beyond the real
     * book count are drawn blank.
     */
    private int minrows;

    public LibraryListBookAdapter(FragmentActivity activity, List objects, ListView lv) {
        super(activity, R.layout.library_list_row, objects, lv);
        minrows = activity.getResources().getInteger(R.integer.LIBRARY_LIST_MIN_ROWS);
    }

    @Override
    public void setData(List<Book> books) {
        // Both the list and the product-id-to-position map are rebuilt from scratch so they stay
        // in step; if a product id appears twice, the map keeps the later index.
        mBooks.clear();
        mIdMap.clear();
        for (int i = 0; i < books.size(); i++) {
            this.mBooks.add(i, books.get(i));
            mIdMap.put(books.get(i).getProductId(), i);
        }
    }

    @Override
    public int getCount() {
        // Returns the book count, raised to minrows when it is smaller or when mBooks is null:
        // with 3 books and a minimum of 8, eight rows are drawn and positions 3 to 7 are blank.
        int res = 0;
        if (mBooks != null) {
            res = mBooks.size();
        }

        if (res < minrows) {
            res = minrows;
        }
        return res;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Even positions get the dark background and odd ones the light, giving alternating
        // stripes.
        boolean evenRow = ((position % 2 == 0));

        BookView bookViewLeft;
        // A fresh row has its views looked up once and cached; a recycled row gets its cache back
        // from the left container's tag, which layoutBookView sets.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.library_list_row, parent, false);

            RelativeLayout bookDetails = (RelativeLayout)rowView.findViewById(R.id.bookDetails);
            bookViewLeft = new BookView();
            // The arrow is looked up here because layoutBookView does not look it up.
            bookViewLeft.bookArrow = (ImageView) rowView.findViewById(R.id.library_list_arrow);

            LinearLayout leftContainer = (LinearLayout) rowView.findViewById(R.id.leftGrid);
            layoutBookView(bookViewLeft, leftContainer, -1, bookDetails);
        }
        else {
            LinearLayout leftContainer = (LinearLayout) rowView.findViewById(R.id.leftGrid);
            bookViewLeft = (BookView) leftContainer.getTag();
        }

        if (evenRow) {
            bookViewLeft.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_dark_library));
        }
        else {
            bookViewLeft.container.setBackgroundColor(activity.getResources().getColor(R.color.grid_light_library));
        }

        // The button's tag carries the BookView, so onClick can reach the row's data from the
        // clicked view alone.
        bookViewLeft.bookButton.setTag(bookViewLeft);
        // Padding rows beyond the real books are bound with null data, which updateBookView
        // renders empty with the button disabled.
        if (position < mBooks.size()) {
            bookViewLeft.bookData = (mBooks.get(position));
            updateBookView(bookViewLeft);
        }
        else {
            bookViewLeft.bookData = null;
            updateBookView(bookViewLeft);
        }

        // A recycled row may carry another row's expanded height, so the details panel is reset on
        // every bind. The selected position gets the same fixed height onClick animates to; any
        // other position gets height zero and GONE.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bookViewLeft.bookDetails.getLayoutParams();
        if (selectedRow == position) {
            if (params == null)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (bookViewLeft.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull ||
                    bookViewLeft.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
                // Set fixed height when we need to display the "remove book" row.
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height_with_remove);
            }
            else {
                // Otherwise use the regular details height.
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height);
            }

            bookViewLeft.bookDetails.setLayoutParams(params);
            bookViewLeft.bookDetails.setVisibility(View.VISIBLE);

            // Refills the details panel without animation, because the row is being drawn as
            // already open.
            updateSelectedBookDetails(bookViewLeft, false);
        }
        else {
            if (params == null)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);

            params.height = 0;
            bookViewLeft.bookDetails.setLayoutParams(params);
            bookViewLeft.bookDetails.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Looks up every view of a row once, applies the app fonts, and stores the result as the
     * container's tag, where getView, downloadProgressReport and forceFullRowUpdateForBook read it
     * back. Both the book-cover and CD-cover containers are kept, because updateBookView shows one
     * or the other depending on the book's format. The adapter itself handles clicks on the book
     * button.
     */
    private void layoutBookView (BookView bookView, LinearLayout container, int widthInPixels, RelativeLayout details) {
        bookView.bookDetails = details;
        bookView.bookDetailsTitle = (TextView)details.findViewById(R.id.title_text);
        bookView.bookDetailsTitle.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.bookDetailsAuthor = (TextView)details.findViewById(R.id.author_text);
        bookView.bookDetailsAuthor.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.bookListTitle = (TextView)container.findViewById(R.id.libListTitle);
        bookView.bookListTitle.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.bookListAuthor = (TextView)container.findViewById(R.id.libListAuthor);
        bookView.bookListAuthor.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.bookDetailsLangYear = (TextView)details.findViewById(R.id.lang_year);
        bookView.bookDetailsLangYear.setTypeface(FontManager.getInstance().getLettoRegular());

        bookView.bookDetailsReadBy = (TextView)details.findViewById(R.id.read_by);
        bookView.bookDetailsReadBy.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.container = container;

        // Set correct outer container: book or audiobook
        RelativeLayout bookCoverContainer = (RelativeLayout)container.findViewById(R.id.coverContainer);
        bookView.bookCoverContainer = bookCoverContainer;
        RelativeLayout cdCoverContainer = (RelativeLayout)container.findViewById(R.id.cdCoverContainer);
        bookView.cdCoverContainer = cdCoverContainer;

        bookView.bookImage = (ImageView)bookCoverContainer.findViewById(R.id.coverImage);
        bookView.cdImage = (ImageView)cdCoverContainer.findViewById(R.id.cdCoverImage);
        bookView.bookButton = (Button)container.findViewById(R.id.button);

        bookView.infoText = (TextView) container.findViewById(R.id.loadingHeading);
        bookView.infoText.setTypeface(FontManager.getInstance().getLettoRegular());

        bookView.openBookButton = (ImageButton)details.findViewById(R.id.openBookButton);
        bookView.openBookLabel = (TextView)details.findViewById(R.id.openBookLabel);
        bookView.openBookLabel.setTypeface(FontManager.getInstance().getLettoRegular());

        bookView.offlineLabel = (TextView)details.findViewById(R.id.availableOfflineText);
        bookView.offlineLabel.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.offlineSwitch = (Switch) details.findViewById(R.id.onlineToggleButton);
        bookView.offlineSwitch.setSwitchTextAppearance(activity, R.style.SwitchTextAppearance);
        bookView.offlineSwitch.setTypeface(FontManager.getInstance().getLettoRegular());

        bookView.removeBookContainer = (RelativeLayout)details.findViewById(R.id.removeBookContainer);

        bookView.removeButton= (ImageButton)details.findViewById(R.id.removeBookButton);
        bookView.removeLabel = (TextView)details.findViewById(R.id.remove_bookText);
        bookView.removeLabel.setTypeface(FontManager.getInstance().getLettoLight());

        bookView.bookButton.setOnClickListener(this);
        bookView.progressBar = (ProgressBar)container.findViewById(R.id.libProgressBar);
        container.setTag(bookView);
    }

    /**
     * Fills a row from bv.bookData. Null data blanks the row and disables its button. Otherwise
     * each bind first resets the button, the alpha values and the arrow, because a recycled
     * BookView may have shown a different book before.
     */
    private void updateBookView(BookView bv) {
        if (bv.bookData == null) {
            bv.bookCoverContainer.setVisibility(View.GONE);
            bv.cdCoverContainer.setVisibility(View.GONE);

            bv.infoText.setText("");
            bv.bookButton.setEnabled(false);

            bv.progressBar.setVisibility(View.GONE);
            bv.bookArrow.setVisibility(View.GONE);
            bv.bookListTitle.setText("");
            bv.bookListAuthor.setText("");
        }
        else {
            bv.bookButton.setEnabled(true);
            bv.openBookButton.setAlpha(1.0f);
            bv.cdCoverContainer.setAlpha(1.0f);
            bv.bookCoverContainer.setAlpha(1.0f);
            bv.bookArrow.setVisibility(View.GONE);

            // Alpha functionality for book cover while offline.
            if (!mIsConnected) {
                bv.cdCoverContainer.setAlpha(0.4f);
                bv.bookCoverContainer.setAlpha(0.4f);
            }

            // Full opacity for downloaded books, also while offline.
            if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) {
                bv.cdCoverContainer.setAlpha(1.0f);
                bv.bookCoverContainer.setAlpha(1.0f);
            }

            // Set correct book cover if book format is book or audiobook
            if (bv.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
                // Set badge if book is finished downloading.
                if ((bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloaded) && bv.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
                    // A downloaded audiobook has its cover drawn with a downloaded badge in the
                    // bottom-left corner, composed in onLoadingComplete once the image has loaded.
                    ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.cdImage, optionsCD, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inMutable = true;

                            // The overlay is a new bitmap with the cover's size and config; the
                            // loaded cover is drawn onto it instead of being changed in place.
                            Bitmap bmOverlay = Bitmap.createBitmap(loadedImage.getWidth(), loadedImage.getHeight(), loadedImage.getConfig());
                            Bitmap img = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_downloaded, opt);

                            float scale = 1.0f;
                            // The badge is scaled down, never up, to at most a third of the cover
                            // width, keeping its aspect ratio. A 300-px-wide cover with a 150-px
                            // badge gives a scale of 100/150, about 0.67, so the badge is drawn
                            // 100 px wide.
                            if ((loadedImage.getWidth() / 3.0f) < img.getWidth()) {
                                scale = (loadedImage.getWidth() / 3.0f) / img.getWidth();
                            }

                            float startX = 0.0f;
                            // The badge's top edge sits its scaled height above the cover's
                            // bottom, and its left edge is at x 0, which puts it in the
                            // bottom-left corner.
                            float startY = loadedImage.getHeight() - (img.getHeight() * scale);
                            float endX = startX + (img.getWidth() * scale);
                            float endY = startY + (img.getHeight() * scale);

                            Canvas canvas = new Canvas(bmOverlay);
                            canvas.drawBitmap(loadedImage, new Matrix(), null);
                            canvas.drawBitmap(img, null, new RectF(startX, startY, endX, endY), null);

                            ((RoundedImageView) view).setImageBitmap(bmOverlay);
                        }
                    });
                }
                else {
                    ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.cdImage, optionsCD);
                }
                bv.cdCoverContainer.setVisibility(View.VISIBLE);
                bv.bookCoverContainer.setVisibility(View.GONE);
            }
            else {
                // Sideloaded books whose file format contains provlas_jalnolix load their cover
                // with the inherited simpleImageLoadingListener; every other book uses a plain
                // load.
                if ((bv.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) && (bv.bookData.getBookFileFormat().contains("provlas_jalnolix")))
                {
                    ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.bookImage, optionsBook, simpleImageLoadingListener);
                }
                else {
                    ImageLoader.getInstance().displayImage(bv.bookData.getCoverUrl(), bv.bookImage, optionsBook);
                }
                bv.cdCoverContainer.setVisibility(View.GONE);
                bv.bookCoverContainer.setVisibility(View.VISIBLE);
            }

            // The status text is cleared first so a recycled row does not keep the previous book's
            // text when no branch below sets it.
            bv.infoText.setText("");

            // Set progress text
            if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
                // abs keeps a negative progress value from printing as a negative percentage; the
                // value is formatted as a fraction, so 0.42 shows as 42%.
                bv.infoText.setText(activity.getResources().getText(R.string.loading_progress_text) + " " + fmt.format(StrictMath.abs(bv.bookData.getDownloadProgress())));
            }

            // Set progress bar
            if (bv.bookData.getDownloadState() == DomainConstants.DOWNLOAD_STATE_Downloading) {
                // While a book is downloading, the bar is hidden and the download text set above
                // stays; because this is an else-if chain, reading progress is never shown for a
                // downloading book.
                bv.progressBar.setVisibility(View.GONE);
            }
            else if ((bv.bookData.getTotLength() > 0)&&((bv.bookData.getAudioPos() > 0) || (bv.bookData.getPageLocation() > 0))) {
                // The max and progress values are cast to int, so the bar counts in the book's own
                // position units.
                bv.progressBar.setMax((int)bv.bookData.getTotLength());
                String progress;
                if (bv.bookData.getPhysicalFormat() == DomainConstants.PHYSICAL_FORMAT_DownloadableMp3) {
                    bv.progressBar.setProgress((int)bv.bookData.getAudioPos());

                    // The float cast comes before the division, which avoids integer division:
                    // audio position 1500 of 6000 gives 0.25, formatted as 25%.
                    progress = fmt.format((float)bv.bookData.getAudioPos()/bv.bookData.getTotLength());
                    Log.d(TAG, "progressbar: " + bv.bookData.getAudioPos() + " / " + bv.bookData.getTotLength() + " = " + progress);

                    String textHtml = activity.getResources().getString(R.string.listened_percent) + " <b>" + progress + "</b>";
                    bv.infoText.setText(Utils.textSpanFromHtml(textHtml));
                }
                else {
                    // Text books measure progress by page location against the same total length.
                    bv.progressBar.setProgress(bv.bookData.getPageLocation());

                    progress = fmt.format((float)bv.bookData.getPageLocation()/bv.bookData.getTotLength());
                    String textHtml = activity.getResources().getString(R.string.read_percent) + " <b>" + progress + "</b>";
                    bv.infoText.setText(Utils.textSpanFromHtml(textHtml));
                }

                // show it
                bv.progressBar.setVisibility(View.VISIBLE);
            }
            else {
                bv.progressBar.setVisibility(View.GONE);
            }

            bv.bookListTitle.setText(bv.bookData.getTitle());
            bv.bookListAuthor.setText(bv.bookData.getAuthorFirstName() + " " + bv.bookData.getAuthorLastName());
        }
    }

    @Override
    public void onClick(View view) {
        // The click comes from a book button whose tag getView set to its row's BookView; blank
        // padding rows have null data and are ignored.
        Button bookButton = (Button)view;
        final BookView bookView = (BookView)bookButton.getTag();

        if (bookView.bookData != null) {

            Log.d(TAG, "pressed book " + bookView.bookData.getTitle());

            int oldSelectedBookIndex = selectedBookIndex;
            // The selected row is the book's index in mBooks; rowViewForBook adds the header
            // offset when it needs the list position.
            selectedBookIndex = getPosition(bookView.bookData);
            Log.d(TAG, "old book " + oldSelectedBookIndex + " new book "+ selectedBookIndex);

            int rowClicked = selectedBookIndex;
            int oldSelectedRow = selectedRow;
            selectedRow = rowClicked;

            // Clicking the book that is already selected collapses its panel and clears both the
            // index and the row selection to -1.
            if (oldSelectedBookIndex > -1 && oldSelectedBookIndex == selectedBookIndex) {
                Log.d(TAG, "same book, unselect all");

                // get row
                View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
                if (oldBookRow != null) {
                    View v = oldBookRow.findViewById(R.id.leftGrid);
                    if (v != null) {
                        if (v.getTag() != null) {
                            final BookView obv = (BookView) v.getTag();
                            obv.bookArrow.setVisibility(View.GONE);
                        }
                    }
                }

                //  Close existing book details if present.
                if (oldBookRow != null) {
                    View oldBookDetails = oldBookRow.findViewById(R.id.bookDetails);
                    // An ExpandAnimation with target 0 over 300 ms closes the panel. Only a
                    // visible row can be reached here; an off-screen row is reset to height zero
                    // by getView the next time it is bound.
                    ExpandAnimation expandAni = new ExpandAnimation(oldBookDetails, 300, activity, 0);
                    oldBookDetails.startAnimation(expandAni);
                }

                selectedRow = -1;
                selectedBookIndex = -1;

            }
            else {
                Log.d(TAG, "old row " + oldSelectedRow + " new row "+ selectedRow);
                // A different book was chosen, so the previously open row, if it is on screen,
                // animates shut before the new one opens.
                if (oldSelectedRow > -1 && oldSelectedRow != selectedRow) {
                    Log.d(TAG, "different row selected, close old row and hide arrows");
                    // get row
                    View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
                    if (oldBookRow != null) {
                        //  Close existing book details if present.
                        View oldBookDetails = oldBookRow.findViewById(R.id.bookDetails);
                        ExpandAnimation expandAni = new ExpandAnimation(oldBookDetails, 300, activity, 0);
                        oldBookDetails.startAnimation(expandAni);
                    }
                }

                // The previous selection's arrow is hidden when that row is on screen.
                if (oldSelectedBookIndex > -1) {
                    // get row
                    View oldBookRow = rowViewForBook(mBooks.get(oldSelectedBookIndex));
                    if (oldBookRow != null) {
                        View v = oldBookRow.findViewById(R.id.leftGrid);
                        if (v != null) {
                            if (v.getTag() != null) {
                                final BookView obv = (BookView) v.getTag();
                                obv.bookArrow.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                    // Open or close the book details.
                updateSelectedBookDetails(bookView, false);

                // The target height follows the same rule as getView, so the opened panel keeps
                // its height when the row is drawn again later.
                float animTargetHeight;
                if (bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_SubscriptionFull ||
                        bookView.bookData.getLibraryStatus() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
                    // Set fixed height when we need to display the "remove book" row.
                    animTargetHeight = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height_with_remove);
                }
                else {
                    // Otherwise use the regular details height.
                    animTargetHeight = activity.getResources().getDimensionPixelSize(R.dimen.bookdetails_height);
                }

                ExpandAnimation expandAni = new ExpandAnimation(bookView.bookDetails, 300, activity, animTargetHeight);
                expandAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Centres the arrow on the middle of the row's left 15 percent, shifted by
                        // the item padding. With a 1000-px row and 16-px padding, posXLeft is 150
                        // and the arrow's centre lands at 150 + 16 - 75 = 91 px.
                        float posXLeft = bookView.container.getWidth() * 0.15f;
                        float padding = activity.getResources().getDimension(R.dimen.listview_item_padding);

                        bookView.bookArrow.setX(posXLeft + padding - posXLeft / 2 - (bookView.bookArrow.getWidth() / 2f));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After opening, the list scrolls the selected row to the top, adding one
                        // for the header row; the scroll is skipped if the selection was cleared
                        // to -1 before the animation ended.
                        if (selectedRow >= 0) {
                            smoothScrollToPositionFromTop(listView, selectedRow + 1, 0f);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bookView.bookDetails.startAnimation(expandAni);
            }
        }
    }

    /**
     * Adds the list title and author to what the base class fills, so these row labels stay
     * current whenever the details are refreshed; bookView.bookData must be non-null.
     */
    @Override
    protected void updateSelectedBookDetails(BookView bookView, boolean hideArrow) {
        super.updateSelectedBookDetails(bookView, hideArrow);
        bookView.bookListTitle.setText(bookView.bookData.getTitle());
        bookView.bookListAuthor.setText(bookView.bookData.getAuthorFirstName() + " " + bookView.bookData.getAuthorLastName());
    }

    @Override
    protected View rowViewForBook(Book book) {
        // Converts the book's index to a list position by adding one for the header, then returns
        // the matching child view, or null when that position is off screen. For example, index 4
        // is position 5; with positions 3 to 8 visible, it is child 2.
        int pos = getPosition(book);
        int row = pos + 1; // header row needs to be counted in.

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        Log.d(TAG, "view for book " + book.getTitle() + " row " + row + ", first:" + first + " last:" + last);
        View res = null;
        if (row >= first && row <= last) {
            int wantedChild = row - first;
            if (wantedChild >= 0 && wantedChild <= listView.getChildCount()) {
                res = listView.getChildAt(wantedChild);
            }
        }
        return res;
    }

    /**
     * Does nothing here; onClick hides arrows directly through each row's BookView.
     */
    @Override
    protected void hideArrow(View bookView) {
    }

    /**
     * Records a download progress report. A book that is no longer in the list is only logged. For
     * an on-screen row, the row's Book takes the download id, progress and state, is saved, and
     * only its status text is rewritten; for an off-screen book, the reported Book is saved
     * directly.
     */
    @Override
    public void downloadProgressReport(Book book, float progress ) {

        book.setDownloadProgress(progress);
        // find book
        int pos = getPosition(book);
        if(pos< 0) {
            Log.d(TAG, "got progress update for book not in list. can happen if list was cleared while book was in progress.");
        }
        else {
            View bookRow = rowViewForBook(book);
            if(bookRow != null) {
                View leftContainer = bookRow.findViewById(R.id.leftGrid);
                BookView bv = (BookView) leftContainer.getTag();
                bv.bookData.setDownloadId(book.getDownloadId());
                bv.bookData.setDownloadProgress(book.getDownloadProgress());
                bv.bookData.setDownloadState(book.getDownloadState());
                LibraryRepository repo = new LibraryRepository(activity);
                repo.update(bv.bookData);

                // Uses the same formatting as updateBookView, so the text matches what a full
                // rebind would show.
                bv.infoText.setText(activity.getResources().getText(R.string.loading_progress_text) + " " + fmt.format(StrictMath.abs(bv.bookData.getDownloadProgress())));
            }
            else {
                // only update repo
                book.setDownloadProgress(progress);
                LibraryRepository repo = new LibraryRepository(activity);
                repo.update(book);
            }
        }
    }

    @Override
    protected void forceFullRowUpdateForBook(Book book) {
        // Called to get a book to refresh completely.
        View rowView = rowViewForBook(book);
        int row = getPosition(book);
        row++; // need to skip header

        if (rowView != null) {

            View leftContainer = rowView.findViewById(R.id.leftGrid);
            BookView bv = (BookView) leftContainer.getTag();
            bv.bookData.setBookFileFormat(book.getBookFileFormat());
            bv.bookData.setDownloadState(book.getDownloadState());
            LibraryRepository repo = new LibraryRepository(activity);
            repo.update(bv.bookData);

            // The list's own adapter counts the header, hence the incremented row. Passing rowView
            // as convertView makes getView reuse its cached BookView and rebind it, so the visible
            // row updates without refreshing the whole list.
            listView.getAdapter().getView(row, rowView, listView);
        }
    }
}
