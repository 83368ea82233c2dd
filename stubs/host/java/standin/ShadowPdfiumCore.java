/*
 * Stand-in for pdfium, the PDF renderer behind the served PDFView: a Robolectric shadow of
 * com.shockwave.pdfium.PdfiumCore's native methods, whose Android native library no desktop JVM
 * loads. It opens the PDF it is given, reads its pages (the page tree's pages and their MediaBox)
 * and its meta text, and renders every page plain white; it reports no bookmarks and no links.
 * Registered for every test and the start in robolectric.properties.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = PdfiumCore.class, isInAndroidSdk = false)
public class ShadowPdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern CATALOG = Pattern.compile("/Type\\s*/Catalog.*?/Pages\\s+(\\d+)\\s+\\d+\\s+R", Pattern.DOTALL);
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final List<FileDescriptor> sDescriptors = new ArrayList<>();

    private final AtomicLong mNextHandle = new AtomicLong(1);
    private final Map<Long, String> mDocuments = new ConcurrentHashMap<>();
    private final Map<Long, List<float[]>> mDocumentPages = new ConcurrentHashMap<>();

    @Resetter
    public static synchronized void reset() {
        sDescriptors.clear();
    }

    /** Android's FileDescriptor keeps its number in a field that the JVM's lacks: here the number is the descriptor's index. */
    @Implementation
    public static synchronized int getNumFd(ParcelFileDescriptor fd) {
        sDescriptors.add(fd.getFileDescriptor());
        return sDescriptors.size() - 1;
    }

    @Implementation
    protected long nativeOpenDocument(int fd, String password) throws IOException {
        FileDescriptor descriptor;
        synchronized (ShadowPdfiumCore.class) {
            descriptor = sDescriptors.get(fd);
        }
        // not closed: the descriptor stays the ParcelFileDescriptor's, closed with the document
        return nativeOpenMemDocument(new FileInputStream(descriptor).readAllBytes(), password);
    }

    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) objects.put(object.group(1), object.group(2));
        List<float[]> pages = new ArrayList<>();
        Matcher catalog = CATALOG.matcher(text);
        if (catalog.find()) addPages(objects, catalog.group(1), null, pages);
        long handle = mNextHandle.getAndIncrement();
        mDocuments.put(handle, text);
        mDocumentPages.put(handle, pages);
        return handle;
    }

    /** Adds the page tree node's pages in order; a page without its own MediaBox inherits its parent's. */
    private static void addPages(Map<String, String> objects, String reference, float[] box, List<float[]> pages) {
        String node = objects.get(reference);
        Matcher mediaBox = MEDIA_BOX.matcher(node);
        if (mediaBox.find()) {
            box = new float[] {
                    Float.parseFloat(mediaBox.group(3)) - Float.parseFloat(mediaBox.group(1)),
                    Float.parseFloat(mediaBox.group(4)) - Float.parseFloat(mediaBox.group(2))};
        }
        Matcher kids = KIDS.matcher(node);
        if (!kids.find()) {
            pages.add(box);
            return;
        }
        Matcher kid = REFERENCE.matcher(kids.group(1));
        while (kid.find()) addPages(objects, kid.group(1), box, pages);
    }

    @Implementation
    protected void nativeCloseDocument(long document) {
        mDocuments.remove(document);
        mDocumentPages.remove(document);
    }

    @Implementation
    protected int nativeGetPageCount(long document) {
        return mDocumentPages.get(document).size();
    }

    @Implementation
    protected long nativeLoadPage(long document, int index) {
        return mNextHandle.getAndIncrement();
    }

    /** A page holds nothing here to free. */
    @Implementation
    protected void nativeClosePage(long page) {
    }

    /** The page's size in pixels at dpi (a PDF point is 1/72 inch). */
    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        float[] box = mDocumentPages.get(document).get(index);
        return new Size((int) (box[0] * dpi / 72), (int) (box[1] * dpi / 72));
    }

    @Implementation
    protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeHor, int drawSizeVer, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    /** The document information's entry for tag, "" when it has none. */
    @Implementation
    protected String nativeGetDocumentMetaText(long document, String tag) {
        Matcher value = Pattern.compile("/" + Pattern.quote(tag) + "\\s*\\(([^)]*)\\)").matcher(mDocuments.get(document));
        return value.find() ? value.group(1) : "";
    }

    @Implementation
    protected Long nativeGetFirstChildBookmark(long document, Long bookmark) {
        return null;
    }

    @Implementation
    protected long[] nativeGetPageLinks(long page) {
        return new long[0];
    }
}
