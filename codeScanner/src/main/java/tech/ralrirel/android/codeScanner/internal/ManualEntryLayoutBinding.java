/*
 * Wraps the manual-entry layout's views in one object. inflate creates the layout with no parent
 * and hands its root to bind, which casts the root to FrameLayout and finds each of the other
 * thirteen views by id through the shared required helper, so a missing view throws
 * NullPointerException naming its id. The constructor only stores the views; callers read the
 * public final fields and attach getRoot to their own hierarchy.
 */
package tech.ralrirel.android.codeScanner.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import tech.ralrirel.android.codeScanner.R;

import static tech.ralrirel.android.codeScanner.internal.ScannerLayoutBinding.required;

import tech.ralrirel.android.codeScanner.implementation.ui.LaserAnimationView;

/**
 * Holds the manual-entry screen's views, each final and non-null, assigned once in the
 * constructor.
 */
public final class ManualEntryLayoutBinding implements ViewBinding {

    /**
     * Not looked up by id: bind takes the passed view itself, so the layout's top element must be
     * a FrameLayout or bind throws ClassCastException before any child lookup runs.
     */
    public final @NonNull FrameLayout rootLayout;

    public final @NonNull LinearLayout buttonBar;
    public final @NonNull LinearLayout footerLayout;
    public final @NonNull ConstraintLayout headerLayout;
    public final @NonNull EditText inputField;

    public final @NonNull LaserAnimationView laserView;

    public final @NonNull TextView hintText;

    public final @NonNull FrameLayout previewFrame;
    public final @NonNull PreviewView previewView;
    public final @NonNull LinearLayout topLayout;

    public final @NonNull ConstraintLayout bodyLayout;

    public final @NonNull ImageButton toggleButton;

    public final @NonNull View dividerView;

    public final @NonNull View separatorView;

    /**
     * Parameter order differs from field order. Same-typed neighbours can be swapped silently:
     * topLayout, footerLayout and buttonBar; dividerView and separatorView; headerLayout and
     * bodyLayout; rootLayout and previewFrame. Pass them strictly by position.
     */
    public ManualEntryLayoutBinding(@NonNull FrameLayout rootLayout, @NonNull ConstraintLayout headerLayout, @NonNull LinearLayout topLayout, @NonNull ConstraintLayout bodyLayout, @NonNull FrameLayout previewFrame, @NonNull EditText inputField, @NonNull ImageButton toggleButton, @NonNull LaserAnimationView laserView, @NonNull View dividerView, @NonNull LinearLayout footerLayout, @NonNull PreviewView previewView, @NonNull View separatorView, @NonNull LinearLayout buttonBar, @NonNull TextView hintText) {
        // The @NonNull marks are not checked at runtime, so a direct constructor call can store
        // null; only going through bind ensures every field was actually found.
        this.rootLayout = rootLayout;
        this.headerLayout = headerLayout;
        this.topLayout = topLayout;
        this.bodyLayout = bodyLayout;
        this.previewFrame = previewFrame;
        this.inputField = inputField;
        this.toggleButton = toggleButton;
        this.laserView = laserView;
        this.dividerView = dividerView;
        this.footerLayout = footerLayout;
        this.previewView = previewView;
        this.separatorView = separatorView;
        this.buttonBar = buttonBar;
        this.hintText = hintText;
    }

    /**
     * The outer rootLayout, not previewFrame, is the view the host attaches.
     */
    @Override
    public final @NonNull View getRoot() {
        return rootLayout;
    }

    public static @NonNull ManualEntryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the new root unattached, so the caller
        // must add getRoot to a container itself.
        return bind(inflater.inflate(R.layout.manual_entry_layout, null, false));
    }

    public static @NonNull ManualEntryLayoutBinding bind(@NonNull View root) {
        // Arguments are evaluated left to right in the constructor's parameter order; the first
        // absent id aborts the bind, and the exception message gives that id's resource name.
        return new ManualEntryLayoutBinding((FrameLayout) root, required(root, R.id.header_layout),
                required(root, R.id.top_layout), required(root, R.id.body_layout), required(root, R.id.preview_frame),
                required(root, R.id.input_field), required(root, R.id.toggle_button), required(root, R.id.laser_view),
                required(root, R.id.divider_view), required(root, R.id.footer_layout), required(root, R.id.preview_view),
                required(root, R.id.separator_view), required(root, R.id.button_bar), required(root, R.id.hint_text));
    }

}
