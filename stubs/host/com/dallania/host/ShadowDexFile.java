/*
 * Stand-in for the dex listing of a device: Robolectric has none, so DexFile.entries() lists the
 * compiled classes of the app (target/classes), dotted. Registered for every run by shadows= in
 * robolectric.properties.
 */
package com.dallania.host;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Implements(DexFile.class)
public class ShadowDexFile {
    private static final Path CLASSES = Paths.get("target", "classes");

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        try (Stream<Path> files = Files.walk(CLASSES)) {
            List<String> names = files
                    .map(path -> CLASSES.relativize(path).toString())
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .collect(Collectors.toList());
            return Collections.enumeration(names);
        }
    }
}
