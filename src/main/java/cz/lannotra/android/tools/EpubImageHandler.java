/*
 * Renders img tags, and SVG image elements through xlink:href, as ImageSpans in text built by the
 * HTML spanner. handleTagNode appends a placeholder, takes the size limits from the target
 * TextView's content area and loads the image from the Book's resources through loadBitmap, which
 * falls back to smartResourceSearch. It then sizes the image from the tag's width and height
 * attributes via calculatePixelSize, keeping the aspect ratio within the limits. The limits come
 * from the view's current size, so they only mean something once it is laid out.
 */
package cz.lannotra.android.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.ImageHandler;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

import org.htmlcleaner.TagNode;

public class EpubImageHandler extends ImageHandler {
    private TextView targetView;
    private Book book;
    private Resources resources;
    /**
     * Checked by decoded src before loading; a hit reuses that bitmap instead of decoding it
     * again.
     */
    private HashMap<String, Bitmap> loadedBitmaps = new HashMap<String, Bitmap>();

    public EpubImageHandler(TextView targetView, Book book, Resources resources) {
        this.targetView = targetView;
        this.book = book;
        this.resources = resources;
    }

    /**
     * Recycles every bitmap in loadedBitmaps, empties the map and requests a collection; a
     * recycled bitmap can no longer be drawn.
     */
    public void recycleBitmaps() {
        for(Map.Entry<String, Bitmap> entry : this.loadedBitmaps.entrySet()) {
            entry.getValue().recycle();
        }

        this.loadedBitmaps.clear();

        System.gc();
    }

    @Override
    public void handleTagNode(TagNode tagNode, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
        String src = Uri.decode(tagNode.getAttributeByName("src"));

        // SVG workaround
        if(src == null || src.isEmpty()) {
            src = Uri.decode(tagNode.getAttributeByName("xlink:href"));
        }

        // U+FFFC is the object replacement character the ImageSpan covers; it is appended even
        // when loading fails, and then stays without a span.
        builder.append("\ufffc");

        final float widthRatio;
        final float heightRatio;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            widthRatio = 0.75f;
            heightRatio = 0.75f;
        }
        else {
            widthRatio = 1f;
            heightRatio = 1f;
        }

        // A 1000-pixel-wide view with 20 padding on each side gives a limit of 960, or 720 before
        // Honeycomb.
        final int maxWidth = Math.round((targetView.getWidth() - targetView.getPaddingLeft() - targetView.getPaddingRight()) * widthRatio);
        final int maxHeight = Math.round((targetView.getHeight() - targetView.getPaddingTop() - targetView.getPaddingBottom()) * heightRatio);

        Bitmap bitmap;

        if(this.loadedBitmaps.containsKey(src)) {
            bitmap = this.loadedBitmaps.get(src);
        }
        else {
            bitmap = loadBitmap(src, maxWidth, maxHeight);
        }

        if(bitmap != null) {
            Drawable drawable = new BitmapDrawable(resources, bitmap);
            int boundedWidth;
            int boundedHeight;
            final int intrinsicWidth = bitmap.getWidth() - 1;
            final int intrinsicHeight = bitmap.getHeight() - 1;
            int sourceWidth = calculatePixelSize(intrinsicWidth, tagNode.getAttributeByName("width"));
            int sourceHeight = calculatePixelSize(intrinsicHeight, tagNode.getAttributeByName("height"));
            sourceWidth = Math.min(maxWidth, sourceWidth);
            sourceHeight = Math.min(maxHeight, sourceHeight);
            // Both candidates keep the aspect ratio. Take intrinsic 800x600 with limits 1000x500:
            // sourceWidth is 800 and sourceHeight is 500. calculatedHeight is 600, which exceeds
            // 500, so the height becomes 500 and the width round(500/600*800) = 667. Had 600 fit,
            // the width would stay and the height would follow it.
            int calculatedHeight = Math.round(((float) sourceWidth / (float) intrinsicWidth) * intrinsicHeight);
            int calculatedWidth = Math.round(((float) sourceHeight / (float) intrinsicHeight) * intrinsicWidth);
            boundedHeight = calculatedHeight > maxHeight ? sourceHeight : calculatedHeight;
            boundedWidth = calculatedHeight > maxHeight ? calculatedWidth : sourceWidth;
            drawable.setBounds(0, 0, boundedWidth, boundedHeight);
            spanStack.pushSpan(new ImageSpan(drawable), start, builder.length());
        }
    }

    /**
     * Turns a width or height attribute into pixels. "50%" is half the view's full width, for
     * either attribute; "120px" is 120; "2em" counts 10 per em and gives 20. A missing attribute,
     * or a bare "300", keeps defaultSize.
     */
    private int calculatePixelSize(int defaultSize, String scaleAttribAmount) {
        if(scaleAttribAmount == null) {
            return defaultSize;
        }

        scaleAttribAmount = scaleAttribAmount.trim();
        int calculatedSize = defaultSize;

        if(scaleAttribAmount.endsWith("%")) {
            float scale = Float.parseFloat(scaleAttribAmount.substring(0, scaleAttribAmount.indexOf("%")));
            float percentScale = scale / 100f;
            calculatedSize = Math.round(targetView.getWidth() * percentScale);
        }
        else if(scaleAttribAmount.endsWith("px")) {
            String pxValue = scaleAttribAmount.substring(0, scaleAttribAmount.indexOf("px"));
            calculatedSize = Math.round(Float.parseFloat(pxValue));
        }
        else if(scaleAttribAmount.endsWith("em")) {
            String emValue = scaleAttribAmount.substring(0, scaleAttribAmount.indexOf("em"));
            calculatedSize = Math.round(Float.parseFloat(emValue) * 10);
        }

        return calculatedSize;
    }

    /**
     * An exact href lookup comes first, then the filename search. A resource that can't be found
     * or decoded is logged and yields null, so handleTagNode adds no span.
     */
    protected Bitmap loadBitmap(String src, int maxWidth, int maxHeight) {
        try {
            Resource img = book.getResources().getByHref(src);

            if(img == null) {
                img = smartResourceSearch(src);
            }

            return JHGTools.decodeBitmapOfByteArrayWithMaxSize(img.getData(), maxWidth, maxHeight);
        }
        catch(Exception e) {
            JHGTools.logError(e);

            return null;
        }
    }

    /**
     * Keeps only the part after the last slash and takes the first resource href ending with it.
     * For example, "../Images/cover.jpg" becomes "cover.jpg" and matches "OEBPS/Images/cover.jpg".
     * With no match, the bare filename itself is looked up.
     */
    private Resource smartResourceSearch(String src) {
        if(src.contains("/")) {
            src = src.substring(src.lastIndexOf("/") + 1);
        }

        for(String resourceId : book.getResources().getAllHrefs()) {
            if(resourceId.endsWith(src)) {
                src = resourceId;
                break;
            }
        }

        return book.getResources().getByHref(src);
    }
}
