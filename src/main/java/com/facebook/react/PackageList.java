/*
 * getPackages builds a new list on every call, holding one MainReactPackage. The Application
 * passed to the constructor is never read. A caller can add to the returned list without changing
 * what later calls return.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;

/**
 * The autolinked package list that React Native's Gradle plugin generates. This build has no
 * Gradle and no autolinked library is known, so it holds React Native's own package alone.
 */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage());
    return packages;
  }
}
