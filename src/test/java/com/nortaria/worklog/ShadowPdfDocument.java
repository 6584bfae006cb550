/*
 * Replaces android.graphics.pdf.PdfDocument in tests with a shadow that records the strings drawn
 * on each page's canvas instead of rendering them. startPage hands out a TextCanvas whose list of
 * strings joins pages, and views drawn onto it add their texts in drawing order. writeTo then
 * emits a minimal valid PDF with one text line per recorded string, which the report tests search
 * with plain string matching.
 */
package com.nortaria.worklog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric has no native PdfDocument (its native runtime leaves out the PDF backend), so this
 * test shadow stands in for it: each page's canvas keeps the texts drawn on it, and writeTo writes
 * them as a plain PDF, one text line a drawn string.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * One list of drawn strings per page, in startPage order; writeTo reads these lists to build
     * the page contents.
     */
    private final List<List<String>> pages = new ArrayList<>();

    /**
     * A bitmap-less canvas that keeps drawn text and never culls, so a view's text reaches the
     * list even at coordinates outside any real bounds.
     */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        // a canvas without a bitmap clips everything away; the page keeps all its views
        @Override
        public boolean getClipBounds(Rect bounds) {
            bounds.set(0, 0, 100000, 100000);
            return true;
        }

        @Override
        public boolean quickReject(float left, float top, float right, float bottom) {
            // Returning false means no drawing is skipped as off-screen.
            return false;
        }

        @Override
        public boolean quickReject(float left, float top, float right, float bottom, EdgeType type) {
            return false;
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // Each drawText and drawTextRun variant keeps only the requested range, so text drawn
            // in several pieces becomes several entries.
            texts.add(new String(text, index, count));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            texts.add(new String(text, index, count));
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }
    }

    /**
     * Left empty so that no native document is created.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // The page's list is shared with the canvas, so everything drawn before writeTo lands in
        // pages.
        TextCanvas canvas = new TextCanvas();
        pages.add(canvas.texts);
        // Page has no public constructor, so it is built reflectively around the recording canvas.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * No-ops: pages need no finishing, and closing leaves the recorded text readable by writeTo.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        // Objects are numbered 1 catalog, 2 page tree, 3 font, then a page at 4 + 2i and its
        // content at 5 + 2i; with two pages the kids are "4 0 R 6 0 R " and the contents are
        // objects 5 and 7.
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            // Begins a text block in 10-point Helvetica at the top left, with a leading of 12, so
            // that each ' operator moves down one line and shows a string.
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 20 820 Td 12 TL\n");
            for (String t : pages.get(i))
                if (!t.isEmpty()) text.append('(').append(t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            text.append("ET");
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            // The stream length is counted in ISO-8859-1 bytes, the same encoding write uses, so
            // /Length matches the bytes written.
            object(pdf, offsets, "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        // The cross-reference table starts at this byte offset, which startxref must point to.
        int xref = pdf.size();
        // Entry 0 is the required free head, so the table has one entry more than there are
        // objects.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        // Each offset is padded to 10 digits, matching the fixed 20-byte entry layout that PDF
        // readers expect.
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        // The offset is taken before writing, and the object number is the list size after adding,
        // so numbering starts at 1 in creation order.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        // All output is ISO-8859-1, so characters outside Latin-1 do not survive into the file.
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
