/*
 * Renders every page of a local PDF into a bitmap as wide as the screen and adds each one, in page
 * order, as an ImageView to the pdf_pages layout. A file that cannot be opened or read is logged
 * and the activity finishes.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.security.AntiTamperingUtility;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF file at the extra "pdfDownload", page under page, titled with the extra "pdfName".
 */
public class PdfViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AntiTamperingUtility.startDetection(this);
        setContentView(R.layout.activity_pdf_viewer);
        setTitle(getIntent().getStringExtra("pdfName"));

        LinearLayout pages = findViewById(R.id.pdf_pages);
        String path = getIntent().getStringExtra("pdfDownload");
        int width = getResources().getDisplayMetrics().widthPixels;
        // Closing the renderer at the end of this block also closes the descriptor that it was
        // given.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // The renderer allows only one open page at a time, so each page is closed before
                // the next one opens.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at screen width, and multiplying
                    // before dividing keeps the integer result close: a width of 1080 and a
                    // 612x792 page give 1080*792/612 = 1397.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Rendering draws over the bitmap's pixels, so this fill gives any see-through
                    // parts of the page a white background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (IOException | SecurityException e) {
            CCLogger.error("PdfViewerActivity", "onCreate", "cannot show " + path, e);
            // Finishing keeps the user from being left on an empty or half-filled list of pages.
            finish();
        }
    }
}
