// Stand-in for Google Cast SDK com.google.android.gms.cast.CastPresentation: a plain android.app.Presentation.
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {
    public CastPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    public CastPresentation(Context outerContext, Display display, int theme) {
        super(outerContext, display, theme);
    }
}
