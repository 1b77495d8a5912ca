/*
 * Robolectric tests of RMBook and RMBookAdapter over small files written to the app's cache
 * folder. Each file is a short header padded with zero bytes, and it is loaded with a Loader that
 * counts loadingFinished calls. The readable helper chains open, createRenderer and setViewport,
 * which paging, drawing and jumping need. draw runs on the RMSDK operation thread through
 * submitRMSDKOperation and returns the filled bitmap.
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jalnolix.mondo.MondoApplication;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLinkInfo;
import com.peldevo.dlreader.jni.RMSurface;
import com.peldevo.dlreader.jni.RMTocItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RMBookAdapterTest {

  /** Stands for MainActivity, which load() calls back. */
  public static class Loader extends Activity {
    /**
     * One Loader can serve several books, so this count adds up across all of them.
     */
    int finished;

    public void loadingFinished() {
      finished++;
    }
  }

  private static File bookFile(String name, String header) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    // ISO-8859-1 gives one byte per character, and copyOf pads the header with zeros to 9000
    // bytes, so every file has the same length whatever its header.
    byte[] bytes = Arrays.copyOf(header.getBytes("ISO-8859-1"), 9000);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file;
  }

  private static RMBook open(String name, String header, Loader loader) throws Exception {
    RuntimeEnvironment.getApplication(); // MondoApplication loads the native library
    RMBook book = new RMBook(bookFile(name, header), 160f);
    // load is called at once, so the returned book has already finished or failed its load.
    book.load(loader);
    return book;
  }

  private static RMBookAdapter readable(String name) throws Exception {
    RMBookAdapter adapter = new RMBookAdapter(open(name, "PK\3\4", new Loader()));
    // A renderer and a 300 by 400 viewport must exist before page counts, turns and draws; draw's
    // bitmap uses the same size.
    assertTrue(adapter.createRenderer());
    adapter.setViewport(300, 400);
    return adapter;
  }

  private static Bitmap draw(final RMBook book) throws Exception {
    // get() waits for the job and rethrows a failed assertion inside call as an
    // ExecutionException.
    return MondoApplication.submitRMSDKOperation(new Callable<Bitmap>() {
      public Bitmap call() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        assertTrue(book.draw(new RMSurface(bitmap)));
        return bitmap;
      }
    }).get();
  }

  @Test
  public void epubAndPdfLoadWithTheirInfo() throws Exception {
    Loader loader = new Loader();
    RMBook epub = open("fyren.epub", "PK\3\4", loader);
    RMBook pdf = open("dikter.pdf", "%PDF-1.4", loader);
    // One Loader served both books, so a count of two means each load reported its end.
    assertEquals(2, loader.finished);
    assertTrue(epub.isLoaded() && pdf.isLoaded());
    // getMetadata is called before the getters that read title and format.
    epub.getMetadata();
    pdf.getMetadata();
    assertEquals("fyren", epub.getTitle());
    assertEquals("application/epub+zip", epub.getFormat());
    assertEquals("dikter", pdf.getTitle());
    assertEquals("application/pdf", pdf.getFormat());
    // The PDF's natural page width, as the adapter reports it, is compared exactly.
    assertEquals(612f, new RMBookAdapter(pdf).getNaturalSize().width(), 0f);
  }

  @Test
  public void aBookThatIsNotItsTypeFailsToLoadWithAnError() throws Exception {
    Loader loader = new Loader();
    // The name ends in .epub, but the header is the one the PDF test uses; loadingFinished is
    // still called once.
    RMBook book = open("broken.epub", "%PDF-1.4", loader);
    assertEquals(1, loader.finished);
    assertFalse(book.isLoaded());
    assertTrue(book.getProcessErrorMessages().get(0).startsWith("E_"));
    // With the book not loaded, no renderer is made and the page count is zero.
    assertFalse(book.createRenderer());
    assertEquals(0, book.getPageCount());
  }

  @Test
  public void aBookOfAnotherTypeIsNoStandardPdf() throws Exception {
    assertFalse(open("notes.txt", "text", new Loader()).inStandardPDFMode());
  }

  @Test
  public void aRendererWaitThatIsInterruptedReportsNoRenderer() throws Exception {
    RMBookAdapter adapter = new RMBookAdapter(open("wait.epub", "PK\3\4", new Loader()));
    CountDownLatch busy = new CountDownLatch(1); // the SDK thread is busy with an earlier job
    // The queued job blocks the RMSDK thread for up to ten seconds, so createRenderer cannot be
    // served at once.
    MondoApplication.submitRMSDKOperation(() -> busy.await(10, TimeUnit.SECONDS));
    // The calling thread's interrupt flag is set before createRenderer waits, and createRenderer
    // then returns false.
    Thread.currentThread().interrupt();
    try {
      assertFalse(adapter.createRenderer());
    } finally {
      // Thread.interrupted clears the flag so it does not carry over to later code on this thread,
      // and countDown lets the blocked job end.
      Thread.interrupted();
      busy.countDown();
    }
  }

  @Test
  public void pagesTurnToTheEndAndBack() throws Exception {
    RMBookAdapter adapter = readable("turn.epub");
    int pages = adapter.getPageCount();
    assertTrue(pages >= 5);
    int turns = 0;
    while (adapter.laterPagesAvailable()) {
      adapter.moveToNextLocation();
      turns++;
    }
    // Starting at page 0, a book of N pages needs N-1 turns to reach page N-1; five pages take
    // four turns and end on page 4.
    assertEquals(pages - 1, turns);
    assertEquals(pages - 1, adapter.getCurrentPageNumber());
    while (adapter.earlierPagesAvailable()) {
      adapter.moveToPreviousLocation();
      turns--;
    }
    // Each turn back undoes one forward turn, so the counter is zero again at the beginning
    // location.
    assertEquals(0, turns);
    assertEquals(adapter.getBeginningLocation(), adapter.getStartOfCurrentScreen());
  }

  @Test
  public void drawnPagesChangeWithThePageAndTheTheme() throws Exception {
    RMBookAdapter adapter = readable("draw.epub");
    Bitmap first = draw(adapter.getBook());
    adapter.moveToNextLocation();
    Bitmap second = draw(adapter.getBook());
    // The new CSS media type must change what the next draw produces.
    adapter.getBook().setCSSMediaType(RMBook.CSSMediaType.NIGHTMINION);
    Bitmap night = draw(adapter.getBook());
    assertFalse(first.sameAs(second));
    assertFalse(second.sameAs(night));
  }

  @Test
  public void jumpsToATocChapterAndToAStoredLocation() throws Exception {
    RMBookAdapter adapter = readable("jump.epub");
    // getChild(1) is the second entry under the TOC root; its location must equal the data of the
    // page's second link.
    RMTocItem chapter = adapter.getRootOfToc().getChild(1);
    RMLinkInfo[] links = adapter.getBook().getPageLinks();
    assertEquals(chapter.getLocation(), links[1].getData());
    adapter.jumpToLocation(chapter.getLocation());
    assertEquals(chapter.getLocation(), adapter.getStartOfCurrentScreen());
    int page = adapter.getCurrentPageNumber();
    assertTrue(page > 0);

    adapter.moveToNextLocation();
    String stored = adapter.getStartOfCurrentScreen();
    // The stored screen start, turned back into a page position through a bookmark, must be one
    // past the chapter's page.
    double position = RMLocationThreadAdapter.getPagePosition(adapter.getLocationFromBookmark(stored));
    assertEquals(page + 1, position, 0.0);
    // Going to page 0 first means the jump to the stored location has to move the reader.
    adapter.jumpToPage(0);
    adapter.jumpToLocation(stored);
    assertEquals(page + 1, adapter.getCurrentPageNumber());
    // The stored and the current screen starts must compare as equal.
    assertEquals(0, adapter.compareLocations(stored, adapter.getStartOfCurrentScreen()));
  }
}
