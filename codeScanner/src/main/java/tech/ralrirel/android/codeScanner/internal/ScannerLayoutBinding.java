/*
 * Gives typed access to the views of the scanner layout. inflate builds R.layout.scanner_layout
 * and hands its root to bind, which looks up each named child under that root through required and
 * passes it to the constructor. A missing id stops construction with a NullPointerException, so a
 * returned object has all ten fields set. getRoot returns the outer FrameLayout that callers place
 * on screen.
 */
package tech.ralrirel.android.codeScanner.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.ralrirel.android.codeScanner.R;

import tech.ralrirel.android.codeScanner.implementation.ui.LaserAnimationView;

public final class ScannerLayoutBinding implements ViewBinding {

    public final @NonNull FrameLayout rootLayout;

    public final @NonNull LinearLayout buttonBar;
    public final @NonNull ImageButton closeButton;
    public final @NonNull ConstraintLayout topPanel;
    public final @NonNull LaserAnimationView laserView;
    public final @NonNull ConstraintLayout overlayLayout;

    public final @NonNull PreviewView previewView;

    public final @NonNull TextView titleText;
    public final @NonNull ConstraintLayout bottomPanel;

    public final @NonNull TextView descriptionText;

    /**
     * Parameter order differs from field order. Same-typed arguments such as topPanel,
     * bottomPanel and overlayLayout, or descriptionText and titleText, can be swapped without any
     * compile error, so pass them strictly by position.
     */
    public ScannerLayoutBinding(@NonNull FrameLayout rootLayout, @NonNull ConstraintLayout topPanel, @NonNull LinearLayout buttonBar, @NonNull ConstraintLayout bottomPanel, @NonNull TextView descriptionText, @NonNull ImageButton closeButton, @NonNull LaserAnimationView laserView, @NonNull PreviewView previewView, @NonNull ConstraintLayout overlayLayout, @NonNull TextView titleText) {
        this.rootLayout = rootLayout;
        this.topPanel = topPanel;
        this.buttonBar = buttonBar;
        this.bottomPanel = bottomPanel;
        this.descriptionText = descriptionText;
        this.closeButton = closeButton;
        this.laserView = laserView;
        this.previewView = previewView;
        this.overlayLayout = overlayLayout;
        this.titleText = titleText;
    }

    @Override
    public final @NonNull View getRoot() {
        // The same FrameLayout that bind received, so this is the view callers put into a window
        // or container.
        return rootLayout;
    }

    public static @NonNull ScannerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given and attachToParent is false, so the inflated tree comes back detached
        // and the root's layout parameters are not resolved against any container.
        return bind(inflater.inflate(R.layout.scanner_layout, null, false));
    }

    public static @NonNull ScannerLayoutBinding bind(@NonNull View root) {
        // The root itself is cast rather than looked up, so a layout whose top element is not a
        // FrameLayout fails here with ClassCastException. The ids follow constructor position, for
        // example the second argument is top_panel for topPanel.
        return new ScannerLayoutBinding((FrameLayout) root, required(root, R.id.top_panel),
                required(root, R.id.button_bar), required(root, R.id.bottom_panel), required(root, R.id.description_text),
                required(root, R.id.close_button), required(root, R.id.laser_view), required(root, R.id.preview_view),
                required(root, R.id.overlay_layout), required(root, R.id.title_text));
    }

    /**
     * The view with this id under root; a missing one fails as generated view bindings do. The
     * manual-entry binding uses it too.
     */
    static <T extends View> T required(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            // getResourceName turns the int id into its resource name, so the message shows which
            // view is absent.
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }

}
