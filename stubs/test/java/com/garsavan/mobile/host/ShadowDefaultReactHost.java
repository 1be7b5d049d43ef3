// Stand-in for React Native's host (a host part): the real one runs the JavaScript engine and the
// renderer, which are native code, so here the app is handed a plain host that keeps its packages.
package com.garsavan.mobile.host;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  @Implementation
  protected static ReactHost getDefaultReactHost(
      Context context,
      List<? extends ReactPackage> packageList,
      String jsMainModulePath,
      String jsBundleAssetPath,
      String jsBundleFilePath,
      JSRuntimeFactory jsRuntimeFactory,
      boolean useDevSupport,
      List<? extends Function1<? super ReactContext, ? extends CxxReactPackage>> cxxReactPackageProviders,
      Function1<? super Exception, Unit> exceptionHandler,
      BindingsInstaller bindingsInstaller) {
    // Only packageList is used, and each call makes a new host, while DefaultReactHost reuses one
    // host per process.
    return new StandInReactHost(packageList);
  }
}
