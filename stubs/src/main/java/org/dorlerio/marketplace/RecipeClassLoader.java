// Stand-in for the outside refactoring engine's RecipeClassLoader: loads recipe jars child-first, except the
// engine's own packages (and those a subclass adds), which come from the parent so both sides share one Recipe type.
package org.dorlerio.marketplace;

import org.dorlerio.internal.lang.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class RecipeClassLoader extends URLClassLoader {
    private static final List<String> PARENT_DELEGATED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.dorlerio.", "org.slf4j.", "org.jspecify.", "com.fasterxml.jackson.", "io.micrometer.");

    private @Nullable List<String> additional;

    public RecipeClassLoader(@Nullable Path recipeJar, List<Path> classpath) {
        super(urls(recipeJar, classpath), RecipeClassLoader.class.getClassLoader());
    }

    public RecipeClassLoader(List<Path> classpath) {
        this(null, classpath);
    }

    private static URL[] urls(@Nullable Path recipeJar, List<Path> classpath) {
        List<URL> urls = new ArrayList<>();
        try {
            if (recipeJar != null) {
                urls.add(recipeJar.toUri().toURL());
            }
            for (Path p : classpath) {
                if (!p.equals(recipeJar)) {
                    urls.add(p.toUri().toURL());
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        return urls.toArray(new URL[0]);
    }

    /** Class or package names (prefixes) that are loaded from the parent first. */
    protected List<String> getAdditionalParentDelegatedPackages() {
        return List.of();
    }

    private boolean parentFirst(String name) {
        if (additional == null) {
            additional = getAdditionalParentDelegatedPackages();
        }
        for (String prefix : PARENT_DELEGATED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        for (String prefix : additional) {
            if (name.equals(prefix) || name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (parentFirst(name)) {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        c = findClass(name);
                    }
                } else {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        c = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
