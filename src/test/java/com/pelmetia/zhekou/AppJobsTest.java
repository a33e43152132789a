/*
 * Runs the app under Robolectric against the stub Flutter classes. Before each test, any leftover
 * engine is destroyed, MainActivity is started, and the engine it cached under my_engine_id is
 * kept. Channel calls are then sent through that engine's messenger the way the Flutter UI would
 * send them. The tests check the replies, the activity's state, the cache and whether Dart is
 * running.
 */
package com.pelmetia.zhekou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.PathUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private static final String PRIVACY_CHANNEL = "com.pelmetia.zhekou/privacy";

    /** Records what a channel handler replied; "" until it replies. */
    private static class Reply implements MethodChannel.Result {
        /**
         * A success(null) reply stores null, which stays distinct from the empty string kept when
         * no reply comes.
         */
        Object value = "";

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // The error code is folded into one string so assertEquals can compare any outcome.
            value = "error " + errorCode;
        }

        @Override
        public void notImplemented() {
            value = "not implemented";
        }
    }

    private MainActivity activity;
    private FlutterEngine engine;

    @Before
    public void startActivity() {
        // Each test starts from no engine: the process keeps one across tests.
        FlutterEngineProvider.destroyEngine();
        activity = Robolectric.setupActivity(MainActivity.class);
        engine = FlutterEngineCache.getInstance().get("my_engine_id");
    }

    private Object call(String channel, String method) {
        Reply reply = new Reply();
        // The stub messenger calls the handler on this thread, so reply.value is settled when
        // invokeMethod returns; a channel with no handler would throw instead of leaving the empty
        // string.
        engine.getDartExecutor().getBinaryMessenger().invokeMethod(channel, new MethodCall(method, null), reply);
        return reply.value;
    }

    @Test
    public void appStartInstallsGuardsAndStartsLoader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZhekouApplication);
        assertEquals("true", System.getProperty("flutter.io.safe_mode"));
        assertEquals("true", System.getProperty("flutter.allow_temp_dir"));

        // The stub has no getter for the cache directory, so the private static field is read by
        // reflection; java.io.tmpdir must point at its flutter_temp child, and that folder must
        // exist.
        Field cacheField = PathUtils.class.getDeclaredField("sCacheDirectory");
        cacheField.setAccessible(true);
        File cacheDir = (File) cacheField.get(null);
        assertNotNull(cacheDir);
        assertEquals(new File(cacheDir, "flutter_temp").getAbsolutePath(), System.getProperty("java.io.tmpdir"));
        assertTrue(new File(System.getProperty("java.io.tmpdir")).isDirectory());
    }

    @Test
    public void activityStartRunsCachedEngineAndReusesIt() {
        // In the stub loader this holds only if ensureInitializationComplete ran after
        // startInitialization.
        assertTrue(FlutterInjector.instance().flutterLoader().initialized());
        assertNotNull(engine);
        assertTrue(engine.getDartExecutor().isExecutingDart());

        // A second launch must take the cached engine rather than build and cache another.
        Robolectric.setupActivity(MainActivity.class);
        assertSame(engine, FlutterEngineCache.getInstance().get("my_engine_id"));
    }

    @Test
    public void privacyDeniedDestroysEngineAndFinishes() {
        assertEquals(true, call(PRIVACY_CHANNEL, "exitAppOnPrivacyDenied"));
        assertTrue(activity.isFinishing());
        assertNull(FlutterEngineCache.getInstance().get("my_engine_id"));
        // The stub engine's destroy stops the executor, so false here shows the engine was
        // destroyed, not just removed from the cache.
        assertFalse(engine.getDartExecutor().isExecutingDart());
    }

    @Test
    public void otherPrivacyMethodIsNotImplemented() {
        assertEquals("not implemented", call(PRIVACY_CHANNEL, "showPolicy"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void batteryChannelNeverReplies() {
        assertEquals("", call("samples.flutter.dev/battery", "getBatteryLevel"));
    }

    @Test
    public void terminateDestroysEngine() {
        RuntimeEnvironment.getApplication().onTerminate();
        assertNull(FlutterEngineCache.getInstance().get("my_engine_id"));
        assertFalse(engine.getDartExecutor().isExecutingDart());
    }
}
