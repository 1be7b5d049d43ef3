/*
 * Before React Native starts, loadReactNative loads its native code in two steps. SoLoader is
 * initialised with the merged library mapping first, and then the new-architecture entry point is
 * loaded. An IOException from the init step is rethrown unchecked, so startup stops there instead
 * of going on without native libraries.
 */
package com.facebook.react;

import android.content.Context;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import java.io.IOException;

/**
 * The entry point that React Native's Gradle plugin generates: loads React Native's native
 * libraries and the new architecture.
 */
public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {
    try {
      SoLoader.init(context, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Runs only after SoLoader.init has succeeded, because loading the new architecture loads
    // native libraries.
    DefaultNewArchitectureEntryPoint.load();
  }
}
