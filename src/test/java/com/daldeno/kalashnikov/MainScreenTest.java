/*
 * Drives the MainScreen activity under Robolectric through launch, camera, accelerometer, sliders
 * and sounds, then checks what the screen shows after each step. Before every test, setUpHost
 * registers an accelerometer and media info for the two sounds, and collects the shadow of each
 * media player that is created. Helpers feed the events a device would send: surface creation, the
 * autofocus and picture callbacks, accelerometer readings and slider moves. Assertions then read
 * text views, slider states, bullet padding and the started sounds. The shot tests depend on call
 * order: reload to a chosen target, fire, optionally tilt, then deliver the picture.
 */
package com.daldeno.kalashnikov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Added to the sensor manager in setUpHost and reused by tilt to build events. JUnit makes a
     * new test object for each method, so every test gets a fresh sensor.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Filled by the create listener with the shadow of every media player created, in creation
     * order. played() filters this list, and a test may clear it to ignore sounds from earlier
     * steps.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set in setUpHost; tilt sends events through it, and the pause test inspects its listener
     * list.
     */
    private ShadowSensorManager sensors;

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Camera is in use");
        }
    }

    /**
     * Runs before each test, so the sensor and sound sources exist before launch lets MainScreen
     * register listeners or create players.
     */
    @Before
    public void setUpHost() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        for (int sound : new int[] {R.raw.fire_svd, R.raw.shutter}) {
            // Registering a resource URI with a 300 ms duration and no preparation delay lets
            // ShadowMediaPlayer accept that sound as a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.daldeno.kalashnikov/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Resolves the package's launcher intent and checks that it targets MainScreen, so a manifest
     * that launches another activity fails here. setup() then runs create, start, postCreate,
     * resume and visible.
     */
    private ActivityController<MainScreen> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldeno.kalashnikov");
        assertEquals(MainScreen.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainScreen.class, launcher).setup();
    }

    private MainScreen start() {
        return launch().get();
    }

    private String text(MainScreen activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar slider(MainScreen activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * ShadowCamera keeps this info statically, which is why the resume test clears it before
     * registering a second camera set.
     */
    private void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The surface host reports the new surface to the callbacks that MainScreen added. */
    private SurfaceHolder createSurface(MainScreen activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calling each registered callback mimics the system creating the surface. In these tests
        // nothing previews until this runs.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** The camera focuses, then delivers the picture as a device does. */
    private void pictureTaken(MainScreen activity) {
        // Focus succeeds before the picture arrives, matching the device order. The image bytes
        // are empty because the assertions read only the screen state after the callback.
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        activity.onPictureTaken(new byte[0], activity.camera);
    }

    /** The sounds that were started, in order. */
    private List<Integer> played() {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Only players in the STARTED state count, and the result keeps the order in which the
            // players were created.
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                sounds.add(player.getSourceResId());
            }
        }
        return sounds;
    }

    /** Reloads until the target stands at the given distance, with a wind that matches. */
    private void reloadUntil(MainScreen activity, int distance, String wind) {
        // Each full move of the reload slider draws a new target, so the loop keeps reloading
        // until both the distance and the wind text match. With 424 and " \\d ->", it stops at the
        // first draw of 424 m with wind to the right. It never ends if that combination cannot be
        // drawn.
        while (Integer.parseInt(text(activity, R.id.textViewDistance).trim()) != distance
                || !text(activity, R.id.textViewWind).matches(wind)) {
            slider(activity, R.id.seekBar_Reload).setProgress(100);
        }
    }

    private int windStrength(MainScreen activity) {
        // Strips every non-digit, so "<- 3 " and " 3 ->" both give 3. The direction is lost and
        // must come from the pattern given to reloadUntil.
        return Integer.parseInt(text(activity, R.id.textViewWind).replaceAll("\\D", ""));
    }

    /** The target drawn: 50..498 m, and a wind to one side. */
    private void assertTarget(MainScreen activity) {
        int distance = Integer.parseInt(text(activity, R.id.textViewDistance).trim());
        assertTrue(distance >= 50 && distance <= 498);
        // The wind reads as an arrow and a single digit on one side, e.g. "<- 4 " or " 4 ->".
        assertTrue(text(activity, R.id.textViewWind).matches("<- \\d | \\d ->"));
    }

    private void tilt(float z) {
        // X and Y are zero, so any effect on the drop comes from Z alone.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build());
    }

    @Test
    public void startShowsTargetWindSightAndAd() {
        MainScreen activity = start();

        assertTarget(activity);
        // The sight starts at 200, and reloading stays disabled until a shot has been fired.
        assertEquals("200", text(activity, R.id.textViewDistanceAdust));
        assertFalse(activity.findViewById(R.id.seekBar_Reload).isEnabled());
        FrameLayout ad = activity.findViewById(R.id.FrameLayoutReclama);
        // The ad frame must hold exactly one child once launch completes.
        assertEquals(1, ad.getChildCount());
    }

    @Test
    public void sightRoundsToTheHundred() {
        MainScreen activity = start();
        SeekBar sight = slider(activity, R.id.seekBar_Distance);

        // The test pins these two progress-to-display pairs rather than the formula that maps
        // between them.
        sight.setProgress(175);
        assertEquals("300", text(activity, R.id.textViewDistanceAdust));
        sight.setProgress(150);
        assertEquals("200", text(activity, R.id.textViewDistanceAdust));
    }

    @Test
    public void resumeOpensBackCameraElseFrontWithWarning() {
        // Putting the back camera at id 1, behind a front one at id 0, checks that MainScreen
        // looks past the first camera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        start();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Clearing the static info leaves only a front camera, which must still open but bring up
        // the warning dialog.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainScreen activity = start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.dlg_title_warning), shadowOf(warning).getTitle());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraThatCannotOpenShowsErrorAndOkFinishes() {
        MainScreen activity = start();
        // The error dialog is looked for only after the surface exists.
        createSurface(activity);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_title_error), shadowOf(error).getTitle());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click is handled through a message on the main looper; idling runs it,
        // after which the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Forces an 800x400 preview, a 2:1 ratio, so the expected size follows from the laid-out view.
     * In landscape the width stays and the height becomes width / 2. In portrait the camera turns
     * 90 degrees, so the height stays and the width becomes height / 2. For example, a
     * 480-pixel-wide landscape view should end up 480 by 240.
     */
    private void checkPreview(boolean landscape) {
        MainScreen activity = start();
        Camera.Parameters parameters = activity.camera.getParameters();
        parameters.setPreviewSize(800, 400);
        activity.camera.setParameters(parameters);
        SurfaceView preview = activity.findViewById(R.id.surfaceView);
        int width = preview.getWidth();
        int height = preview.getHeight();
        // The view must already be laid out by setup(); otherwise every expected size below would
        // be zero.
        assertTrue(width > 0 && height > 0);

        SurfaceHolder holder = createSurface(activity);

        ShadowCamera camera = shadowOf(activity.camera);
        assertEquals(holder, camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
        ViewGroup.LayoutParams size = preview.getLayoutParams();
        if (landscape) {
            assertEquals(0, camera.getDisplayOrientation());
            assertEquals(width, size.width);
            assertEquals(width / 2, size.height);
        } else {
            assertEquals(90, camera.getDisplayOrientation());
            assertEquals(height, size.height);
            assertEquals(height / 2, size.width);
        }
    }

    @Test
    public void surfaceCreatedStartsPreviewRotatedInPortrait() {
        checkPreview(false);
    }

    /**
     * The land qualifier gives a landscape configuration, so checkPreview expects display
     * orientation 0.
     */
    @Test
    @Config(qualifiers = "land")
    public void surfaceCreatedStartsPreviewInLandscape() {
        checkPreview(true);
    }

    @Test
    public void shotLocksFireAndSightAndPicturePlacesHit() {
        MainScreen activity = start();
        View bullet = activity.findViewById(R.id.imageViewBullet);

        // 424 m, sight 200, wind to the right
        reloadUntil(activity, 424, " \\d ->");
        // The drift depends on the drawn wind strength, since reloadUntil fixes only the
        // direction. Strength 3 gives 65 * 0.5 + 4 = 36.5, displayed as 36, and a left padding of
        // 36.5 / 42.4 * 100 + 10 = 96.
        double drift = 65 * (windStrength(activity) / 6.0) + 4;
        // Clearing drops any sounds from launch and the reload draws, so played() sees only the
        // shot.
        players.clear();
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        assertFalse(slider(activity, R.id.seekBar_Fire).isEnabled());
        assertFalse(slider(activity, R.id.seekBar_Distance).isEnabled());
        assertTrue(slider(activity, R.id.seekBar_Reload).isEnabled());
        // The picture arrives only after the focus callback in pictureTaken, so the bullet stays
        // hidden until then.
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
        assertEquals(Arrays.asList(R.raw.fire_svd), played());
        assertEquals(View.INVISIBLE, bullet.getVisibility());

        pictureTaken(activity);
        // drift 65 * strength/6 + derivation 4; drop -90 + 24/50 * (-140 + 90) = -114
        assertEquals("Hit:  horizontal " + (int) drift + "cm vertical -114cm", text(activity, R.id.textViewInfo));
        assertEquals(View.VISIBLE, bullet.getVisibility());
        // drift / 42.4 * 100 + 10; 114 / 42.4 * 100 = 269, clamped to 250, + 20
        assertEquals((int) (drift / 42.4 * 100 + 10), bullet.getPaddingLeft());
        assertEquals(270, bullet.getPaddingTop());

        // 270 m, sight 300, wind to the left
        reloadUntil(activity, 270, "<- \\d ");
        // With wind to the left, the wind term is negative and the derivation stays positive.
        // Strength 3 gives -14 + 1.5 = -12.5, displayed as -12 because the int cast truncates
        // toward zero.
        drift = -(28 * (windStrength(activity) / 6.0)) + 1.5;
        // The first shot's reload re-enabled the sight slider, so it can be moved to 300 before
        // this shot.
        slider(activity, R.id.seekBar_Distance).setProgress(175);
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        pictureTaken(activity);
        // drift -(28 * strength/6) + derivation 1.5; drop 11 + 20/50 * (0 - 11) = 6.6
        assertEquals("Hit:  horizontal " + (int) drift + "cm vertical 6cm", text(activity, R.id.textViewInfo));
        // drift / 27 * 100 + 10; -(6.6 / 27 * 100) + 20 = -4.4
        assertEquals((int) (drift / 27 * 100 + 10), bullet.getPaddingLeft());
        // -4.4 truncates to -4, so a positive vertical hit gives a top padding below zero.
        assertEquals(-4, bullet.getPaddingTop());
    }

    @Test
    public void tiltBetweenShotAndPictureMovesTheDropDistance() {
        MainScreen activity = start();

        // 424 m, Z 1.2: row 5, column 4 gives -9, so the drop is read at 433 m
        reloadUntil(activity, 424, ".*");
        // This reading arrives before the shot and must not count. Only the 1.2 reading sent
        // between fire and picture sets the drop distance.
        tilt(-1f);
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        tilt(1.2f);
        pictureTaken(activity);
        assertTrue(text(activity, R.id.textViewInfo).endsWith("vertical -123cm"));

        // 468 m: the reading taken before the shot is cleared, so the drop is untilted
        reloadUntil(activity, 468, ".*");
        tilt(1.2f);
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        pictureTaken(activity);
        assertTrue(text(activity, R.id.textViewInfo).endsWith("vertical -197cm"));

        // 270 m, Z -1: row 9, column 2 gives 5, so the drop is read at 265 m
        reloadUntil(activity, 270, ".*");
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        // Here the tilt comes after firing, in the same window as 1.2 in the first case.
        tilt(-1f);
        pictureTaken(activity);
        assertTrue(text(activity, R.id.textViewInfo).endsWith("vertical -14cm"));

        // 468 m, Z -4: row 15, column 4 gives -49; 517 m is past the table, so 499 m is read
        reloadUntil(activity, 468, ".*");
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        tilt(-4f);
        pictureTaken(activity);
        assertTrue(text(activity, R.id.textViewInfo).endsWith("vertical -296cm"));
    }

    @Test
    public void reloadRestoresSightAndDrawsNewTarget() {
        MainScreen activity = start();
        slider(activity, R.id.seekBar_Fire).setProgress(100);
        // A full shot cycle comes first, so reload has a fired state to undo.
        pictureTaken(activity);

        slider(activity, R.id.seekBar_Reload).setProgress(100);
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertTrue(slider(activity, R.id.seekBar_Fire).isEnabled());
        assertTrue(slider(activity, R.id.seekBar_Distance).isEnabled());
        assertFalse(slider(activity, R.id.seekBar_Reload).isEnabled());
        View bullet = activity.findViewById(R.id.imageViewBullet);
        assertEquals(View.INVISIBLE, bullet.getVisibility());
        assertEquals(0, bullet.getPaddingLeft());
        assertEquals(0, bullet.getPaddingTop());
        assertTarget(activity);
        // Players are never cleared in this test, so the list shows that launch started no sound,
        // the shot played the fire sound and reloading played the shutter.
        assertEquals(Arrays.asList(R.raw.fire_svd, R.raw.shutter), played());
    }

    @Test
    public void pauseReleasesCameraAndSensorAndResumeReopens() {
        // The controller is kept so that the same activity can be paused, resumed and destroyed.
        ActivityController<MainScreen> controller = launch();
        MainScreen activity = controller.get();
        // The surface is created once and never destroyed, so after resume MainScreen must preview
        // on the holder it already has.
        SurfaceHolder holder = createSurface(activity);
        Camera first = activity.camera;
        assertFalse(sensors.getListeners().isEmpty());

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertTrue(sensors.getListeners().isEmpty());

        controller.resume();
        Camera second = activity.camera;
        assertFalse(shadowOf(second).isReleased());
        // the surface outlived the pause, so the new camera previews on it
        assertEquals(holder, shadowOf(second).getPreviewDisplay());
        assertTrue(shadowOf(second).isPreviewing());
        assertFalse(sensors.getListeners().isEmpty());

        // Destroying after the resume must release the second camera too and leave no sensor
        // listener.
        controller.destroy();
        assertTrue(shadowOf(second).isReleased());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void touchesOnTheLayoutAreConsumed() {
        MainScreen activity = start();
        View layout = activity.findViewById(R.id.RelativeLayout);
        // dispatchTouchEvent returns true only if some view handled the down event. The root
        // layout itself must consume the touch.
        assertTrue(layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
