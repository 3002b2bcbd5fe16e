/*
 * Packs a JSON object into an in-memory zip holding a single file, info.json, for upload.
 */
package com.melvadex.java.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;

public class Utilities {
    /**
     * Name of the JSON file inside the zip.
     */
    public static final String INFO_JSON_FILE_NAME = "info.json";

    /**
     * Zips the JSON text as one file, in memory.
     */
    public static ByteArrayOutputStream zipUpFile(JSONObject jsonObject) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip at the end of the try writes the archive's end records, so bytes holds a
        // complete zip only after this block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(INFO_JSON_FILE_NAME));
            // The JSON text is encoded as UTF-8 explicitly, so the result doesn't depend on the
            // platform charset.
            zip.write(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return bytes;
    }
}
