// Part of the host (see Host): Robolectric's own Filter runs performFiltering on the calling
// thread; a device runs it on the Filter's worker thread and publishes on the main thread. This
// shadow restores the device's behaviour by running Android's real Filter.filter.
package com.renlano;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Filter.class)
public class HostFilter {
    @RealObject
    private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
