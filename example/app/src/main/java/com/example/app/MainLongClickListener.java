package com.example.app;

import android.view.View;

/** A long-click listener: gets the long-click hook. */
public class MainLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        System.out.println("app: MainLongClickListener.onLongClick");
        // callApp prints any non-null result, so this shows up as "-> true".
        return true;
    }
}
