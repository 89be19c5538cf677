/*
 * Receives the JSON-encoded result of a page-structure script run through evaluateJavascript. When
 * that result describes at least one element, it is stored in the generator's preferences under
 * the skeleton key for the URL given at construction.
 */
package app.offline;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the page structure analysis result as a cached skeleton.
 */
public final class SkeletonResultCallback implements ValueCallback<String> {
    /**
     * Receive the return value from evaluateJavascript.
     */
    @Override
    public final void onReceiveValue(String value) {
        // The WebView delivers the text "null" when the script's value is null or undefined.
        if (value == null || value.equals("null") || value.isEmpty()) {
            android.util.Log.w("SkeletonGenerator", "Empty result from skeleton analysis for: " + url);
            return;
        }

        try {
            // Result is already a string, but may have extra quotes
            String cleaned = value;
            // A string result arrives JSON-quoted, and stripping the quotes then unescaping \" and
            // \\ recovers the object text, so "{\"elementCount\":3}" becomes {"elementCount":3};
            // other escapes such as \n stay as written.
            if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
                cleaned = cleaned.substring(1, cleaned.length() - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\");
            }

            JSONObject skeleton = new JSONObject(cleaned);
            int count = skeleton.optInt("elementCount", 0);
            // pagePath only feeds the log message below.
            String path = skeleton.optString("pagePath", url);

            // Results with no elements, or no elementCount field, are not written, so an earlier
            // skeleton under the key is kept.
            if (count > 0) {
                String key = SkeletonGenerator.skeletonKey(url);
                generator.prefs.edit().putString(key, cleaned).apply();

                android.util.Log.d("SkeletonGenerator",
                        "Skeleton cached for: " + path + " with " + count + " elements");
            } else {
                android.util.Log.w("SkeletonGenerator",
                        "No elements found for skeleton: " + url);
            }

        } catch (JSONException e) {
            android.util.Log.e("SkeletonGenerator",
                    "Invalid JSON from analysis: " + e.getMessage());
        }
    }

    /**
     * Supplies the preferences the result is written to.
     */
    public final SkeletonGenerator generator;
    /**
     * The storage key and the log messages are both derived from this URL, not from the script's
     * pagePath.
     */
    public final String url;

    public SkeletonResultCallback(SkeletonGenerator generator, String url) {
        this.generator = generator;
        this.url = url;
    }
}
