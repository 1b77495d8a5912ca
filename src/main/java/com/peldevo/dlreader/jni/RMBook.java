package com.peldevo.dlreader.jni;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

/**
 * Java fields here mirror native state so that simple queries such as isLoaded and
 * isReadyForRendering need no native call.
 */
public class RMBook {

    private static final String TAG = "DLReader [RMBook] ";
    /**
     * Store book this instance was built from; null for sideloaded files, which skips the title
     * fallback for the table-of-contents root and the product-id logging.
     */
    private Book mondoBook;
    /**
     * Density handed to createDocumentNative and kept in step with the native side by setDpi.
     */
    private float mDpi;
    /**
     * Gates load, createRenderer, destroyRenderer and close; while false, close does nothing and
     * createRenderer returns the current renderer flag.
     */
    private boolean mLoaded;
    /**
     * Java mirror of whether the native renderer exists, as reported by the native create and
     * destroy calls.
     */
    private boolean mHasRenderer;

    public enum PagingMode {
        /**
         * setPagingModeNative receives each constant's value, 0 through 4, which here matches
         * declaration order.
         */
        HARD_PAGES(0),HARD_PAGES_2UP(1),FLOW_PAGES(2),SCROLL_PAGES(3),SCROLL(4);
        PagingMode(int pageMode) {
            this.value = pageMode;
        }
        private final int value;
    }

    public enum PageProgressionDirection {
        /**
         * Codes 1 and 2 are the ones setPageDirection accepts from
         * getPageProgressionDirectionNative.
         */
        LEFT_TO_RIGHT(1),RIGHT_TO_LEFT(2);
        private PageProgressionDirection(int value) {
            this.value = value;
        }
        public int getValue() {return value;}
        private final int value;
    }

    /**
     * toString gives the MIME string handed to createDocumentNative; NONE gives an empty string.
     */
    public enum RMMimeTypes {
        PDF() {
            public String toString() {
                return "application/pdf";
            }
        },
        EPUB() {
            public String toString() {
                return "application/epub+zip";
            }
        },
        ACSM() {
            public String toString() {
                return "application/vnd.adobe.adept+xml";
            }
        },
        ACSMNOXML() {
            public String toString() {
                return "application/vnd.adobe.adept";
            }
        },
        NONE() {
            public String toString() { return ""; }
        }
    }

    /**
     * toString gives the lowercase name sent to setCSSMediaTypeNative; besides the CSS media names
     * there are nine combined names pairing night, white or sepia with one of three other words.
     */
    public enum CSSMediaType {
        SCREEN()  {public String toString() {return "screen";} },
        ALL() {public String toString() {return "all";} },
        BRAILLE() {public String toString() {return "braille";} },
        EMBOSSED() {public String toString() {return "embossed";} },
        HANDHELD() {public String toString() {return "handheld";} },
        PRINT() {public String toString() {return "print";} },
        PROJECTION() {public String toString() {return "projection";} },
        SPEECH() {public String toString() {return "speech";} },
        TTY() {public String toString() {return "tty";} },
        TV() {public String toString() {return "tv";} },
        NIGHTMINION() {public String toString() {return "nightminion";}},
        NIGHTMYRIAD() {public String toString() {return "nightmyriad";}},
        NIGHTCOURIER() {public String toString() {return "nightcourier";}},
        WHITEMINION() {public String toString() {return "whiteminion";}},
        WHITEMYRIAD() {public String toString() {return "whitemyriad";}},
        WHITECOURIER() {public String toString() {return "whitecourier";}},
        SEPIAMINION() {public String toString() {return "sepiaminion";}},
        SEPIAMYRIAD() {public String toString() {return "sepiamyriad";}},
        SEPIACOURIER() {public String toString() {return "sepiacourier";}};
    }

    /**
     * Stays null when a constructor sees an extension other than .acsm, .pdf or .epub; only
     * setMimeType maps null to NONE.
     */
    private RMMimeTypes mMimeType;
    private PagingMode mPageMode;
    /**
     * Left-to-right until initializePageProgressionDirection asks the native side.
     */
    private PageProgressionDirection mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    /**
     * Holds the last value passed to setSearchAllowed.
     */
    private boolean mSearchAllowed;
    private boolean mPasswordProtected;

    private String mTitle;
    private String mCreator;
    private String mPublisher;
    private String mFormat;
    private String mLanguage;
    private String mDescription;
    private String mIdentifier;
    private String mAndroidFileUrl;
    private String mRMSDKFileUrl;

    /**
     * Filled by receiveDocumentErrorFromJNI; the file constructors start with empty vectors, the
     * no-argument constructor leaves both null.
     */
    private Vector<String> mDocumentProcessErrors;
    private Vector<String> mDocumentStateErrors;

    /**
     * Cached by getRootOfToc and released in finalize.
     */
    private RMTocItem mTocRoot;

    /**
     * First argument of every native call; close resets it to 0.
     */
    private long mNativeHandle;

    /**
     * Both this and tocManager are created together on the first getTableOfContents call; both
     * null means the tree has not been built.
     */
    private TreeBuilder<RMTocItem> tableOfContents;
    private TreeStateManager<RMTocItem> tocManager;

    private File sideloadedBook;

    private int mNumPages;

    /**
     * Creates no native document and leaves mMimeType, mPageMode and mDpi unset, so the instance
     * holds only null metadata and a zero handle.
     */
    public RMBook() {
        mTitle = null;
        mCreator = null;
        mPublisher = null;
        mFormat = null;
        mLanguage = null;
        mDescription = null;
        mIdentifier = null;
        mAndroidFileUrl = null;
        mRMSDKFileUrl = null;

        mLoaded = false;
        mHasRenderer = false;
        mPasswordProtected = false;
        mSearchAllowed = false;

        mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        mDocumentProcessErrors = null;
        mDocumentStateErrors = null;

        mTocRoot = null;

        mNativeHandle = 0;
    }

    /**
     * Resolves the local file first; with no file it throws IOException before any MIME detection
     * or native work.
     */
    public RMBook(Book book, float dpi) throws IOException {
        mondoBook = book;
        mPageMode = PagingMode.HARD_PAGES;
        mDocumentProcessErrors = new Vector<String>();
        mDocumentStateErrors = new Vector<String>();
        mDpi = dpi;

        File localFile = DeviceUtils.getLocalFileForBook(mondoBook);
        if (localFile == null) {
            Log.e(TAG, "no file found for "+mondoBook.getTitle());
            throw new IOException("no file found for book "+book.getProductId());
        }

        // Case-insensitive suffix check: /sdcard/Book.EPUB becomes EPUB, while an .acsm file gets
        // ACSM but skips native creation below.
        String filename = localFile.getAbsolutePath();
        if (filename != null && filename.length() != 0) {
            if (filename.toLowerCase().endsWith(".acsm")) {
                mMimeType = RMMimeTypes.ACSM;
            } else if (filename.toLowerCase().endsWith(".pdf")) {
                mMimeType = RMMimeTypes.PDF;
            } else if (filename.toLowerCase().endsWith(".epub")) {
                mMimeType = RMMimeTypes.EPUB;
            }
        }
        if (mMimeType == RMMimeTypes.EPUB || mMimeType == RMMimeTypes.PDF) {
            if (!filename.startsWith("file://")) {
                mRMSDKFileUrl = "file://";
            } else {
                mRMSDKFileUrl = "";
            }

            mRMSDKFileUrl += filename;
            mAndroidFileUrl = filename;
            // Receives the URL form, the MIME string such as application/pdf, and the dpi given to
            // the constructor.
            createDocumentNative(mRMSDKFileUrl, mMimeType.toString(), mDpi);

        }
    }

    /***
     * constructor for sideloaded books
     * the MimeType will be set based on the extension of the incoming filename:
     * .pdf = PDF, .epub = EPUB, .acsm = ACSM, anything else leaves it unset
     *
     * @param bookFile book file - should be epub
     * @param dpi screen dpi for the document
     */
    public RMBook(File bookFile, float dpi) throws IOException {
        // Follows the same steps as the store-book constructor, without a missing-file check; a
        // path with any other extension leaves mMimeType null and creates no native document.
        mondoBook = null;
        mPageMode = PagingMode.HARD_PAGES;
        mDocumentProcessErrors = new Vector<String>();
        mDocumentStateErrors = new Vector<String>();
        mDpi = dpi;

        String filename = bookFile.getAbsolutePath();
        if (filename != null && filename.length() != 0) {
            if (filename.toLowerCase().endsWith(".acsm")) {
                mMimeType = RMMimeTypes.ACSM;
            } else if (filename.toLowerCase().endsWith(".pdf")) {
                mMimeType = RMMimeTypes.PDF;
            } else if (filename.toLowerCase().endsWith(".epub")) {
                mMimeType = RMMimeTypes.EPUB;
            }
        }
        if (mMimeType == RMMimeTypes.EPUB || mMimeType == RMMimeTypes.PDF) {
            if (!filename.startsWith("file://")) {
                mRMSDKFileUrl = "file://";
            } else {
                mRMSDKFileUrl = "";
            }

            mRMSDKFileUrl += filename;
            mAndroidFileUrl = filename;
            createDocumentNative(mRMSDKFileUrl, mMimeType.toString(), mDpi);

        }
    }

    /**
     * Reads the native array by position: title, creator, publisher, format, language, description
     * and identifier at indexes 0 to 6. setTitle accepts null, setCreator turns null into an empty
     * string, and the other setters ignore null, so their earlier values stay.
     */
    public void getMetadata(){
        String[] bookItem = getBookInfo(mNativeHandle);
        if (bookItem != null && bookItem.length > 0) {
            setTitle(bookItem[0]);
            setCreator(bookItem[1]);
            setPublisher(bookItem[2]);
            setFormat(bookItem[3]);
            setLanguage(bookItem[4]);
            setDescription(bookItem[5]);
            setIdentifier(bookItem[6]);
        }
    }

    /**
     * Passes the location's native handle; the location is not released here.
     */
    public RMContentIterator getContentIterator(RMLocation location){
        return getContentIteratorNative(mNativeHandle, location.getHandle());
    }

    /**
     * Start and end are bookmark strings; flags reach the native search unchanged.
     */
    public RMRange search(String startLocation, String endLocation, int flags, String searchText){
        return searchNative(mNativeHandle, startLocation, endLocation, flags, searchText);
    }

    /**
     * Releases the cached table-of-contents root before close, so it is freed even when close does
     * nothing because mLoaded is false.
     */
    protected void finalize() throws Throwable {
        if (null != mTocRoot) {
            mTocRoot.release();
        }
        close();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }


    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        // Null is stored as an empty string, so getCreator never returns null after this setter
        // runs.
        mCreator = (creator != null) ? creator : "";
    }

    public String getFileUrl() {
        return mAndroidFileUrl;
    }

    public RMMimeTypes getMimeType() {
        return mMimeType;
    }

    /**
     * For a PDF this is the exact opposite of inReflowedPDFMode; for any other MIME type both
     * return false.
     */
    public boolean inStandardPDFMode() {
        return getMimeType() == RMMimeTypes.PDF && getPageMode() != PagingMode.FLOW_PAGES;
    }

    public boolean inReflowedPDFMode() {
        if (getMimeType() == RMMimeTypes.PDF && getPageMode() == PagingMode.FLOW_PAGES) {
            return true;
        }
        return false;
    }

    /**
     * Null is stored as NONE so later comparisons see a real constant.
     */
    public void setMimeType(RMMimeTypes mimeType) {
        if (null == mimeType) {
            mMimeType = RMMimeTypes.NONE;
        } else {
            mMimeType = mimeType;
        }
    }

    /**
     * Matching ignores case; any other string, including the ACSMNOXML string, returns NONE. A
     * null argument throws NullPointerException at the first comparison.
     */
    public RMMimeTypes convertStringToMimeType(String mimeType) {
        RMMimeTypes mType = RMMimeTypes.NONE;
        if (mimeType.equalsIgnoreCase("application/pdf")) {
            mType = RMMimeTypes.PDF;
        } else if (mimeType.equalsIgnoreCase("application/epub+zip")) {
            mType = RMMimeTypes.EPUB;
        } else if (mimeType.equalsIgnoreCase("application/vnd.adobe.adept+xml")) {
            mType = RMMimeTypes.ACSM;
        } else if (mimeType == "") {
            mType = RMMimeTypes.NONE;
        }
        return mType;
    }

    /**
     * Null keeps the previous value; setFormat, setLanguage and setDescription follow the same
     * rule.
     */
    public void setPublisher(String publisher) {
        if (null != publisher) {
            mPublisher = publisher;
        }
    }

    public String getPublisher() {
        return mPublisher;
    }

    public void setFormat(String format) {
        if (null != format) {
            mFormat = format;
        }
    }

    public String getFormat() {
        return mFormat;
    }

    public void setLanguage(String lang) {
        if (null != lang) {
            mLanguage = lang;
        }
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setDescription(String desc) {
        if (null != desc) {
            mDescription = desc;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Logs the native identifier, and the store product id when a store book exists, but stores
     * only the native value.
     */
    public void setIdentifier(String ident) {
        if (null != ident){
            Log.d(TAG, "id from native: "+ident);
            if (mondoBook != null){
                Log.d(TAG, "id from mondo: "+mondoBook.getProductId());
            }
            mIdentifier = ident;
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean isSearchAllowed() {
        return mSearchAllowed;
    }

    /**
     * Stores the flag first, then calls RMSDK_JNI.checkThread before telling the native side to
     * allow search (true) or cancel it (false).
     */
    public void setSearchAllowed(boolean allowSearch) {
        mSearchAllowed = allowSearch;
        if (true == mSearchAllowed) {
            RMSDK_JNI.checkThread();
            allowSearchNative(mNativeHandle);
        } else {
            RMSDK_JNI.checkThread();
            cancelSearchNative(mNativeHandle);
        }
    }

    public Vector<String> getProcessErrorMessages() {
        return mDocumentProcessErrors;
    }

    /**
     * Creates the vector when the no-argument constructor left it null. Messages containing
     * W_PDF_STD_SECURITY_PASSWORD are dropped; every other message is appended in arrival order,
     * duplicates included.
     */
    public void receiveDocumentErrorFromJNI(String error) {
        if (mDocumentProcessErrors == null) {
            mDocumentProcessErrors = new Vector<String>();
        }
        if (!error.contains("W_PDF_STD_SECURITY_PASSWORD")){
            mDocumentProcessErrors.add(error);
            return;
        }
    }

    public Vector<String> getStateErrorMessages() {
        return mDocumentStateErrors;
    }

    public PagingMode getPageMode() {
        return mPageMode;
    }

    /**
     * Stores the mode, then sends its value, so FLOW_PAGES sends 2. A null mode throws at .value
     * after the field has already been set to null.
     */
    public void setPageMode(PagingMode pageMode) {
        this.mPageMode = pageMode;
        setPagingModeNative(this.mNativeHandle, this.mPageMode.value);
    }

    public PageProgressionDirection getPageDirection() { return mPageDirection; }

    /**
     * Code 2 gives right-to-left and 1 gives left-to-right. Any other code, such as 0, uses the
     * language, which needs an exact match, so he-IL stays left-to-right. getMetadata must have
     * run before this for the language to be known.
     */
    private void setPageDirection(int direction) {
        if (direction == 2) {
            mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
        } else if (direction == 1) {
            mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            // Neither direction reported by the native side: fall back to the book language.
            if ( (this.getLanguage() != null) && (this.getLanguage().contentEquals("ar") || this.getLanguage().contentEquals("he")) ) {
                mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            } else {
                mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            }
        }
    }

    /**
     * Loads with no activity, passing null to the native side.
     */
    public void load(){
        load(null);
    }

    /**
     * Skipped when mLoaded is already true.
     */
    public void load(Activity activityCalledFrom) {
        if ( ! mLoaded) {
            loadNative(mNativeHandle, activityCalledFrom);
        }
    }

    /**
     * Ignores a null password; any other string, the empty one included, is sent as is.
     */
    public void setPassword(String password){
        if (password!=null){
            setDocumentPasswordNative(mNativeHandle, password);
        }
    }

    /**
     * Fetched once and cached. If the native call throws, the stack trace is printed, null is
     * returned and the next call tries again.
     */
    public RMTocItem getRootOfToc() {
        if (mTocRoot == null) {
            try {
                mTocRoot = getRootTocItemNative(mNativeHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mTocRoot;
    }

    /**
     * Builds the tree only on the first call; later calls return the same builder, which stays
     * empty without a retry when no root was found.
     */
    public TreeBuilder<RMTocItem> getTableOfContents(){
        if (tableOfContents == null && tocManager == null){
            tocManager = new InMemoryTreeStateManager<RMTocItem>();
            tableOfContents = new TreeBuilder<RMTocItem>(tocManager);
            RMTocItem root = getRootOfToc();

            // An empty root title takes the store book's title; a sideloaded book keeps the empty
            // title.
            if (root != null && mondoBook != null && android.text.TextUtils.isEmpty(root.getTitle())) {
                root.setTitle(mondoBook.getTitle());
            }
            // An empty root location takes the book's beginning bookmark from
            // getBeginningLocation.
            if (root != null && android.text.TextUtils.isEmpty(root.getLocation())) {
                root.setLocation(getBeginningLocation());
            }

            if (root != null){
                // The root goes in at level 0, and walkTableOfContents then links every descendant
                // beneath it.
                tableOfContents.sequentiallyAddNextNode(root, 0);
                walkTableOfContents(root);
            }
        }
        return tableOfContents;
    }

    /**
     * Depth-first: each child is linked to its parent, its own subtree is walked, and then its
     * native object is released. An exception is printed and the loop goes on to the next index.
     */
    private void walkTableOfContents(RMTocItem item){
        for (int i = 0; i < item.getChildCount(); i++) {
            try {
                RMTocItem child = item.getChild(i);
                tableOfContents.addRelation(item, child);
                walkTableOfContents(child);
                child.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Start the rendering engine for this book
     * @return true - okay, false - something went wrong
     */
    public boolean createRenderer() {
        // Tries only when loaded and no renderer exists; the native result becomes the flag, so a
        // failed create leaves it false.
        if (mLoaded && ! mHasRenderer) {
            mHasRenderer = createRendererNative(mNativeHandle);
        }
        return mHasRenderer;
    }

    /**
     * create renderer with specified paging mode
     * @param pageMode paging mode for the rendering
     * @return true=okay; false = no renderer created
     */
    public boolean createRenderer(PagingMode pageMode) {
        // Sends the mode to native even when no renderer exists, and does not store it in
        // mPageMode, so getPageMode keeps reporting the earlier mode.
        createRenderer();
        setPagingModeNative(this.mNativeHandle, pageMode.value);
        return mHasRenderer;
    }


    /**
     * Destroy the rendering engine for this book
     * @return true - a renderer is still present, false - no renderer left
     */
    public boolean destroyRenderer() {
        // Acts only when loaded and a renderer exists; a true native result clears the flag.
        if (mLoaded && mHasRenderer) {
            boolean rendererDestroyed = destroyRendererNative(mNativeHandle);
            if  (rendererDestroyed) {
                mHasRenderer = false;
            } else {
                // Assume no change occurred on native side.
                // Make sure we're mirroring that.
                mHasRenderer = true;
            }
        }
        return mHasRenderer;
    }

    /**
     * Set the viewport area for the renderer
     * @param width viewport width
     * @param height viewport height
     */
    public void setRendererViewport(double width, double height){
        // Width and height go straight to the native renderer without checks.
        setRendererViewportNative(mNativeHandle, width, height);
    }

    /**
     * See if the renderer has been created
     * @return true: ready to go, false: not ready yet
     */
    public boolean isReadyForRendering() {
        return mHasRenderer;
    }


    /**
     * After the native close the handle is zeroed and mLoaded cleared, so a second close or the
     * finalizer does nothing.
     */
    public void close() {
        if (mLoaded) {
            closeNative(mNativeHandle);
            mNativeHandle = 0;
            mLoaded = false;
        }
    }

    /**
     * The surface bitmap is filled with white before the native draw; surf must return a non-null
     * bitmap or this throws.
     */
    public boolean draw(RMSurface surf) {
        Bitmap surfaceBitmap = surf.getBitmap();
        surfaceBitmap.eraseColor(android.graphics.Color.WHITE);
        return drawNative(mNativeHandle, surf);
    }

    /**
     * Native gives six affine values a to f, placed in Android's row-major 3x3 as [a c e; b d f; 0
     * 0 1], so x' = a*x + c*y + e. For example {2,0,0,2,10,20} doubles the scale and shifts by
     * (10,20). A null array or any other length returns the identity matrix.
     */
    public Matrix getNavigationMatrix() {
        Matrix m = new Matrix();
        float[] values = getNavigationMatrixNative(mNativeHandle);
        float[] matrixValues = new float[9];
        if (values != null && values.length == 6){
            matrixValues[Matrix.MSCALE_X] = values[0];
            matrixValues[Matrix.MSKEW_Y] = values[1];
            matrixValues[Matrix.MSKEW_X] = values[2];
            matrixValues[Matrix.MSCALE_Y] = values[3];
            matrixValues[Matrix.MTRANS_X] = values[4];
            matrixValues[Matrix.MTRANS_Y] = values[5];
            matrixValues[Matrix.MPERSP_0] = 0f;
            matrixValues[Matrix.MPERSP_1] = 0f;
            matrixValues[Matrix.MPERSP_2] = 1f;
            m.setValues(matrixValues);
        } else {
            Log.w(TAG, "getNavigationMatrix(): RMSDK could not supply a navigation matrix, returning identity matrix to client");
        }
        return m;
    }

    /**
     * Reverse of getNavigationMatrix: the perspective row is dropped and the six affine entries go
     * to native in the same a to f order.
     */
    public void setNavigationMatrix(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        setNavigationMatrixNative(mNativeHandle, values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X],
                values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] );
    }


    /**
     * Returns the native success flag unchanged; previousScreen works the same way.
     */
    public boolean nextScreen() {
        boolean res = nextScreenNative(mNativeHandle);
        Log.d(TAG, "");
        return res;
    }

    public boolean previousScreen() {
        return prevScreenNative(mNativeHandle);
    }

    public boolean isFirstScreen() {
        return isFirstScreenNative(mNativeHandle);
    }

    public boolean isLastScreen() {
        return isLastScreenNative(mNativeHandle);
    }

    /**
     * Turns the native location handle into a bookmark string and releases the wrapper in finally.
     * If wrapping or getBookmark throws, null is returned.
     */
    public String getBeginningLocation() {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation( getBeginningLocationNative(mNativeHandle) );
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getBeginningLocationNative!");
        } finally {
            if (location != null)
                location.release();
        }

        Log.d(TAG, "got beginninglocation: "+strLocation);
        return strLocation;
    }

    /**
     * Same steps as getBeginningLocation, using the end-of-book handle.
     */
    public String getEndLocation() {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation( getEndLocationNative(mNativeHandle));
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getEndLocationNative!");
        } finally {
            if (location != null)
                location.release();
        }

        Log.d(TAG, "got endlocation: "+strLocation);
        return strLocation;
    }

    /**
     * Same steps again for the current location, without the result log line.
     */
    public String getCurrentLocation() {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation( getCurrentLocationNative(mNativeHandle));
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getCurrentLocationNative!");
        } finally {
            if (location != null)
                location.release();
        }

        return strLocation;
    }

    /***
     * get the page position of the start of the current screen
     * @return start position of the current screen
     */
    public double getStartPosOfCurrentScreen() {
        // Falls back to the beginning of the book when the start of the current screen cannot be
        // read, and returns 0.0 if both attempts throw.
        double res = 0.0;
        RMLocation location = null;
        try {
            location = new RMLocation( getStartOfCurrentScreenNative(mNativeHandle) );
            res = location.getPagePosition();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getStartOfCurrentScreenNative!");
            try {
                location = new RMLocation( getBeginningLocationNative(mNativeHandle) );
                res = location.getPagePosition();
            } catch (Exception e2) {
                RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
            }
        } finally {
            if (location != null)
                location.release();
        }
        return res;
    }
    /***
     * get the page position of the end of the current screen
     * @return end position of the current screen
     */
    public double getEndPosOfCurrentScreen() {
        // Also falls back to the beginning of the book, not its end, so after a failed read the
        // start and end positions are equal.
        double res = 0.0;
        RMLocation location = null;
        try {
            location = new RMLocation( getEndOfCurrentScreenNative(mNativeHandle) );
            res = location.getPagePosition();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getEndOfCurrentScreenNative!");
            try {
                location = new RMLocation( getBeginningLocationNative(mNativeHandle) );
                res = location.getPagePosition();
            } catch (Exception e2) {
                RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getEndOfCurrentScreenNative!");
            }
        } finally {
            if (location != null)
                location.release();
        }
        return res;
    }

    /**
     * Bookmark form of the screen start, with the same beginning-of-book fallback; null if both
     * attempts throw.
     */
    public String getStartOfCurrentScreen() {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation( getStartOfCurrentScreenNative(mNativeHandle) );
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getStartOfCurrentScreenNative!");
            try {
                location = new RMLocation( getBeginningLocationNative(mNativeHandle) );
                strLocation = location.getBookmark();
            } catch (Exception e2) {
                RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
            }
        } finally {
            if (location != null)
                location.release();
        }
        return strLocation;
    }

    /**
     * Unlike getEndPosOfCurrentScreen, the fallback here is the book's end location.
     */
    public String getEndOfCurrentScreen() {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation( getEndOfCurrentScreenNative(mNativeHandle) );
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getEndOfCurrentScreenNative!");
            try {
                location = new RMLocation( getEndLocationNative(mNativeHandle) );
                strLocation = location.getBookmark();
            } catch (Exception e2) {
                RMLog.w(TAG, "RMLocationNative also not created for getEndLocationNative in getEndOfCurrentScreenNative!");
            }
        } finally {
            if (location != null)
                location.release();
        }
        return strLocation;
    }

    /**
     * Both bookmarks must be non-empty; otherwise an empty string is returned without a native
     * call.
     */
    public String getTextAtLocation(String startLocation, String endLocation) {
        if (!android.text.TextUtils.isEmpty(startLocation) && !android.text.TextUtils.isEmpty(endLocation)){
            String result = getTextAtLocationNative(mNativeHandle, startLocation, endLocation);
            Log.d(TAG, "text between loc "+startLocation+ " and loc " + endLocation + " is '"+result+"'");
            return result;
        } else {
            Log.d(TAG, "no text between loc "+startLocation + " and loc "+endLocation);
            return "";
        }
    }

    /**
     * The native call turns the point and flags into a location handle; the result is its
     * bookmark, or null if wrapping fails.
     */
    public String hitTest(double x, double y, int hitTestFlags) {
        String strLocation = null;
        RMLocation location = null;
        try {
            location = new RMLocation(hitTestNative(mNativeHandle, x, y, hitTestFlags) );
            strLocation = location.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in hitTestNative!");
        } finally {
            if (location != null)
                location.release();
        }
        Log.d(TAG, "hit screen loc "+strLocation);
        return strLocation;
    }

    /**
     * The caller's arrays for locations and word bounds go to native as they are; their sizes are
     * not checked here.
     */
    public boolean getWordBoundary(double x, double y, int hitTestFlags, long[] locations, double[] wordBoundsDevice,
                                   double[] wordBoundsDocument, int pageNum,
                                   boolean initSelection) {
        return getWordBoundaryNative(mNativeHandle, x, y, hitTestFlags, locations, wordBoundsDevice,
                wordBoundsDocument, pageNum,
                initSelection);
    }

    /**
     * A null or empty bookmark is ignored.
     */
    public void jumpToLocation(String location) {
        if (null != location && 0 != location.length()){
            jumpToLocationNative(mNativeHandle, location);
        }
    }

    public double getFontSize(){
        return getFontSizeNative(mNativeHandle);
    }

    public void setFontSize(double size){
        setFontSizeNative(mNativeHandle, size);
    }

    /**
     * The native count is a double; the cast truncates toward zero, so 12.9 gives 12.
     */
    public int getPageCount(){
        double count = getPageCountNative(mNativeHandle);
        return (int) count;
    }

    /**
     * Same truncation: a native position of 4.5 gives page 4.
     */
    public int getCurrentPageNumber(){
        double position = getCurrentPageNumberNative(mNativeHandle);
        return (int) position;
    }

    /**
     * The int widens to double for the same native call the double overload uses.
     */
    public void jumpToPage(int pageNumber){
        jumpToPageNative(mNativeHandle, pageNumber);
    }

    /**
     * Fractional page numbers pass through as is.
     */
    public void jumpToPage(double pageNumber){
        jumpToPageNative(mNativeHandle, pageNumber);
    }

    public void setMargins(double top, double right, double bottom, double left){
        setMarginsNative(mNativeHandle, top, right, bottom, left);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isPasswordProtected() {
        return mPasswordProtected;
    }

    /**
     * Returns the native result unchanged; the bookmarks are not checked for null.
     */
    public int compareLocations(String location1, String location2) {

        return compareLocationsNative(mNativeHandle, location1, location2);
    }

    /**
     * looks at the current location and returns all links on the current screen
     * @return list of all external and internal links on the screen
     */
    public RMLinkInfo[]  getPageLinks(){
        //assemble all links into one array
        ArrayList<RMLinkInfo> allLinksArrayList = new ArrayList<RMLinkInfo>();
        // Queries index 0 upward until native returns null, internal links first and then
        // external, so internal links come first in the array. With no links the result is an
        // empty array, not null.
        int iterator = 0;
        RMLinkInfo link;
        for (link = getInternalLinkNative(mNativeHandle, iterator); link != null; link = getInternalLinkNative(mNativeHandle, ++iterator)){
            allLinksArrayList.add(link);
        }

        iterator = 0;
        for (link = getExternalLinkNative(mNativeHandle, iterator); link != null; link = getExternalLinkNative(mNativeHandle, ++iterator)){
            allLinksArrayList.add(link);
        }

        RMLinkInfo[] allLinks = new RMLinkInfo[allLinksArrayList.size()];
        if (allLinksArrayList.size() !=0){
            allLinksArrayList.toArray(allLinks);
        }
        return allLinks;
    }

    /**
     * Asks native for the direction code and maps it through setPageDirection.
     */
    public void initializePageProgressionDirection() {
        setPageDirection(getPageProgressionDirectionNative(mNativeHandle));
    }

    /**
     * Unlike the bookmark getters, a failure to wrap the handle propagates to the caller.
     */
    public RMLocation getLocationFromBookmark(String bookmark) throws Exception {
        return new RMLocation(getLocationFromBookmarkNative(mNativeHandle, bookmark));
    }

    /**
     * Builds range info from the native handles of both locations.
     */
    public RMRangeInfo getRangeInfo(RMLocation begin, RMLocation end) {
        return new RMRangeInfo(getRangeInfoNative(mNativeHandle, begin.getHandle(), end.getHandle()));
    }

    /**
     * Sends the constant's toString, so SEPIAMYRIAD sends sepiamyriad.
     */
    public void setCSSMediaType(CSSMediaType mediaType) {
        setCSSMediaTypeNative(mNativeHandle, mediaType.toString());
    }

    public void setPageNumberDisplay(boolean displayPageNumbers){
        setPageNumberDisplayNative(mNativeHandle, displayPageNumbers);
    }

    public RMLicenseMetadata[] getMetadataForLicenses() {
        return getMetadataForLicensesNative(mNativeHandle);
    }

    /**
     * The native array is ordered left, right, top, bottom, while RectF takes left, top, right,
     * bottom, hence indexes 0, 2, 1, 3. For example {0, 600, 0, 800} gives a 600 by 800 rect.
     */
    public RectF getNaturalSize(){
        float[] rectVals = getNaturalSizeNative(mNativeHandle);
        return new RectF(rectVals[0], rectVals[2], rectVals[1], rectVals[3]);
    }

    public float getDpi() {
        return mDpi;
    }

    /**
     * Updates the native document first, then the field that getDpi returns.
     */
    public void setDpi(float dpi) {
        setDpiNative(mNativeHandle, dpi);
        mDpi = dpi;
    }

    // RMSDK native methods
    public native String[] getBookInfo(long handle);
    private native void createDocumentNative(String fileUrl, String mimeType, float dpi);
    private native boolean createRendererNative(long handle);
    private native boolean destroyRendererNative(long handle);
    private native void setRendererViewportNative(long handle, double width, double height);
    private native boolean drawNative(long handle, RMSurface surf);
    private native float[] getNavigationMatrixNative(long handle);
    private native void setNavigationMatrixNative(long handle, float a, float b, float c, float d, float e, float f);
    private native boolean nextScreenNative(long handle);
    private native boolean prevScreenNative(long handle);
    private native boolean isFirstScreenNative(long handle);
    private native boolean isLastScreenNative(long handle);
    private native long getBeginningLocationNative(long handle);
    private native long getEndLocationNative(long handle);
    private native long getCurrentLocationNative(long handle);
    private native long getStartOfCurrentScreenNative(long handle);
    private native long getEndOfCurrentScreenNative(long handle);
    private native String getTextAtLocationNative(long handle, String startLocation, String endLocation);
    private native long hitTestNative(long handle, double x, double y, int hitTestFlags);
    private native boolean getWordBoundaryNative(long handle, double x, double y, int hitTestFlags, long[] locations, double[] wordBoundsDevice, double[] wordBoundsDocument, int pageNum, boolean initSelection);
    private native void jumpToLocationNative(long handle, String location);
    private native void setFontSizeNative(long handle, double size);
    private native double getFontSizeNative(long handle);
    private native void setMarginsNative(long handle, double top, double right, double bottom, double left);
    private native double getPageCountNative(long handle);
    private native double getCurrentPageNumberNative(long handle);
    private native void jumpToPageNative(long handle, double pageNumber);
    /**
     * getPageLinks calls these two with growing indexes and stops at the first null.
     */
    private native RMLinkInfo getExternalLinkNative(long handle, int linkIndex);
    private native RMLinkInfo getInternalLinkNative(long handle, int linkIndex);
    @Deprecated
    private native RMLinkInfo[] getExternalLinksNative(long handle);
    @Deprecated
    private native RMLinkInfo[] getInternalLinksNative(long handle);
    private native void loadNative(long handle, Object activity);
    private native void setDocumentPasswordNative(long handle, String password);
    private native void closeNative(long handle);
    private native RMTocItem getRootTocItemNative(long handle);
    private native long getLocationFromBookmarkNative(long handle, String bookmark);
    private native int compareLocationsNative(long handle, String bookmark1, String bookmark2);
    private native void allowSearchNative(long handle);
    private native void cancelSearchNative(long handle);
    private native int getPageProgressionDirectionNative(long handle);
    public native RMContentIterator getContentIteratorNative(long handle, long location);
    public native RMRange searchNative(long handle, String startLocation, String endLocation, int searchOptions, String searchText);
    private native long getRangeInfoNative(long handle, long beginHandle, long endHandle);
    private native void setCSSMediaTypeNative(long handle, String CSSMediaType);
    private native RMLicenseMetadata[] getMetadataForLicensesNative(long handle);
    private native void setPagingModeNative(long handle, int pageMode);
    private native float[] getNaturalSizeNative(long handle);
    private native void setPageNumberDisplayNative(long handle, boolean displayPageNumbers);
    private native void setDpiNative(long handle, float dpi);
}
