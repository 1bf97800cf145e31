/*
 * Base activity for the screens shown here. It keeps uiActive true from onCreate and onStart until
 * onStop or onDestroy, giving package code a flag for whether the screen is live. Subclasses that
 * call super.onStop at the end of their own onStop still see uiActive as true while their code
 * runs.
 */
package com.jalleza.gizmootlib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/* ******************************************************************** */
public class GizmootScreen extends AppCompatActivity {

    /* ******************************************************************** */
    boolean uiActive = false;
    boolean uiHandlingEvent = false;

    /* ******************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        uiActive = true;
    }

    /* ******************************************************************** */
    @Override
    protected void onStart() {

        super.onStart();
        uiActive = true;
    }

    /* ******************************************************************** */
    @Override
    protected void onStop() {

        uiActive = false;

        super.onStop();
    }

    /* ******************************************************************** */
    @Override
    protected void onDestroy() {

        uiActive = false;
        super.onDestroy();
    }
}
/* END CLASS */
