/*
 * Turns a JSON description of a page layout into a native placeholder view: a scroll view holding
 * one rounded, tinted block per described element, positioned inside a FrameLayout and pulsed by
 * an alpha animation. Element coordinates arrive in the page's viewport units and are scaled to
 * the device width. skeletonKey derives the preferences key for a URL's path, and
 * SkeletonResultCallback uses that key to store analysis results in the "skeleton_cache"
 * preferences opened here. normalizeColor converts CSS rgb/rgba strings into a form
 * Color.parseColor accepts.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SkeletonGenerator {

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler handler;

    /**
     * Shared grey fills: pale for inputs and footers, light for text and unknown types, mid for
     * titles, buttons and images.
     */
    public static final int colorPale = Color.parseColor("#F5F5F5");
    public static final int colorLight = Color.parseColor("#E0E0E0");
    public static final int colorMid = Color.parseColor("#D0D0D0");

    public SkeletonGenerator(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("skeleton_cache", Context.MODE_PRIVATE);
        // Bound to the main thread's Looper, so anything posted through this handler runs on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static String skeletonKey(String url) {
        // Extract path
        String path;
        if (url.startsWith("https://")) {
            path = url.substring(8);
        } else if (url.startsWith("http://")) {
            path = url.substring(7);
        } else {
            path = url;
        }

        // Remove domain
        int firstSlash = path.indexOf('/');
        if (firstSlash > 0) {
            path = path.substring(firstSlash);
        } else {
            path = "/";
        }

        // Remove query params
        int queryStart = path.indexOf('?');
        if (queryStart > 0) {
            path = path.substring(0, queryStart);
        }

        // Remove trailing slash
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        android.util.Log.d("SkeletonGenerator", "URL: " + url + " -> Path: " + path + " -> Key: skeleton_" + path.hashCode());
        // The "skeleton_" prefix keeps these keys apart from any other names in the same
        // preferences file.
        return "skeleton_" + path.hashCode();
    }


    /**
     * Throws JSONException when "viewport" or "elements" is missing, or when any element lacks
     * type, x, y, width or height; "radius" defaults to 4 and "bgColor" to white.
     */
    public final ScrollView buildSkeleton(JSONObject skeletonData) throws JSONException {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);

        String bgColor = skeletonData.optString("bgColor", "#ffffff");
        try {
            // A color that still fails to parse after normalizeColor falls back to the pale grey
            // instead of failing the build.
            scrollView.setBackgroundColor(Color.parseColor(normalizeColor(bgColor)));
        } catch (Exception e) {
            scrollView.setBackgroundColor(colorPale);
        }

        FrameLayout content = new FrameLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONObject viewport = skeletonData.getJSONObject("viewport");
        int viewportWidth = viewport.getInt("width");
        int viewportHeight = viewport.getInt("height");

        JSONArray elements = skeletonData.getJSONArray("elements");
        int maxY = 0;

        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            String type = element.getString("type");
            int x = element.getInt("x");
            int y = element.getInt("y");
            int width = element.getInt("width");
            int height = element.getInt("height");
            int radius = element.optInt("radius", 4);

            float density = context.getResources().getDisplayMetrics().density;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            // Scale coordinates to screen width
            float scaleX = (float) screenWidth / viewportWidth;
            int scaledX = Math.round(x * scaleX);
            int scaledY = Math.round(y * scaleX);
            int scaledWidth = Math.round(width * scaleX);
            int scaledHeight = Math.round(height * scaleX);

            // Ensure minimum dimensions for shimmer effect
            int minWidth = (int)(15 * density);
            int minHeight = (int)(8 * density);

            scaledWidth = Math.max(scaledWidth, minWidth);
            scaledHeight = Math.max(scaledHeight, minHeight);

            // Clamp to screen bounds
            if (scaledX < 0) scaledX = 0;
            if (scaledX + scaledWidth > screenWidth) {
                scaledWidth = screenWidth - scaledX;
            }

            // Create skeleton element
            View skeletonView = new View(context);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    scaledWidth, scaledHeight);
            params.leftMargin = scaledX;
            params.topMargin = scaledY;
            skeletonView.setLayoutParams(params);

            // Create gradient drawable
            GradientDrawable gradient = new GradientDrawable();

            // Scale radius proportionally
            float scaledRadius = radius * density * scaleX;
            if (scaledRadius > scaledHeight / 2.0f) {
                scaledRadius = scaledHeight / 2.0f;
            }
            if (scaledRadius < 4 * density) {
                scaledRadius = 4 * density; // Min radius for visibility
            }
            gradient.setCornerRadius(scaledRadius);

            // Style based on element type
            switch (type) {
                case "title":
                    gradient.setColor(colorMid);
                    break;

                case "header":
                    gradient.setColor(Color.parseColor("#F0F0F0"));
                    break;

                case "paragraph":
                case "text":
                    gradient.setColor(colorLight);
                    break;

                case "button":
                    gradient.setColor(colorMid);
                    gradient.setCornerRadius(Math.min(8 * density, scaledHeight / 2.0f));
                    break;

                case "input":
                    gradient.setColor(colorPale);
                    gradient.setStroke((int)(1 * density), colorLight);
                    gradient.setCornerRadius(4 * density);
                    break;

                case "image":
                    gradient.setColor(colorMid);
                    // The squareness test compares the unscaled viewport sizes and accepts a
                    // difference below 20 units.
                    if (width == height || Math.abs(width - height) < 20) {
                        gradient.setCornerRadius(scaledHeight / 2.0f); // Circle for square images
                    }
                    break;

                case "card":
                case "container":
                    gradient.setColor(Color.parseColor("#FAFAFA"));
                    gradient.setCornerRadius(8 * density);
                    break;

                case "table":
                    gradient.setColor(Color.parseColor("#F8F8F8"));
                    gradient.setStroke((int)(1 * density), Color.parseColor("#E8E8E8"));
                    break;

                case "form":
                    gradient.setColor(Color.parseColor("#FCFCFC"));
                    gradient.setCornerRadius(8 * density);
                    break;

                case "footer":
                    gradient.setColor(colorPale);
                    break;

                default:
                    gradient.setColor(colorLight);
                    break;
            }

            skeletonView.setBackground(gradient);
            content.addView(skeletonView);

            maxY = Math.max(maxY, element.getInt("y") + element.getInt("height"));
        }

        // Set content height
        content.setMinimumHeight(Math.max(maxY + 100, viewportHeight));
        scrollView.addView(content);

        // Add shimmer animation
        Animation shimmer = new AlphaAnimation(1.0f, 0.6f);
        shimmer.setDuration(800);
        shimmer.setRepeatMode(Animation.REVERSE);
        shimmer.setRepeatCount(Animation.INFINITE);
        scrollView.startAnimation(shimmer);

        return scrollView;
    }

    public static String normalizeColor(String color) {
        if (color == null || color.isEmpty()) return "#ffffff";
        // For "rgb(12, 34, 56)", stripping r, g, b, a, parentheses and whitespace leaves
        // "12,34,56", which formats as "#0c2238"; any rgba alpha in a fourth part is ignored.
        if (color.startsWith("rgba") || color.startsWith("rgb")) {
            try {
                String values = color.replaceAll("[rgba()\\s]", "");
                String[] parts = values.split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                return String.format("#%02x%02x%02x", r, g, b);
            } catch (Exception e) {
                return "#ffffff";
            }
        }
        // Hex and named colors pass through unchanged, leaving Color.parseColor to accept or
        // reject them.
        return color;
    }

}
