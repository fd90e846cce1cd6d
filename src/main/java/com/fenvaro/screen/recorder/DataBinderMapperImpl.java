/*
 * Maps layout ids to bindings for this module, but its own layout table is empty, so both lookups
 * return null. Method a lists three other mappers that can serve the layouts from their own
 * modules.
 */
package com.fenvaro.screen.recorder;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.e_2;
import androidx.databinding.f_2;
import androidx.databinding.n_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends e_2 {
    public static final SparseIntArray layoutIds = new SparseIntArray(0);

    @Override
    public List a() {
        ArrayList<e_2> result = new ArrayList<>(3);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.chad.library.DataBinderMapperImpl());
        result.add(new com.fenvaro.videotoolui.DataBinderMapperImpl());
        return result;
    }

    @Override
    public n_2 b(f_2 bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so the tag check runs only for ids that
        // map to a positive value. The method returns null whether or not that check passes.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }

        return null;
    }

    @Override
    public n_2 c(f_2 bindingComponent, View[] views, int layoutId) {
        // A null or empty array skips the lookup, so views[0] is never read out of range. Only the
        // first view's tag is checked.
        if (views != null && views.length != 0) {
            int localizedLayoutId = layoutIds.get(layoutId);
            if (localizedLayoutId > 0 && views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }

        return null;
    }
}
