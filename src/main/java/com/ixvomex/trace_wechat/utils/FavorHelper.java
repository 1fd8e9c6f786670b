/*
 * Merges lists of selected string keys into one list kept by a lazily created singleton, adding on
 * later calls only keys not yet stored.
 */
package com.ixvomex.trace_wechat.utils;

import java.util.List;

public class FavorHelper {

    private static FavorHelper instance;

    public static FavorHelper instance() {
        if (instance == null)
            instance = new FavorHelper();
        return instance;
    }

    private List<String> mSelected;

    public void favor(List<String> selected) {
        if(mSelected == null){
            // The first call keeps the given list object itself, so later merges add into that
            // same list.
            mSelected = selected;
        }else{
            int size = selected.size();
            for (int i = 0; i < size; i++) {
                String key = selected.get(i);
                if(!mSelected.contains(key)){
                    mSelected.add(key);
                }
            }
        }
    }
}
