/*
 * Builds a run input from a prompt plus attachments. Text files are folded into the prompt as
 * fenced blocks, and images become base64 JPEG data URLs. The result is either a plain String or a
 * one-element list holding a single user message with a content array. Item tells the kinds apart
 * by which field is non-null, and jpeg is checked first.
 */
package net.dorranex.android.core;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Text folding plus replay-safe inline images. Pure. */
public final class AttachmentInput {
    public static final class Item {
        public final String name;
        public final byte[] jpeg; // non-null for an image
        public final String text; // non-null for a file
        public Item(String name, byte[] jpeg, String text) {
            this.name = name; this.jpeg = jpeg; this.text = text;
        }
    }

    public static final int MAX_TEXT_CHARS = 48_000;
    public static final int MAX_IMAGE_BYTES = 512 * 1024;
    public static final int MAX_ATTACHMENTS = 10;

    private AttachmentInput() {}

    /** Plain text when there are no images; otherwise one inline JPEG content array. */
    public static Object runInput(String prompt, List<Item> attachments) {
        // The count check runs before any encoding, so eleven items fail even when each is small.
        if (attachments.size() > MAX_ATTACHMENTS)
            throw new IllegalArgumentException("Too many attachments");
        StringBuilder text = new StringBuilder(prompt);
        List<Object> images = new ArrayList<>();
        // An item with neither jpeg nor text adds nothing.
        for (Item a : attachments) {
            if (a.jpeg != null) {
                // The local staging cap is also the replay cap before base64 expansion.
                if (a.jpeg.length > MAX_IMAGE_BYTES)
                    throw new IllegalArgumentException("Image exceeds 512 KB");
                Map<String, Object> img = new LinkedHashMap<>();
                img.put("type", "image_url");
                img.put("image_url", Collections.singletonMap("url",
                        "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(a.jpeg)));
                images.add(img);
            } else if (a.text != null) {
                // Line breaks in the name are turned into spaces so the name stays on the
                // "Attached file:" line and cannot split the fence layout; name must be non-null
                // here.
                String safe = a.name.replace('\n', ' ').replace('\r', ' ');
                // The blank-line separator is skipped when the text so far is empty, so a
                // file-only input starts directly with "Attached file:".
                text.append(text.length() == 0 ? "" : "\n\n")
                        .append("Attached file: ").append(safe)
                        .append("\n```\n").append(BoundedText.cap(a.text, MAX_TEXT_CHARS))
                        .append("\n```");
            }
        }
        // With no images the folded text goes out as a String, even when it is empty.
        if (images.isEmpty()) return text.toString();

        List<Object> content = new ArrayList<>();
        // An empty prompt with no text files gives a content array of images only, with no text
        // part.
        if (text.length() > 0) {
            Map<String, Object> part = new LinkedHashMap<>();
            part.put("type", "text"); part.put("text", text.toString());
            content.add(part);
        }
        content.addAll(images);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "user"); message.put("content", content);
        return Collections.singletonList(message);
    }
}
