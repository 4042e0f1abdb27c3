package org.lordelio.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * A file id is fields joined by "~", each the URL-safe Base64 of UTF-8 text, so "~" never occurs
 * inside a field: name, user id, size and, for unique ids, a random UUID.
 */
public class FileUtils {

    /**
     * Parameters arrive as name, size, userId, but the id is joined as name, userId, size.
     */
    public static String createHashedFileId(String name, String size, String userId, boolean unique) {
        String id = encode(name) + "~" + encode(userId) + "~" + encode(size);
        if (unique) {
            id += "~" + encode(UUID.randomUUID().toString());
        }
        return id;
    }

    /**
     * Decodes one field, so split the id on "~" first; text that is not Base64 makes the decoder
     * throw.
     */
    public static String decodeHashedFileData(String field) {
        return new String(Base64.getUrlDecoder().decode(field), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
