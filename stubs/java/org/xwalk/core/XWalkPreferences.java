// Stand-in for Crosswalk (a web runtime, not rebuilt here): its runtime preferences, which have
// no runtime to act on.
package org.xwalk.core;

public class XWalkPreferences {

    public static void setValue(String key, boolean enabled) {
    }
}
