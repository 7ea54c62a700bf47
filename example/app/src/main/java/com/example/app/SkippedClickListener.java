package com.example.app;

import android.view.View;

/** A click listener matched by the swazzler classSkipList: left unchanged. */
public class SkippedClickListener implements View.OnClickListener {
    /**
     * callApp calls this the same way as MainClickListener, so the two outputs can be compared.
     */
    @Override
    public void onClick(View v) {
        System.out.println("app: SkippedClickListener.onClick");
    }
}
