// Stand-in for the support RenderScript context (android.support.v8.renderscript.RenderScript): the work of the
// scripts here is done in plain Java on the calling thread, so the context carries no state.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
