/*
 * Empty shadows that replace Robolectric's default ones for TabHost and TabSpec; since they
 * declare no shadow methods, the framework's own code runs.
 */
package com.melrozo.xjzshou;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost's own code run: Robolectric's default shadows keep the tab views out of the
 * TabWidget, so the bottom bar would stay empty. Use with {@link Spec} in @Config(shadows).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
