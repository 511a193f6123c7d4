/*
 * Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer, not served).
 * Only the members the app calls. Pages are drawn with android.graphics.pdf.PdfRenderer, one under
 * the other and scrolled by dragging; where PdfRenderer can't open the file it shows the page count.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Bitmap> pageBitmaps = new SparseArray<>();
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private String message;
    private int spacingPx;
    private int pendingPage = -1;
    private float lastTouchY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {

        private final Uri uri;
        private int defaultPage;
        private int spacing;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        /** Zero-based page shown first. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Gap between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            open(uri, defaultPage, spacing);
        }
    }

    private void open(Uri uri, int defaultPage, int spacingDp) {
        close();
        spacingPx = Math.round(spacingDp * getResources().getDisplayMetrics().density);
        pendingPage = defaultPage;
        scrollTo(0, 0);
        if (uri == null) {
            showMessage("No document");
            return;
        }
        try {
            descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r");
            renderer = new PdfRenderer(descriptor);
            if (renderer.getPageCount() > 0) {
                setContentDescription(renderer.getPageCount() + " pages");
                invalidate();
                return;
            }
        } catch (Exception | LinkageError e) {
            // PdfRenderer is unavailable or refused the file: fall back to counting the pages.
        }
        close();
        showMessage(countPages(uri));
    }

    /** Counts the page objects in the raw file, for where PdfRenderer can't be used. */
    private String countPages(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return "Cannot open PDF";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            Matcher matcher = PAGE_OBJECT.matcher(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (matcher.find()) {
                pages++;
            }
            return pages == 1 ? "1 page" : pages + " pages";
        } catch (IOException | RuntimeException e) {
            return "Cannot open PDF";
        }
    }

    private void showMessage(String text) {
        message = text;
        setContentDescription(text);
        invalidate();
    }

    private void close() {
        for (int i = 0; i < pageBitmaps.size(); i++) {
            pageBitmaps.valueAt(i).recycle();
        }
        pageBitmaps.clear();
        message = null;
        if (renderer != null) {
            try {
                renderer.close();
            } catch (RuntimeException e) {
                // already closed
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to release
            }
            descriptor = null;
        }
    }

    /** Page bitmap at the view's width, rendered on first use. */
    private Bitmap page(int index) {
        Bitmap bitmap = pageBitmaps.get(index);
        if (bitmap == null || bitmap.getWidth() != getWidth()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            PdfRenderer.Page page = renderer.openPage(index);
            int height = Math.max(1, Math.round(getWidth() * (float) page.getHeight() / page.getWidth()));
            bitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            pageBitmaps.put(index, bitmap);
        }
        return bitmap;
    }

    private int pageTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += page(i).getHeight() + spacingPx;
        }
        return top;
    }

    private int maxScroll() {
        int count = renderer.getPageCount();
        return Math.max(0, pageTop(count - 1) + page(count - 1).getHeight() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null) {
            if (message != null) {
                canvas.drawText(message, getWidth() / 2f, getScrollY() + getHeight() / 2f, textPaint);
            }
            return;
        }
        if (getWidth() == 0) {
            return;
        }
        if (pendingPage >= 0) {
            int first = Math.min(pendingPage, renderer.getPageCount() - 1);
            pendingPage = -1;
            scrollTo(0, Math.min(pageTop(first), maxScroll()));
        }
        int top = 0;
        for (int i = 0; i < renderer.getPageCount() && top < getScrollY() + getHeight(); i++) {
            Bitmap bitmap = page(i);
            if (top + bitmap.getHeight() > getScrollY()) {
                canvas.drawBitmap(bitmap, 0, top, null);
            }
            top += bitmap.getHeight() + spacingPx;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (renderer == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int y = getScrollY() + Math.round(lastTouchY - event.getY());
                scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
                lastTouchY = event.getY();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
