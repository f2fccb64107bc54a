/*
 * Robolectric tests of how PdfOpenManager opens a document url or an Asset. The outcome depends on
 * whether the file is a PDF, already on disk, or must be downloaded. A PlatformServer serves a
 * docs folder with a small PDF and an HTML page. Downloads land under FileManager's event asset
 * folder, keyed by host and path. The download runs off the main thread, so idleUntil alternates
 * short sleeps with draining the main looper until the expected effect appears. The cases are the
 * in-app viewer, an external viewer through the file provider, opening by url, a failed download,
 * no viewer installed, and a cancelled download.
 */
package com.pelnenix.bearing.client.navigation;

import static com.pelnenix.bearing.client.util.db.ProvidersTest.clearFileProviderCache;
import static com.pelnenix.bearing.client.util.db.ProvidersTest.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PdfOpenManagerTest {
    /**
     * A few bytes that begin with the PDF header, enough for the length and byte comparisons
     * below.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlatformServer server;
    private FragmentActivity activity;

    @Before
    public void serve() throws IOException, ReflectiveOperationException {
        Path docs = folder.newFolder("docs").toPath();
        Files.write(docs.resolve("guide.pdf"), PDF);
        Files.writeString(docs.resolve("agenda.html"), "<p>agenda</p>");
        server = new PlatformServer(folder.getRoot().toPath(), 0);
        // Each test gets a fresh temporary folder, so FileProvider's roots cached by earlier tests
        // must be dropped before any content uri is built.
        clearFileProviderCache();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds. On timeout it returns quietly and
        // leaves the assertion after it to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DialogFragment progressDialog() {
        // Fragment transactions commit asynchronously; running the pending ones first makes a
        // dialog just shown or just dismissed visible to the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress_indicator");
    }

    private File saved(String relativePath) {
        return new File(FileManager.getEventAssetAbsolutePath(), relativePath);
    }

    @Test
    public void aDownloadedPdfOpensInTheAppViewerWhenSharingIsOff() throws InterruptedException {
        // A document_sharing setting of 0 sends the downloaded PDF to PdfViewerActivity rather
        // than to an outside app.
        StorageManager.getInstance().getWritableDatabase().insert("event_settings", null, values("name", "document_sharing", "value", "0"));
        new PdfOpenManager(activity, server.url("docs/guide.pdf")).open();
        // The progress dialog is up at once, before the background download can finish.
        assertEquals(activity.getString(R.string.dialog_downloading), ((ThemedProgressDialogFragment) progressDialog()).getTitle());

        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("guide.pdf", intent.getStringExtra("pdfName"));
        File file = saved("127.0.0.1/docs/guide.pdf");
        assertEquals(file.getPath(), intent.getStringExtra("pdfDownload"));
        assertEquals(PDF.length, file.length());
        // By the time the viewer has started, the progress dialog is gone.
        assertNull(progressDialog());

        // Opened again from the Application context rather than an activity, it still starts the
        // viewer with the same saved path.
        new PdfOpenManager(activity.getApplication(), server.url("docs/guide.pdf")).open();
        assertEquals(file.getPath(), shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("pdfDownload"));
    }

    /**
     * Opens an asset whose file is on disk already; its url has no server.
     */
    private void openPdfOnDisk() throws IOException {
        // Written at the asset's relative path under the asset folder, so the test can show the
        // file opens without a download, i.e. with no progress dialog.
        File file = saved("local/guide.pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PDF);
        new PdfOpenManager(activity, new Asset("http://127.0.0.1:1/none.pdf", "local/guide.pdf", "Guide")).open();
    }

    @Test
    public void aPdfOnDiskOpensAtOnceInAViewerApp() throws IOException {
        openPdfOnDisk();

        assertNull(progressDialog());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The content uri exposes the file under the provider's files/event_assets root, and the
        // read grant lets the outside viewer open it.
        assertEquals("content://com.pelnenix.appA359TZk4wL.file.provider/files/event_assets/local/guide.pdf", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver shows the uri resolves back to the very bytes written to
        // disk.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
    }

    @Test
    public void aFileThatIsNotAPdfOpensByItsUrl() {
        String url = server.url("docs/agenda.html");
        new PdfOpenManager(activity, url).open();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A file that is no PDF is handed over by its own url, and nothing is saved locally.
        assertEquals(url, intent.getDataString());
        assertFalse(saved("127.0.0.1/docs/agenda.html").exists());
    }

    @Test
    public void aFailedDownloadShowsAToastAndOpensNothing() throws InterruptedException {
        new PdfOpenManager(activity, server.url("docs/missing.pdf")).open();
        // The missing file makes the download fail; the toast is the last visible effect, so the
        // wait ends on it.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.file_download_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(progressDialog());
    }

    @Test
    public void withNoViewerTheAlertOffersAStoreSearch() throws IOException {
        // With checkActivities on, Robolectric throws when no activity resolves an intent, as on a
        // device with no PDF viewer; that brings up the alert.
        shadowOf(activity.getApplication()).checkActivities(true);
        openPdfOnDisk();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Turned off again so the store-search intent from the positive button can start even
        // though nothing resolves it.
        shadowOf(activity.getApplication()).checkActivities(false);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://search?q=pdf&c=apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCancelledDownloadIsSavedButNotOpened() throws InterruptedException {
        new PdfOpenManager(activity, server.url("docs/guide.pdf")).open();
        DialogFragment dialog = progressDialog();
        // Cancels the dialog as a back press would, while the download is still under way.
        dialog.onCancel(dialog.requireDialog());

        File file = saved("127.0.0.1/docs/guide.pdf");
        // The download goes on after the cancel; waiting for the file and draining the looper
        // gives any late open the chance to show.
        idleUntil(() -> file.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PDF.length, file.length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
