/*
 * Exposes two setters that each take a View, one public and one internal.
 */
package com.telnovik.push.external;

import android.view.View;

public interface EmptyViewMethodAccessor {
    public void setEmptyViewInternal(View emptyView);

    public void setEmptyView(View emptyView);
}
