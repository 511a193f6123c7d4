package kh.ipay.mobile;

import android.app.Application;

/**
 * The Application class named in the manifest.
 */
public class IPayApplication extends Application {
}
