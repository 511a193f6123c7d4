/*
 * Activity that only runs the inherited ActCommon setup and sets no layout or behaviour of its
 * own.
 */
package kh.ipay.mobile.ui.profile;

import android.os.Bundle;

import kh.ipay.mobile.ui.common.ActCommon;

public class ActRegisterSteps extends ActCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
