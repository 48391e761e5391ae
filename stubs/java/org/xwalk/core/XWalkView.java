// Stand-in for Crosswalk's view (a web runtime, not rebuilt here). There is no Crosswalk runtime
// on this host, so building one fails as it does on a device without the runtime, and the app
// falls back to the platform WebView.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class XWalkView extends View {

    public XWalkView(Context context, Activity activity) {
        super(context);
        throw new UnsupportedOperationException("no Crosswalk runtime");
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void load(String url, String content) {
    }

    public void resumeTimers() {
    }

    public void pauseTimers() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }
}
