/*
 * Evaluates a layout scan in the WebView and passes the JSON string it returns to a
 * SkeletonResultCallback bound to url. The script walks its selector table in order, keeping at
 * most 150 elements that have a nonzero size and are not hidden. An element already taken by an
 * earlier selector is skipped, so an input of type submit counts once, as a button and not also as
 * an input. Positions are page coordinates, because the scroll offset is added to each bounding
 * box. The test sees this script evaluated about a second after onPageFinished.
 */
package app.offline;

import android.webkit.WebView;

/**
 * Delayed page analysis: mode 1 reads the loaded page's layout in the WebView and hands it to
 * SkeletonResultCallback, which caches it as the page's skeleton.
 */
public final class SkeletonAnalysisRunnable implements Runnable {
    /**
     * Returns JSON.stringify of the page's path, background, viewport and visible blocks, each
     * typed with a name that SkeletonGenerator.buildSkeleton styles.
     */
    public static final String ANALYSIS_SCRIPT = "(function() {"
            + "var types = [['header, nav', 'header'], ['footer', 'footer'], ['form', 'form'], ['table', 'table'],"
            + " ['.card, article', 'card'], ['h1, h2, h3', 'title'], ['p', 'paragraph'],"
            + " ['button, .btn, input[type=submit]', 'button'], ['input, select, textarea', 'input'],"
            + " ['img, svg, video', 'image'], ['label, li, span', 'text']];"
            + "var elements = []; var seen = [];"
            + "types.forEach(function(t) {"
            + "  document.querySelectorAll(t[0]).forEach(function(el) {"
            + "    if (elements.length >= 150 || seen.indexOf(el) >= 0) return;"
            + "    var r = el.getBoundingClientRect();"
            + "    if (r.width < 1 || r.height < 1) return;"
            + "    var s = window.getComputedStyle(el);"
            + "    if (s.visibility === 'hidden' || s.display === 'none') return;"
            + "    seen.push(el);"
            + "    elements.push({type: t[1], x: Math.round(r.left + window.scrollX), y: Math.round(r.top + window.scrollY),"
            + "      width: Math.round(r.width), height: Math.round(r.height), radius: parseInt(s.borderRadius) || 0,"
            + "      hasBg: s.backgroundColor !== 'rgba(0, 0, 0, 0)' && s.backgroundColor !== 'transparent'});"
            + "  });"
            + "});"
            + "return JSON.stringify({pagePath: window.location.pathname, elementCount: elements.length,"
            + " bgColor: window.getComputedStyle(document.body).backgroundColor,"
            + " viewport: {width: window.innerWidth, height: window.innerHeight}, elements: elements});"
            + "})();";

    /**
     * Only mode 1 does anything; any other value makes run a no-op.
     */
    public final int mode;
    public final SkeletonGenerator generator;
    public final WebView webView;
    public final String url;

    public SkeletonAnalysisRunnable(SkeletonGenerator generator, WebView webView, String url, int mode) {
        this.mode = mode;
        this.generator = generator;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                // evaluateJavascript must be called on the WebView's UI thread. The script's
                // return value reaches the callback as a JSON-encoded string literal, which is why
                // the test wraps the page object with JSONObject.quote.
                webView.evaluateJavascript(ANALYSIS_SCRIPT, new SkeletonResultCallback(generator, url));
                break;
        }
    }
}
