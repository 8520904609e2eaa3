/*
 * Stands in for Android's ContextImpl under Robolectric: removeStickyBroadcast records each
 * Intent's action in call order and removes nothing, so a test can see which sticky broadcasts the
 * SDK cleared.
 */
package ad.labs.sdk;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Robolectric keeps sticky broadcasts but ignores removeStickyBroadcast: this writes the removals down. */
@Implements(className = "android.app.ContextImpl")
public class StickyRemovalShadow extends ShadowContextImpl {
    /**
     * Static so that test code can read the actions without holding the shadow instance.
     */
    public static final List<String> removed = new ArrayList<>();

    @Implementation
    protected void removeStickyBroadcast(Intent intent) {
        removed.add(intent.getAction());
    }
}
