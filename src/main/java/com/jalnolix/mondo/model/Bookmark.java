/*
 * ORMLite-mapped bookmark row in the Bookmarks table, with a database-generated id, a position
 * given by chapter index, page number and percentage, and a required foreign reference to its
 * Book. foreignAutoRefresh loads the referenced book when a bookmark is read, and the column
 * definition deletes bookmarks when their book row is deleted. Bookmarks order by page number
 * alone, so chapter and percentage play no part in sorting.
 */
package com.jalnolix.mondo.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Bookmarks")
public class Bookmark implements Comparable<Bookmark> {

    private final static String TAG = Bookmark.class.getName();

    /**
     * The database assigns this on insert; until then it holds the long default of 0.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private long id;

    @DatabaseField(columnName = "isbn10")
    private String isbn10;

    /**
     * Page number and percentage are boxed Doubles and may be null; both toString and dump print a
     * null as "null".
     */
    @DatabaseField(columnName = "pageNumber")
    private Double pageNumber;

    @DatabaseField(columnName = "bookmarkPercentage")
    private Double bookMarkPercentage;

    @DatabaseField(columnName = "chapterIndex")
    private Integer chapterIndex;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnDefinition="integer references Books(product_id) on delete cascade", canBeNull = false)
    public Book book;

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIsbn10() {
        return isbn10;
    }

    public void setIsbn10(String isbn10) {
        this.isbn10 = isbn10;
    }

    public Double getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Double pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Double getBookMarkPercentage() {
        return bookMarkPercentage;
    }

    public void setBookMarkPercentage(Double bookMarkPercentage) {
        this.bookMarkPercentage = bookMarkPercentage;
    }

    public Integer getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(Integer chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    /**
     * Debug method to check the bookmark values
     */
    public String dump() {
        return "[isbn10: "
                + isbn10 + " chapterIndex: "
                + chapterIndex + " pageNumber: "
                + pageNumber + " bookMarkPercentage: "
                + bookMarkPercentage + "]";
    }

    /**
     * @return string representation "chapterIndex,pageNumber,bookmarkPercentage"
     */
    @Override
    public String toString() {

        // For chapter 2, page 14.0 and percentage 0.35 this gives "2,14.0,0.35".
        return this.chapterIndex + ","
                + this.pageNumber + ","
                + this.bookMarkPercentage;
    }

    /**
     * E.g. page 3.0 against 5.0 gives -1, 5.0 against 3.0 gives 1, and two bookmarks on page 14.0
     * in different chapters give 0.
     */
    @Override
    public int compareTo(Bookmark bookmark) {

        // Ordering uses the page number only. == covers two nulls and the same instance, and
        // equals covers equal values. A bookmark without a page number comes before one with a
        // page number.
        if (this.pageNumber == bookmark.pageNumber
                || (this.pageNumber != null && this.pageNumber.equals(bookmark.pageNumber))) {
            return 0;
        } else if (bookmark.pageNumber == null
                || (this.pageNumber != null && this.pageNumber > bookmark.pageNumber)) {
            return 1;
        } else {
            return -1;
        }
    }
}
