package com.example.app;

import android.view.View;

/** A click listener: gets the click hook. */
public class MainClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Printed so the run shows this body executing, next to any lines the hook stubs print.
        System.out.println("app: MainClickListener.onClick");
    }
}
