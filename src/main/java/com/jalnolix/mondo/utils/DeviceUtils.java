package com.jalnolix.mondo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.MondoConstants;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for unit conversion and for the book files kept under the app's external files
 * directory, one folder per EAN.
 */
public class DeviceUtils {

  private static final String TAG = DeviceUtils.class.getName();
  private static final String TEMP_PREFIX = "temp_";
  /**
   * Fallback context for locating the files directory. It is set only by
   * renameBookFileFromTemp(Book, Context) and is kept for all later calls.
   */
  private static Context currentContext;

  /**
   * Uses the system display density and truncates: 3 dp at density 1.5 gives 4.5, returned as 4.
   */
  public static int dpToPx(int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public static double dpToPx(double dp){
    return dp * Resources.getSystem().getDisplayMetrics().density;
  }

  /**
   * Truncates too: 5 px at density 1.5 gives 3.33, returned as 3.
   */
  public static int pxToDp(int px) {
    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
  }

  public static long getFreeDiskSpace() {
    File root = getAppExternalRoot();
    long free = root == null ? 0 : root.getFreeSpace();
    // Integer division by 1048576, so 3,500,000 bytes logs as 3 MB.
    Log.d(TAG, "free disk: " + free + " (" + free / (1024*1024) + " MB)");
    return free;
  }

  /**
   * Prefers the application context, then the stored fallback context, and with neither returns a
   * relative "error" path. getExternalFilesDir can return null when storage is unavailable, so
   * callers may get null.
   */
  private static File getAppExternalRoot() {
    // get path for saving app files (download through app)
    File path = null;

      if (MondoApplication.getInstance().getApplicationContext() != null) {
        path = MondoApplication.getInstance().getApplicationContext().getExternalFilesDir(null);
      } else if (currentContext != null) {
        path = currentContext.getExternalFilesDir(null);
      } else {
        path = new File("error");
      }

    return path;
  }

  public static File getFolderForBook(Book book) {
    File root = getAppExternalRoot();
    // The folder is named by EAN, while the files inside it are named by product id.
    return new File(root, book.getEAN());
  }

  /**
   * Maps the format through getFileTypeForBookFormat, so "Epub" gives "xml".
   * renameBookFileFromTemp looks for the name built from getBookFileFormat() instead, and only
   * finds this file when the two extensions match.
   */
  public static String getTempFilenameForBook(Book book, String bookFormat) {
    // prepend temp-name prefix, so we can rename the file later
    // to remove this prefix when download is sucessful
    String name = book.getProductId();
    name = TEMP_PREFIX + name + "." + getFileTypeForBookFormat(bookFormat);
    Log.d(TAG, "temp filename for book download:" + name);
    return name;
  }

  public static String getFilenameForBook(Book book, String bookFormat) {
    // append extension to the filename, so that
    // the app knows how to handle the file
    String name = book.getProductId();
    name = name + "." + getFileTypeForBookFormat(bookFormat);
    Log.d(TAG, "filename for book download :" + name);
    return name;
  }

  /**
   * Product id "123" with file format "epub" gives "temp_123.epub", which is renamed later to
   * "123.epub".
   */
  public static String getTempFilenameForBook(Book book) {
    // prepend temp-name prefix, so we can rename the file later
    // to remove this prefix when download is sucessful
    String name = TEMP_PREFIX + book.getProductId() + "." + book.getBookFileFormat();
    Log.d(TAG, "temp filename for book:" + name);
    return name;
  }

  public static String getFilenameForBook(Book book) {
    // append extension to the filename, so that
    // the app knows how to handle the file
    String name = book.getProductId() + "." + book.getBookFileFormat();
    Log.d(TAG, "filename for book:" + name);
    return name;
  }

  /**
   * A null format throws NullPointerException at the first equals call.
   */
  public static String getFileTypeForBookFormat(String bookFormat) {
    // get file type according to book format
    String fileType;

    List mp3list = Arrays.asList(MondoConstants.ALL_AUDIO_BOOK_FORMATS);
    if (mp3list.contains(bookFormat) || bookFormat.equals("mp3")) {
      fileType = "mp3";
    } else if (bookFormat.equals("AdobePDF") || bookFormat.equals("Epub")) {
      fileType = "xml";
    } else if (bookFormat.toLowerCase().contains("pdf")) {
      fileType = "pdf";
    } else if (bookFormat.toLowerCase().contains("epub")) {
      fileType = "epub";
    } else {
      Log.d(TAG, "bookFormat " + bookFormat + " is not supported");
      // This is used as the extension as is, giving names like "123.unsupported".
      fileType = "unsupported";
    }

    return fileType;
  }

  /**
   * Stores the context as the fallback for getAppExternalRoot before renaming.
   */
  public static boolean renameBookFileFromTemp(Book book, Context context) {
    currentContext = context;
    return renameBookFileFromTemp(book);
  }

  /**
   * Returns false when no temp file exists, even if the final file is already present, because the
   * temp check runs first. Returns true without touching the temp file when the final file already
   * exists.
   */
  public static boolean renameBookFileFromTemp(Book book) {
    File folder = getFolderForBook(book);

    // first get temp file url
    File tempFile = new File(folder, getTempFilenameForBook(book));
    if (tempFile != null && !tempFile.exists()) {
      // this is when something has failed
      Log.d(TAG, "skip rename, no such file:" + tempFile);
      return false;
    }
    File destFile = new File(folder, getFilenameForBook(book));
    if (destFile != null && destFile.exists()) {
      // the final file is already in place
      Log.d(TAG, "skip rename, file already exists:" + tempFile);
      return true;
    }
    // A false result from the rename leaves the temp file in place.
    return tempFile.renameTo(destFile);
  }

  /**
   * Creates the target directory if needed and overwrites an existing file of the same name.
   * Errors are only logged; returns whether the whole stream was written. Both streams are closed.
   */
  public static boolean copyFile(InputStream in, String outputPath,
      String outputFile) {

    OutputStream outputStream = null;

    try {

      File targetFile = new File(outputPath);
      if (!targetFile.exists()){
        targetFile.mkdirs();
      }

      outputStream = new FileOutputStream(outputPath + "/" + outputFile);

      // Copies in 1024-byte chunks until read returns -1.
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        outputStream.write(buffer, 0, read);
      }
      in.close();

      // write the output file (You have now copied the file)
      outputStream.flush();
      outputStream.close();
      return true;

    } catch (FileNotFoundException fnfe1) {
      Log.e(TAG, fnfe1.getMessage());
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    } finally {
      try {
        in.close();
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException e) {
        Log.e(TAG, e.getMessage());
      }
    }
    return false;
  }

  /**
   * Acts as a move: the source is deleted once the stream copy has succeeded. A missing source
   * throws here, before anything is deleted. Returns whether the file was moved.
   */
  public static boolean copyFile(String inputFile, String outputPath, String outputFile) {
    try {
      if (copyFile(new FileInputStream(inputFile), outputPath, outputFile)) {
        new File(inputFile).delete();
        return true;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return false;
  }

  public static boolean moveDRMBookFile(Book book, String tempFile) {

    File folder = getFolderForBook(book);
    Log.d(TAG,"folder exist: " + folder.exists());

    File sourceFile = new File(tempFile);
    if (sourceFile != null && !sourceFile.exists()){
      // this is when something has failed
      Log.d(TAG, "skip rename, no such file:" + sourceFile);
    }
    // The destination name is the product id plus the source's lowercased extension, so product
    // 123 with source "Book.EPUB" becomes "123.epub" in the EAN folder.
    return copyFile(tempFile,folder.getAbsolutePath(),book.getProductId() + "." + getExtension(sourceFile));


  }

  /**
   * Returns null when the name has no dot, starts with its only dot (".nomedia") or ends with one
   * ("a."). "a.b.c" gives "c".
   */
  public static String getExtension(File f) {
    String ext = null;
    String s = f.getName();
    int i = s.lastIndexOf('.');

    if (i > 0 && i <  s.length() - 1) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }




  /**
   * Deletes only the final book file; the temp file and the EAN folder stay. Returns false when
   * the file or folder is missing.
   */
  public static boolean deleteFileForBook(Book book) {

    // library status 3: sideloaded book, its file format holds the file path
    if (book.getLibraryStatus().intValue() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
      // sideloaded file, delete it directly
      File destFile = new File(book.getBookFileFormat());
      if (destFile != null && !destFile.exists()){
        // this is when something has failed
        Log.d(TAG, "skip delete, no such file:" + destFile);
        return false;
      } else{
        Log.d(TAG, "deleting " + destFile);
        return destFile.delete();
      }
    } else {

    File folder = getFolderForBook(book);
    if (folder != null && !folder.isDirectory()) {
      // this is when something has failed
      Log.d(TAG, "skip delete, no such directory:" + folder);
      return false;
    }

    File destFile = new File(folder, getFilenameForBook(book));
    if (destFile != null && !destFile.exists()) {
      // this is when something has failed
      Log.d(TAG, "skip delete, no such file:" + destFile);
      return false;
    }
    Log.d(TAG, "deleting " + destFile);
    return destFile.delete();

    }
  }

  public static boolean deleteTempFileForBook(Book book) {
    File folder = getFolderForBook(book);
    if (folder != null && !folder.isDirectory()) {
      // this is when something has failed
      Log.d(TAG, "skip delete, no such directory:" + folder);
      return false;
    }

    File tempFile = new File(folder, getTempFilenameForBook(book));
    if (tempFile != null && !tempFile.exists()) {
      // this is when something has failed
      Log.d(TAG, "skip delete, no such file:" + tempFile);
      return false;
    }
    Log.d(TAG, "deleting " + tempFile);
    return tempFile.delete();
  }

  /**
   * Returns null when the file is missing, for both sideloaded and downloaded books.
   */
  public static File getLocalFileForBook(Book book) {
    // library status 3: sideloaded book, its file format holds the file path
    if (book.getLibraryStatus().intValue() == DomainConstants.LIBRARY_STATUS_Sideloaded) {
      // sideloaded file
      Log.d(TAG, "sideloaded book url: " + book.getBookFileFormat());
      File destFile=null;
      try {
        destFile = new File(book.getBookFileFormat());
        if (destFile != null && destFile.exists()){
          return destFile;
        }
      } catch (Exception ex) {
        Log.e(TAG, "could not get file object for book", ex);
      }
    } else {
      File folder = getFolderForBook(book);
      if (folder != null && !folder.isDirectory()) {
        // this is when something has failed
        Log.d(TAG, "cant find local book file: no such directory:" + folder);
        return null;
      }
      File destFile = new File(folder, getFilenameForBook(book));
      if (destFile != null && !destFile.exists()) {
        // this is when something has failed
        Log.d(TAG, "cant find local book file, no such file:" + destFile);
        return null;
      }
      return destFile;
    }

    return null;
  }

  /**
   * Lists one extension per file in the book folder, dot included. "123.epub" and "temp_123.epub"
   * both give ".epub", so duplicates occur. The list is empty when the folder is missing.
   */
  public static List<String> checkFileAvailability(Book book) {
    List<String> res = new ArrayList<>();
    File folder = getFolderForBook(book);
    if (!folder.isDirectory()) {
      Log.d(TAG, "checkfiles: no such directory:" + folder);
    } else {
      File[] list = folder.listFiles();
      if (list == null) {
        Log.d(TAG, "checkfiles: no files in directory:" + folder);
      } else {
        for (File lf : list) {
          String name = lf.getName();
          String ext = name.substring(name.lastIndexOf("."));
          Log.d(TAG, "file for book: " + name + " ext: " + ext);
          res.add(ext);
        }
      }
    }
    return res;
  }

  /**
   * Deletes everything under the files root, including sideloaded books and the .nomedia file. The
   * root itself stays.
   */
  public static void forceDeleteAllBooks() {
    File root = getAppExternalRoot();
    if (root == null || !root.exists() || !root.isDirectory()) {
      // this is when something has failed
      Log.d(TAG, "no root directory found");
    } else {
      forceDeleteDirectoryContents(root);
    }
  }

  private static void forceDeleteDirectoryContents(File dir) {
    if (dir == null || !dir.isDirectory() || !dir.exists()) {
      // this is when something has failed
      Log.d(TAG, "nothing to delete in dir " + dir);
    } else {
      Log.d(TAG, "deleting dir " + dir);
      // The recursion empties each subdirectory before deleting it, because File.delete fails on a
      // non-empty directory. Delete results are ignored.
      for (File file : dir.listFiles()) {
        if (file.isDirectory()) {
          forceDeleteDirectoryContents(file);
          file.delete();
        } else if (file.isFile()) {
          Log.d(TAG, "trying delete of file " + file);
          file.delete();
        }
      }
    }
  }

  /**
   * A .nomedia file keeps the Android media scanner from indexing this folder. Returns true when
   * the file already exists or was created.
   */
  public static boolean checkNomediatag() {
    // check if we have a .nomedia tag file in our application folder
    File dir = getAppExternalRoot();
    File nomedia = new File(dir, ".nomedia");
    if (!nomedia.exists()) {
      Log.d(TAG, ".nomedia tag file not found, creating new");
      try {
        return nomedia.createNewFile();
      } catch (IOException e) {
        Log.e(TAG, "could not create .nomedia tag file");
        return false;
      }
    }
    return true;
  }

  public static File getSideloadFolder() {
    File base = getAppExternalRoot();

    return new File(base, "sideloaded/");
  }

  /**
   * Returns true when the folder already exists; otherwise returns the result of mkdirs.
   */
  public static boolean createSideloadFolder() {
    File folder = getSideloadFolder();
    boolean res = true;
    if (folder == null || !folder.exists()) {
      res = folder.mkdirs();
    }

    return res;
  }
}
