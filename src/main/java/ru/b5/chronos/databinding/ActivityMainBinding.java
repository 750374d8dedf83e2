/*
 * Binds the activity_main layout's views to typed fields. inflate builds the view tree and passes
 * it to bind, which looks up each required child by ID and either returns a binding or fails on
 * the first missing view. The top FrameLayout is stored twice: as rootView, returned by getRoot,
 * and as the public root field.
 */
package ru.b5.chronos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.b5.chronos.R;

/** View binding for layout activity_main. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Same object as root, because bind passes the cast view tree for both.
     */
    private final FrameLayout rootView;

    public final FrameLayout root;
    public final WebView webView;
    public final LinearLayout offlineView;
    public final TextView offlineTitle;
    public final Button offlineRetry;
    public final TextView diagText;

    private ActivityMainBinding(
            FrameLayout rootView,
            TextView diagText,
            Button offlineRetry,
            TextView offlineTitle,
            LinearLayout offlineView,
            FrameLayout root,
            WebView webView) {
        this.rootView = rootView;
        this.root = root;
        this.webView = webView;
        this.offlineView = offlineView;
        this.offlineTitle = offlineTitle;
        this.offlineRetry = offlineRetry;
        this.diagText = diagText;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so the parent only supplies layout params; if attachment is
        // requested, it is done explicitly on the next lines.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Holds the ID of the lookup in progress, so after a break it names the view that was not
        // found.
        int id;
        // Each lookup breaks out of this labeled block on null, which skips construction and falls
        // through to the error below.
        missingId: {
            id = R.id.diagText;
            TextView diagText = ViewBindings.findChildViewById(rootView, id);
            if (diagText == null) {
                break missingId;
            }
            id = R.id.offlineRetry;
            Button offlineRetry = ViewBindings.findChildViewById(rootView, id);
            if (offlineRetry == null) {
                break missingId;
            }
            id = R.id.offlineTitle;
            TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
            if (offlineTitle == null) {
                break missingId;
            }
            id = R.id.offlineView;
            LinearLayout offlineView = ViewBindings.findChildViewById(rootView, id);
            if (offlineView == null) {
                break missingId;
            }
            // The view tree's top view must be a FrameLayout; any other type makes this cast throw
            // ClassCastException.
            FrameLayout root = (FrameLayout) rootView;
            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            // root is passed twice because both rootView and root refer to the layout's top view.
            return new ActivityMainBinding(
                    root,
                    diagText,
                    offlineRetry,
                    offlineTitle,
                    offlineView,
                    root,
                    webView);
        }
        // Turns the numeric ID into its resource name, such as ru.b5.chronos:id/webView, for a
        // readable message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
