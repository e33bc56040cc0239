/*
 * A RecyclerView that drops its adapter each time it is detached from the window.
 */
package com.ixlerel.dev17179.app820909;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{

    public DetachingRecyclerView(Context context){
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown, so none stay
        // attached once the adapter is null.
        swapAdapter(null, true);
    }
}
