/*
 * Drives Robolectric activity controllers for a scripted run. next checks the intent an activity
 * has just fired, builds the activity it names and remembers that controller under the new
 * activity; handBack later uses those controllers to resume the caller and tear down the finished
 * screen. await and runUntil advance the main looper so posted work and callbacks run: await in
 * real-time 20 ms steps, runUntil on the looper's clock in 100 ms steps. giveSurfaces, touch and
 * draw do the window system's work of creating surfaces, delivering input and drawing.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: starts the activities asked for (pausing the one that
 * asked), runs the main looper, hands results back (resuming the one that asked, and destroying the
 * finished one), gives surfaces, delivers touches and draws.
 */
public final class AndroidPart {
    /**
     * Weak keys let finished activities be collected. Only activities built by next are stored
     * here, so an activity built elsewhere, such as the host, is never paused or resumed by this
     * class.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private AndroidPart() {
    }

    /** Starts the activity that the given one asked for, which must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be claimed once; await only peeks, which leaves the intent for this call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " to start, got " + intent);
        }
        ActivityController<?> parent = controllers.get(from);
        if (parent != null) {
            parent.pause();
        }
        // setup drives the new activity through create, start and resume, with this intent as its
        // getIntent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Hands a finished activity's result to the one that started it. */
    public static void handBack(Activity child, Activity parent) {
        // The child's own intent lets the parent's shadow match the request it answers, so
        // onActivityResult receives the request code that started the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ActivityController<?> parentController = controllers.get(parent);
        if (parentController != null) {
            // The parent resumes before the finished child is destroyed, which is the order a
            // device uses when the screen on top finishes.
            parentController.resume();
        }
        // The child leaves the map even when it isn't finishing; it is then neither destroyed nor
        // found by a later handBack that names it as parent.
        ActivityController<?> controller = controllers.remove(child);
        if (controller != null && child.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the screen has finished or started another, ten seconds at most. */
    public static void await(Activity activity) throws InterruptedException {
        // 500 passes with a 20 ms sleep cap the wait near ten seconds of real time. A timeout
        // returns quietly, so the following next call is the one that fails.
        for (int i = 0; i < 500 && !activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates the surface of every SurfaceView under the given view, once it is laid out. */
    public static void giveSurfaces(View view) {
        // Idling first lets posted work run, so views and callbacks that are set up in posts are
        // in place before the walk.
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            // Only surfaceCreated is sent, once per registered callback and with the view's own
            // holder; surfaceChanged is never called here.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Runs the main looper's clock, 100 ms a step, and lets background work run, until the
     * condition holds, thirty seconds of that clock at most; says whether it holds.
     */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 steps of 100 ms make thirty seconds of looper time, and the 10 ms real sleep lets
        // background threads post their results. A condition that is already true returns at once,
        // with no idling.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked again so that one that became true on the last step still
        // counts.
        return condition.getAsBoolean();
    }

    /** A finger put down on the view at the given point. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with no up event and metaState 0; down time and event time
        // are both the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Draws the view, as the screen does after it is invalidated. */
    public static void draw(View view) {
        // The bitmap matches the view's current size, so the view must already be laid out with
        // non-zero width and height, or createBitmap throws.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
