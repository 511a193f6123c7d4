/*
 * Displays a PDF from the session's file host inside a WebView, with a close icon that finishes
 * the screen. onCreate picks the document from the contentType extra, then loadPdf configures the
 * WebView and loads the document through an embedding viewer page, with the progress indicator
 * shown until that page finishes loading.
 */
package kh.ipay.mobile.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;

public class ActCommonPDFViewer extends ActCommon {

    ImageView closeButton;
    WebView pdfWebView;
    private String pdfUrl = null;
    String contentType;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_pdfviewer);
        closeButton = findViewById(R.id.ivClose);
        pdfWebView = findViewById(R.id.webView);

        // The contentType extra must be present, since equalsIgnoreCase is called on it directly.
        // Only "dba_tnc" maps to a document; any other value leaves pdfUrl null, and the
        // concatenations below then produce the text "null".
        Intent intent = getIntent();
        contentType = intent.getStringExtra("contentType");
        if (contentType.equalsIgnoreCase("dba_tnc"))
            pdfUrl = AppContext.getSession().getMinioHost() + "/digitalsavingsaccount/TermsAndConditions.pdf";

        Log.e("url", String.valueOf(pdfUrl));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadPdf();
    }

    private void loadPdf() {
        showProgress(true);
        // onPageFinished is the only place progress is hidden, so it stays visible until the
        // viewer page completes.
        pdfWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showProgress(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Any link followed inside the page loads in this same WebView, and returning true
            // stops the default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                webview.loadUrl(url);
                return true;
            }

        });
        pdfWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        pdfWebView.getSettings().setBuiltInZoomControls(true);
        pdfWebView.getSettings().setUseWideViewPort(true);
        pdfWebView.getSettings().setLoadWithOverviewMode(true);
        // A cached copy is used whenever one exists, even if stale; the network is used only
        // otherwise.
        pdfWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        pdfWebView.getSettings().setJavaScriptEnabled(true);


        // The PDF is rendered through the Google Docs viewer
        pdfWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + pdfUrl);


    }
}
