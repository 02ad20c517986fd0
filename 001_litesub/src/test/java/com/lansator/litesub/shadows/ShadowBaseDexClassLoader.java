/*
 * Host shim, not part of the app: Robolectric runs on a JVM, which has no Dalvik to define the
 * classes of a dex file. A phone loads lansator_util.zip (and example_util.zip) itself; here the
 * zip holds JVM classes, and this shadow serves them from a URLClassLoader whose parent is the
 * sandbox's loader, so the app's own DexClassLoader code runs unchanged.
 */
package com.lansator.litesub.shadows;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private URLClassLoader loader;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                urls[i] = new File(paths[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dexPath, e);
        }
        loader = new URLClassLoader(urls, BaseDexClassLoader.class.getClassLoader());
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }
}
