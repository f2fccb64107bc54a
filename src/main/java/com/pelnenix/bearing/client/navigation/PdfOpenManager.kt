package com.pelnenix.bearing.client.navigation

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.eventguide.dialog.dismissProgressDialog
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.util.file.FileManager
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import java.io.File
import java.net.URISyntaxException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class PdfOpenManager {
    val url: String
    private val relativePath: String
    private val name: String
    private var progressDialogFragment: ThemedProgressDialogFragment? = null
    val context: Context
    /**
     * Set by the dialog's cancel action or by a download error, and checked before any viewer is
     * launched.
     */
    private val canceled = AtomicBoolean()

    val isCanceled: Boolean
        get() = canceled.get()

    constructor(context: Context, url: String) {
        this.context = context
        this.url = url
        this.relativePath = ListLoadable(url).assetPath
        this.name = ListLoadable(url).assetName
    }

    constructor(context: Context, pdfAsset: Asset) {
        this.context = context
        this.url = pdfAsset.assetUrl
        this.relativePath = pdfAsset.assetPath
        this.name = pdfAsset.name
    }

    /**
     * Opens the PDF. If it has already been downloaded it is shown right away,
     * otherwise it is shown once the download has finished.
     */
    fun open() {
        // When the file is not cached this returns false and the download callback opens the PDF
        // instead, so nothing more happens here in that case.
        val success = downloadAsset()
        if (success) {
            val assetDownloadPath = String.format(
                    "%s/%s",
                    FileManager.getEventAssetAbsolutePath(),
                    relativePath
                )
            if (!isCanceled) {
                onAssetReady(assetDownloadPath)
            }
        }
    }
    /**
     * Sets up and displays the progress UI for downloading the PDF.
     */
    private fun startProgress() {
        if (context is FragmentActivity) {
            progressDialogFragment = ThemedProgressDialogFragment()
            progressDialogFragment?.onCancelListener = {
                canceled.set(true)
            }
            val fragmentManager = context.supportFragmentManager
            progressDialogFragment?.title = context.getString(R.string.dialog_downloading)
            progressDialogFragment?.show(fragmentManager, "progress_indicator")
        }
    }

    /**
     * Checks whether the asset's PDF has already been downloaded. If not, the download is started
     * and the PDF is handed off to be opened once it has finished.
     * @return true if the PDF is already stored locally, false otherwise
     */
    private fun downloadAsset(): Boolean {
        if (TextUtils.isEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.")
            return false
        }
        val assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath)
        val localAssetFile = File(assetDownloadPath)
        // A zero-length file counts as missing and is downloaded again.
        if (localAssetFile.exists() && localAssetFile.length() > 0) {
            return true
        }
        // The progress dialog is only shown for FragmentActivity contexts; for other contexts
        // progressDialogFragment stays null and the dismiss calls get null.
        startProgress()
        // Only paths ending in the lowercase ".pdf" are fetched; any other asset is handed to an
        // external viewer by its url without downloading.
        if (relativePath.endsWith(".pdf")) {
            val downloadHeaders: MutableMap<String, String> = HashMap()
            downloadHeaders["Accept"] = "application/pdf"
            CompassHttpClient.getInstance().getLargeFileAsync(url, downloadHeaders, object : HttpClientResultCallback<ByteArray> {
                override fun didStartRequest() {}
                override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: ByteArray?) {
                    // A response with an application/octet-stream Content-Type also passes this
                    // check, so a server that does not label PDFs precisely still gets the file
                    // saved and opened.
                    if (isContentTypePDF(headers)) {
                        // The body is written to the cache path before opening, so a later open()
                        // finds it on disk and skips the network.
                        FilesystemUtil.saveDataToFile(response, assetDownloadPath)
                        // Cancellation only suppresses showing the file; the downloaded bytes are
                        // still saved, so the next open is instant.
                        if (!isCanceled) {
                            onAssetReady(assetDownloadPath)
                        }
                    } else {
                        if (!isCanceled) {
                            onAssetNotPDF()
                        }
                    }
                    dismissProgressDialog(progressDialogFragment)
                }

                override fun didFinishWithError(error: HubError) {
                    // Marking the manager as canceled stops any later onAssetReady or
                    // onAssetNotPDF call from this instance after a failed download.
                    canceled.set(true)
                    Toast.makeText(context, context.getString(R.string.file_download_failure), Toast.LENGTH_LONG).show()
                    CCLogger.error(TAG, "downloadAsset", String.format("HttpClientResultCallback.didFinishWithError: Error occurred in downloading url = %s, Error message = %s", url, error.hubErrorMessage), Exception(error.toString()))
                    dismissProgressDialog(progressDialogFragment)
                }
            })
        } else {
            if (!isCanceled) {
                onAssetNotPDF()
            }
            dismissProgressDialog(progressDialogFragment)
        }
        return false
    }

    /**
     * Verifies that the content type on the response is PDF or a generic binary stream.
     */
    private fun isContentTypePDF(headers: HttpHeaders): Boolean {
        val contentType = headers["Content-Type"]
        // Only the first Content-Type value is checked, and the match is a case-insensitive
        // substring test, so "application/pdf; charset=binary" matches too.
        return contentType != null && contentType[0] != null && (contentType[0]!!.lowercase(Locale.ROOT).contains("application/pdf") || contentType[0]!!.lowercase(Locale.ROOT).contains("application/octet-stream"))
    }

    /**
     * Prepares the PDF intent for launching.
     *
     * @param assetDownloadPath representing the PDF file.
     * @return the intent that can be used to open the PDF.
     */
    private fun preparePdfIntent(assetDownloadPath: String): Intent? {
        val localAssetFile = File(assetDownloadPath)
        var intent: Intent? = null
        // A local file is exposed through the FileProvider with read permission granted, because
        // other apps cannot read the app's private storage directly.
        if (localAssetFile.exists()) {
            intent = Intent(Intent.ACTION_VIEW)
            val uriForFile = FileProvider.getUriForFile(
                context,
                "com.pelnenix.appA359TZk4wL.file.provider",
                localAssetFile
            )
            intent.setDataAndType(uriForFile, "application/pdf")
            // NEW_TASK is required because context may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // When no local file exists the path is parsed as an intent URI; on a parse failure
            // the method returns null.
            try {
                intent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } catch (e: URISyntaxException) {
                CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching online PDF. urlString =%s. Error message = %s", assetDownloadPath, e.localizedMessage))
            }
        }
        return intent
    }

    /**
     * This method actually launches the PDF intent by delegating to the OS (and any third party PDF viewers).
     *
     * @param intent The PDF intent
     */
    private fun launchPDFIntent(intent: Intent?) {
        try {
            // An ActivityNotFoundException means no app can handle the intent, so the user is
            // offered a store search for PDF apps.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. Error message = %s", e.localizedMessage))
            val alertDialog: Dialog = AlertDialog.Builder(context).setTitle(R.string.universal_no_pdf_viewer_alert_title).setMessage(R.string.universal_no_pdf_viewer_alert_message).setPositiveButton(R.string.universal_ok) { _, _ ->
                val marketIntent = Intent(Intent.ACTION_VIEW)
                marketIntent.data = Uri.parse("market://search?q=pdf&c=apps")
                try {
                    // Devices without a store app would throw here as well, so this call is also
                    // guarded.
                    context.startActivity(marketIntent)
                } catch (exp: ActivityNotFoundException) {
                    CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed")
                }
            }.setNegativeButton(R.string.universal_cancel) { dialog, _ ->
                dialog.dismiss()
            }.create()
            alertDialog.show()
        }
    }

    /**
     * Delegate for creating PDF render activity and intent.
     *
     * @param assetDownloadPath, the file path to the downloaded PDF.
     * @return the created intent.
     */
    private fun pdfRendererIntent(assetDownloadPath: String): Intent {
        val intent = Intent(context, PdfViewerActivity::class.java)
        intent.putExtra("pdfName", name)
        intent.putExtra("pdfDownload", assetDownloadPath)
        // NEW_TASK is required because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * This method will be called when an asset is ready. For example, if the asset has just been
     * downloaded or if it has previously been downloaded we are ready to display the PDF file.
     *
     * @param assetDownloadPath the file path to the downloaded PDF.
     */
    fun onAssetReady(assetDownloadPath: String) {
        // A "document_sharing" value of exactly "0" keeps the PDF inside the in-app viewer; any
        // other value, including an unset one, opens it with an external app.
        if ("0" == EventSetting.settingValueForName("document_sharing")) {
            context.startActivity(pdfRendererIntent(assetDownloadPath))
        } else {
            launchPDFIntent(preparePdfIntent(assetDownloadPath))
        }
    }

    /**
     * Opens the url in an external viewer when the asset is not a PDF.
     */
    fun onAssetNotPDF() {
        // The original url is opened, not the local path, so the viewing app downloads the content
        // itself.
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        launchPDFIntent(webIntent)
    }

    companion object {
        private val TAG = PdfOpenManager::class.java.simpleName
    }
}
