/*
 * Persisted book record for the Books table, keyed by product id, built from a web-service book
 * response, from a sideloaded RMBook, from a bare product id, or empty for ORMLite to fill. The
 * web-service constructor maps contributors, the first entitlement, the product versions and the
 * format name onto author, narrator, library status and physical format. The sideloaded
 * constructor cleans the file's identifier and reuses it as product id suffix, EAN and cover file
 * name, then fixes status, download state and format. Bookmarks are loaded eagerly as a foreign
 * collection whose rows point back to this book; all other members are plain getters and setters.
 */
package com.jalnolix.mondo.model;

import android.util.Log;

import com.jalnolix.mondo.MondoConstants;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.webservices.domain.WSBookResponse;
import com.peldevo.dlreader.jni.RMBook;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Books")
public class Book {

    private static final String TAG = Book.class.getName();

    @DatabaseField(columnName = "author_firstname")
    private String authorFirstName;

    @DatabaseField(columnName = "author_lastname")
    private String authorLastName;

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "ISBN10")
    private String ISBN10;

    /**
     * The sideloaded constructor stores its cleaned identifier here, so for those books EAN
     * matches the part of the product id after the prefix.
     */
    @DatabaseField(columnName = "EAN", canBeNull = true)
    private String EAN;
	
    /**
     * The sideloaded constructor stores the RMBook file URL in this column; the web-service
     * constructor leaves it null.
     */
    @DatabaseField(columnName = "book_file_format", canBeNull = true)
    private String bookFileFormat;

    @DatabaseField(columnName = "cover_url")
    private String coverUrl;

    @DatabaseField(columnName = "thumbnail_url")
    private String thumbnailUrl;

    @DatabaseField(columnName = "language")
    private String language;

    /**
     * Primary key of the table and the target of each Bookmark's foreign reference; web-service
     * books use the service's product id, sideloaded books use "sideloaded-" plus their cleaned
     * identifier.
     */
    @DatabaseField(columnName = "product_id", id = true)
    private String productId;

    @DatabaseField(columnName = "title_id")
    private String titleId;

    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "library_status")
    private Integer libraryStatus;

    @DatabaseField(columnName = "release_year")
    private String releaseYear;

    @DatabaseField(columnName = "physical_format")
    private Integer physicalFormat;
    
    /**
     * Of the constructors shown, only the sideloaded one sets this, to the downloaded state; the
     * others leave the Java field null.
     */
    @DatabaseField(columnName = "download_state", defaultValue = "0")
    private Integer downloadState;
    
    @DatabaseField(columnName = "added_time")
    private Date addedTime;

    @DatabaseField(columnName = "started_time")
    private Date startedTime;
	
	@DatabaseField(columnName = "last_pos_sync_time")
	private Date lastPosSyncTime;
	
    @DatabaseField(columnName = "audio_pos")
    private long audioPos;

    @DatabaseField(columnName = "is_drm", defaultValue = "0")
    private int isDrm;

    @DatabaseField(columnName = "read_pos")
    private String readPos;
    
    @DatabaseField(columnName = "download_id")
    private long downloadId;
	
	@DatabaseField(columnName = "last_action_time")
	private long lastActionTime;
	
	@DatabaseField(columnName = "download_progress")
	private float downloadProgress;
	
	@DatabaseField(columnName = "total_length")
	private long totLength;
	
	@DatabaseField(columnName = "narrator")
	private String narrator;
	
	/**
	 * Starts as an empty list so a book built by any constructor has a non-null collection; eager
	 * loading brings the bookmarks in whenever the book is read.
	 */
	@ForeignCollectionField(eager = true)
	public Collection<Bookmark> bookmarks = new ArrayList<Bookmark>(); 

    /**
     * Create book from {@link com.jalnolix.mondo.webservices.domain.WSBookResponse}
     *
     * @param wsBook The WSBookResponse book
     */
    public Book(final WSBookResponse wsBook) {

        // Empty defaults keep the names non-null when the response has no contributors or none of
        // the matching type.
        setAuthorFirstName("");
        setAuthorLastName("");
        setNarrator("");

        if (wsBook.getContributors() != null && wsBook.getContributors().size() > 0) {

            // Each matching contributor overwrites the earlier one, so with several authors the
            // last one in the list wins, and the same holds for narrators; contributors with a
            // null or other type are ignored.
            for (WSBookResponse.WSContributor ct : wsBook.getContributors()) {
				
                if (ct.getType() != null && ct.getType().equals("Author")) {
                    setAuthorFirstName(ct.getFirstName());
                    setAuthorLastName(ct.getLastName());
                } else if (ct.getType() != null && ct.getType().equals("Narrator")) {
					// The narrator is stored as one string, e.g. first name "A" and last name "B"
					// give "A B"; a null part is joined as the text "null".
					setNarrator(ct.getFirstName() + " " + ct.getLastName());
				}
            }

        }

        setTitle(wsBook.getTitle());
        setISBN10(wsBook.getISBN10());
        setEAN(wsBook.getEAN());
        // Cover and thumbnail are dereferenced without a null check, so the response must carry
        // both.
        setCoverUrl(wsBook.getCover().getUri());
        setThumbnailUrl(wsBook.getThumbnail().getUri());
        setLanguage(wsBook.getLanguage());
        setProductId(wsBook.getProductId());
        setTitleId(wsBook.getTitleId());
        setDescription(wsBook.getDescription());

        // Only the first entitlement decides the status. Its type is matched ignoring case:
        // "subscription" gives SubscriptionFull, "PURCHASE" gives SinglePurchase, any other
        // non-null type gives Unknown, and a null type or an empty or null list gives
        // NoEntitlement.
        if (wsBook.getEntitlements() != null && wsBook.getEntitlements().size() > 0) {

            String status = wsBook.getEntitlements().get(0).getType();
            if(status == null) {
                setLibraryStatus(DomainConstants.LIBRARY_STATUS_NoEntitlement);
            } else if (status.equalsIgnoreCase("Subscription")) {
                setLibraryStatus(DomainConstants.LIBRARY_STATUS_SubscriptionFull);
            } else if (status.equalsIgnoreCase("Purchase")) {
                setLibraryStatus(DomainConstants.LIBRARY_STATUS_SinglePurchase);
            } else {
                setLibraryStatus(DomainConstants.LIBRARY_STATUS_Unknown);
            }
        } else {

            Log.d(TAG, "no entitlements for book: " + wsBook.getTitle());
            setLibraryStatus(DomainConstants.LIBRARY_STATUS_NoEntitlement);
        }

        // getReleased() is dereferenced directly, so the response must carry a release value.
        setReleaseYear(wsBook.getReleased().getYear());

        // Physical format starts as Electronic and becomes DownloadableMp3 as soon as any listed
        // version is in ALL_AUDIO_BOOK_FORMATS; e.g. versions ["x", "y"] with only "y" allowed end
        // as DownloadableMp3 after the second check, and a null or empty list leaves Electronic.
        List<String> availableVersions = wsBook.geteProductVersions();
        if(availableVersions != null && availableVersions.size() != 0) {

            // contains on this list is an exact, case-sensitive equals match on each version
            // string.
            List<String> allowed = Arrays.asList(MondoConstants.ALL_AUDIO_BOOK_FORMATS);
            setPhysicalFormat(DomainConstants.PHYSICAL_FORMAT_Electronic);
            for(String available : availableVersions) {
                if(allowed.contains(available)) {
                    setPhysicalFormat(DomainConstants.PHYSICAL_FORMAT_DownloadableMp3);
                    break;
                }
            }
        } else {
            setPhysicalFormat(DomainConstants.PHYSICAL_FORMAT_Electronic);
        }

        // an "e-singel" format overrides the physical format determined above
        if(wsBook.getFormat()!=null && wsBook.getFormat().getName()!=null && wsBook.getFormat().getName().equalsIgnoreCase("e-singel"))
        	setPhysicalFormat(DomainConstants.PHYSICAL_FORMAT_ElectronicSingle);
    }

    public Book(final RMBook rmb) {

        // Setting sideloaded ID.
        String id = rmb.getIdentifier();
        if(id != null && id.length() > 0) {
            id = id.replaceAll("-", "").replaceAll("\\n", "");
            id = id.replaceAll(" ", "");
        } else {
            id = rmb.getFileUrl();
        }
        // The prefix marks the product id as sideloaded, e.g. "sideloaded-12345"; the same
        // unprefixed value is reused for EAN and the cover name below.
        setProductId("sideloaded-" + id);

        final String title = rmb.getTitle();
        String sanTitle = "";
        if (title != null) {
            // Only newlines are removed from the title; a null title is stored as an empty string.
            sanTitle = title.replaceAll("\\n", "");
        }
        setTitle(sanTitle);

        setDescription(rmb.getDescription());
        setAuthorFirstName("");
        setAuthorLastName("");
        setReleaseYear("");

        // Assume creator is in "firstname lastname" format
        try {
            // The creator is split on single spaces: the first token becomes the first name and
            // the second the last name, with further tokens dropped, so "A B C" gives "A" and "B".
            // A null creator throws inside the try and the exception is swallowed, leaving both
            // names empty as set above.
            final String[] names = rmb.getCreator().split(" ");
            if (names.length > 0) {
                setAuthorFirstName(names[0]);
            }

            if (names.length > 1) {
                setAuthorLastName(names[1]);
            }
        } catch (Exception e) {
        }

        setLanguage(rmb.getLanguage());
        if (getLanguage() != null) {
            // The language is matched as lowercase substrings in order: anything containing "sv"
            // or "se" becomes "Svenska", then "fi" becomes "Suomi"; because "sv"/"se" is tested
            // first, a value containing both "se" and "fi" ends as "Svenska".
            if (getLanguage().toLowerCase().contains("sv") || getLanguage().toLowerCase().contains("se")) {
                setLanguage("Svenska");
            } else if (getLanguage().toLowerCase().contains("fi")) {
                setLanguage("Suomi");
            } else if (rmb.getFileUrl().contains("no_provlas_jalnolix")) {
                setLanguage("Norsk");
            }
        } else if (rmb.getFileUrl().contains("no_provlas_jalnolix")) {
            setLanguage("Norsk");
        }

        Log.d(TAG, rmb.getFileUrl() + " has language " + getLanguage());

		setEAN(id);
		setBookFileFormat(rmb.getFileUrl());
        // The cover is a file name built from the cleaned identifier, e.g.
        // "12345-cover-thumb.png", not a remote URL as for web-service books.
        setCoverUrl(id + "-cover-thumb.png");
        // Sideloaded books get a fixed status, the downloaded state and the Electronic format
        // whatever the file holds.
        setLibraryStatus(DomainConstants.LIBRARY_STATUS_Sideloaded);
        setDownloadState(DomainConstants.DOWNLOAD_STATE_Downloaded);
        setPhysicalFormat(DomainConstants.PHYSICAL_FORMAT_Electronic);
    }

    /**
     * Sets only the primary key; every other field keeps its Java default and bookmarks start as
     * the empty list.
     */
    public Book(String productId) {
        this.productId = productId;
    }

    /**
     * ORMLite needs a no-argument constructor to build rows it reads from the database.
     */
    public Book() {
    }

    public String getAuthorFirstName() {
        return authorFirstName;
    }

    public void setAuthorFirstName(String authorFirstName) {
        this.authorFirstName = authorFirstName;
    }

    public String getAuthorLastName() {
        return authorLastName;
    }

    public void setAuthorLastName(String authorLastName) {
        this.authorLastName = authorLastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getISBN10() {
        return ISBN10;
    }

    public void setISBN10(String ISBN10) {
        this.ISBN10 = ISBN10;
    }

    public String getEAN() {
        return EAN;
    }

    public void setEAN(String EAN) {
        this.EAN = EAN;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getLibraryStatus() {
        return libraryStatus;
    }

    public void setLibraryStatus(Integer libraryStatus) {
        this.libraryStatus = libraryStatus;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    public Integer getPhysicalFormat() {
        return physicalFormat;
    }

    public void setPhysicalFormat(Integer physicalFormat) {
        this.physicalFormat = physicalFormat;
    }

	public String getBookFileFormat() {
		return bookFileFormat;
	}

	public void setBookFileFormat(String bookFileFormat) {
		this.bookFileFormat = bookFileFormat;
	}

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    public Date getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(Date addedTime) {
        this.addedTime = addedTime;
    }

    public Date getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(Date startedTime) {
        this.startedTime = startedTime;
    }

    public long getAudioPos() {
        return audioPos;
    }

    public void setAudioPos(long audioPos) {
        this.audioPos = audioPos;
    }

    public String getReadPos() {
        return readPos;
    }

    public void setReadPos(String readPos) {
        this.readPos = readPos;
    }
	
	public Date getLastPosSyncTime() {
		return lastPosSyncTime;
	}

	public void setLastPosSyncTime(Date lastPosSyncTime) {
		this.lastPosSyncTime = lastPosSyncTime;
	}

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
	
	public long getLastActionTime() {
		return lastActionTime;
	}

	public void setLastActionTime(long lastActionTime) {
		this.lastActionTime = lastActionTime;
	}
	
	public float getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	
	public long getTotLength() {
		return totLength;
	}

	public void setTotLength(long totLength) {
		this.totLength = totLength;
	}
	
	public String getNarrator() {
		return narrator;
	}

	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}
	
	public Collection<Bookmark> getBookmarks() {
		// Returns the stored collection itself, not a copy, so changes through the returned
		// reference change this book's bookmarks.
		return bookmarks;
	}

	public void setBookmarks(Collection<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}
    public int getPageLocation() {
        return pageLocation;
    }

    public void setPageLocation(int pageLocation) {
        this.pageLocation = pageLocation;
    }

    public int getIsDrm() {
        return isDrm;
    }

    public void setIsDrm(int isDrm) {
        this.isDrm = isDrm;
    }

    /**
     * Declared after the accessors but mapped like every other annotated field; field order here
     * does not affect the column mapping.
     */
    @DatabaseField(columnName = "page_location")
    private int pageLocation;
}
