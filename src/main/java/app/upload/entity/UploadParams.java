/*
 * Wraps a string-to-string map of form parameters, created empty.
 */
package app.upload.entity;

import java.util.HashMap;

public class UploadParams {

    public HashMap<String, String> map = new HashMap<>();

}
