/*
 * Converts a picked content URI into an attachment item holding either JPEG bytes or text. The
 * display name is looked up first. The MIME type reported by the content resolver then picks a
 * branch: PDFs are text-extracted, videos give a frame, images are downsampled while decoding, and
 * text-like types are read as UTF-8. Any other type, or a null type, fails with a message listing
 * what can be attached. Images and video frames go through one loop that shrinks and recompresses
 * them until the JPEG fits the byte limit.
 */
package net.dorranex.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.dorranex.android.core.AttachmentInput;
import net.dorranex.android.core.BoundedText;

final class PickerFiles {
    private PickerFiles() {}

    static AttachmentInput.Item load(Context context, Uri uri) throws Exception {
        // Kept when the provider returns no row for the name query.
        String name = "Attachment";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        String mime = context.getContentResolver().getType(uri);
        if ("application/pdf".equals(mime)) {
            // PDFBox resources are initialized before any document is loaded.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalArgumentException("Unreadable PDF");
                // The whole PDF is buffered in memory first, up to 12 MiB. A larger file fails as
                // too large.
                try (PDDocument document = PDDocument.load(bounded(input, 12 * 1024 * 1024))) {
                    String text = new PDFTextStripper().getText(document).trim();
                    // A PDF with no extractable text is rejected rather than attached blank.
                    if (text.isEmpty()) throw new IllegalArgumentException("This PDF has no extractable text");
                    return new AttachmentInput.Item(name, null, BoundedText.cap(text, AttachmentInput.MAX_TEXT_CHARS));
                }
            }
        }
        if (mime != null && mime.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                // Only the first frame is attached, and the name suffix tells the user so.
                Bitmap frame = retriever.getFrameAtTime(0);
                if (frame == null) throw new IllegalArgumentException("Video has no readable still frame");
                return image(name + " (video still, no audio)", frame);
            } finally { retriever.release(); }
        }
        if (mime != null && mime.startsWith("image/")) {
            // The first pass reads only the dimensions, so a large photo is not fully decoded just
            // to measure it.
            BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, probe); }
            if (probe.outWidth <= 0 || probe.outHeight <= 0) throw new IllegalArgumentException("Unreadable image");
            probe.inJustDecodeBounds = false;
            int longest = Math.max(probe.outWidth, probe.outHeight);
            probe.inSampleSize = 1;
            while (longest / probe.inSampleSize > 1600) probe.inSampleSize *= 2;
            Bitmap bitmap;
            // The stream is opened again because the probe pass consumed the first one.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, probe); }
            if (bitmap == null) throw new IllegalArgumentException("Unreadable image");
            return image(name, bitmap);
        }
        if (mime != null && (mime.startsWith("text/") || mime.equals("application/json") || mime.equals("application/xml"))) {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalArgumentException("Unreadable attachment");
                // Caps the raw bytes at 192000 and decodes them as UTF-8.
                String text = new String(bounded(input, 192000), StandardCharsets.UTF_8);
                return new AttachmentInput.Item(name, null, text);
            }
        }
        throw new IllegalArgumentException("Attach an image, PDF, video still, or UTF-8 text file.");
    }

    /**
     * The size check runs before each write, so input of exactly maxBytes is accepted and one more
     * byte fails.
     */
    private static byte[] bounded(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (output.size() + read > maxBytes) throw new IllegalArgumentException("Attachment is too large");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    // Shrinks the longest edge and lowers JPEG quality until the image fits; always recycles the source.
    private static AttachmentInput.Item image(String name, Bitmap source) {
        try {
            int edge = 1600;
            // The edge shrinks by a quarter each round: 1600, 1200, 900, 675, 506, 379. Next comes
            // 284, which ends the loop, so at most six sizes are tried.
            while (edge >= 300) {
                int longest = Math.max(source.getWidth(), source.getHeight());
                // Scales so the longest side equals edge, keeping each side at least 1 pixel. An
                // image already within edge is compressed as it is.
                Bitmap candidate = longest > edge
                        ? Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() * edge / longest), Math.max(1, source.getHeight() * edge / longest), true)
                        : source;
                // Each size tries three qualities before shrinking further. The size limit is
                // AttachmentInput.MAX_IMAGE_BYTES, which is 512 KiB.
                for (int quality : new int[]{80, 65, 50}) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    candidate.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
                    if (jpeg.size() <= AttachmentInput.MAX_IMAGE_BYTES) {
                        // Only scaled copies are recycled here, because the source is recycled in
                        // the finally block.
                        if (candidate != source) candidate.recycle();
                        return new AttachmentInput.Item(name, jpeg.toByteArray(), null);
                    }
                }
                if (candidate != source) candidate.recycle();
                edge = edge * 3 / 4;
            }
            throw new IllegalArgumentException("Image is too detailed to attach");
        } finally { source.recycle(); }
    }
}
