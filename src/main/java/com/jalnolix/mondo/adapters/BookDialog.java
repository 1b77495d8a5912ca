/*
 * An immutable set of dialog options for one book, filled in through the nested Builder and read
 * back by plain getters. A caller chains the Builder setters it needs and calls build once.
 * Options left unset keep the Builder defaults: a cancel button is shown unless
 * setUseCancelButton(false) is called, the resources stay 0, and every other flag is false.
 */
package com.jalnolix.mondo.adapters;

import com.jalnolix.mondo.model.Book;

/**
 * What showBookDialog shows for a book: title and message resources (title 0 = none), whether OK
 * deletes the book, whether cancel is offered and then redraws the row, and whether the dialog
 * asks to cancel a running download.
 */
public class BookDialog {

    /**
     * Copied from the Builder once, and final, so a built dialog never changes; the book reference
     * is the same object the Builder was given.
     */
    private final Book book;
    private final int resTitle;
    private final int resMessage;
    private final boolean useCancelButton;
    private final boolean forceRefreshLibrary;
    private final boolean deleteBook;
    private final boolean forceCancelDownload;

    /**
     * Private, so build is the only way to get an instance. It reads the Builder as it stands at
     * that moment, so later Builder calls do not reach a dialog already built.
     */
    private BookDialog(Builder builder) {
        book = builder.book;
        resTitle = builder.resTitle;
        resMessage = builder.resMessage;
        useCancelButton = builder.useCancelButton;
        forceRefreshLibrary = builder.forceRefreshLibrary;
        deleteBook = builder.deleteBook;
        forceCancelDownload = builder.forceCancelDownload;
    }

    public Book getBook() {
        return book;
    }

    public int getResTitle() {
        return resTitle;
    }

    public int getResMessage() {
        return resMessage;
    }

    public boolean useCancelButton() {
        return useCancelButton;
    }

    public boolean isForceRefreshLibrary() {
        return forceRefreshLibrary;
    }

    public boolean getDeleteBook() {
        return deleteBook;
    }

    public boolean isForceCancelDownload() {
        return forceCancelDownload;
    }

    public static class Builder {
        private final Book book;
        private int resTitle;
        private int resMessage;
        /**
         * Starts true, unlike the other flags, which start false.
         */
        private boolean useCancelButton = true;
        private boolean forceRefreshLibrary;
        private boolean deleteBook;
        private boolean forceCancelDownload;

        /**
         * The book is the only required value and cannot be replaced for the Builder's life; null
         * is not checked here.
         */
        public Builder(Book book) {
            this.book = book;
        }

        public Builder resTitle(int resTitle) {
            this.resTitle = resTitle;
            return this;
        }

        public Builder resMessage(int resMessage) {
            this.resMessage = resMessage;
            return this;
        }

        public Builder setUseCancelButton(boolean useCancelButton) {
            this.useCancelButton = useCancelButton;
            return this;
        }

        public Builder forceRefreshLibrary(boolean forceRefreshLibrary) {
            this.forceRefreshLibrary = forceRefreshLibrary;
            return this;
        }

        public Builder setDeleteBook(boolean deleteBook) {
            this.deleteBook = deleteBook;
            return this;
        }

        public Builder forceCancelDownload(boolean forceCancelDownload) {
            this.forceCancelDownload = forceCancelDownload;
            return this;
        }

        /**
         * Each call returns a new BookDialog, so one Builder can produce several dialogs from the
         * options set so far.
         */
        public BookDialog build() {
            return new BookDialog(this);
        }
    }
}
