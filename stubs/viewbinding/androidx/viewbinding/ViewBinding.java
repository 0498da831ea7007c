// Stand-in for androidx.viewbinding (the Android Gradle plugin's view binding runtime), which no
// registry here serves: only what the project's binding classes call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
