// Stand-in for androidx.viewbinding (not served on Maven Central): only what the binding classes call.
package androidx.viewbinding;

import android.view.View;

/** A generated binding: gives the root view of its layout. */
public interface ViewBinding {
    View getRoot();
}
