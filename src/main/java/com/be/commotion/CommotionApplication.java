/*
 * Installs multidex support when the application attaches its base context, before any other
 * startup code runs.
 */
package com.be.commotion;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class CommotionApplication extends Application {

  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
}
