/*
 * Checks the path guards in FileMethodInterceptor and NativeMethodHook. A path holding one of
 * their keywords is refused and nothing is created, other paths are created and reported true, and
 * null input is refused.
 */
package com.pelmetia.zhekou;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathGuardsTest {
    private File base;

    /**
     * Path.of("/dev/shm") ties these tests to systems that have that directory, since
     * createTempDirectory fails without it.
     */
    @Before
    public void makeBase() throws Exception {
        // The rules let any path holding "tmp" or "temp" through, so the base must hold neither.
        base = Files.createTempDirectory(Path.of("/dev/shm"), "zhekou").toFile();
    }

    @Test
    public void interceptMkdirRefusesKeywordPathsAndCreatesOthers() {
        File engine = new File(base, "engine");
        assertFalse(FileMethodInterceptor.interceptMkdir(engine));
        assertFalse(engine.exists());
        // Passes because the name holds temp, the rule described in makeBase.
        assertTrue(FileMethodInterceptor.interceptMkdir(new File(base, "flutter_temp")));
        assertTrue(FileMethodInterceptor.interceptMkdir(new File(base, "plain")));
        assertFalse(FileMethodInterceptor.interceptMkdir(null));
    }

    @Test
    public void interceptMkdirsRefusesKeywordPathsAndCreatesParents() {
        File dart = new File(base, "a/dart");
        assertFalse(FileMethodInterceptor.interceptMkdirs(dart));
        // The refusal comes before any directory is made, so even the parent a is absent.
        assertFalse(dart.getParentFile().exists());
        assertTrue(FileMethodInterceptor.interceptMkdirs(new File(base, "b/plain")));
        assertFalse(FileMethodInterceptor.interceptMkdirs(null));
    }

    @Test
    public void nativeHookRefusesKeywordPathsAndCreatesOthers() {
        assertFalse(NativeMethodHook.isSafePath(null));
        assertFalse(NativeMethodHook.isSafePath("/data/Isolate"));
        // Allowed because it holds tmp, unlike the Isolate path above.
        assertTrue(NativeMethodHook.isSafePath("/cache/flutter_tmp"));

        File flutter = new File(base, "flutter");
        assertFalse(NativeMethodHook.safeMkdir(flutter, RuntimeEnvironment.getApplication()));
        assertFalse(flutter.exists());
        assertTrue(NativeMethodHook.safeMkdir(new File(base, "plain"), RuntimeEnvironment.getApplication()));
        // A null context makes safeMkdir refuse even a path with no keyword.
        assertFalse(NativeMethodHook.safeMkdir(new File(base, "other"), null));
    }
}
