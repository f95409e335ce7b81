package se.zalvetix.protracer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES 2 view that the native engine draws the range into. Its renderer hands the surface
 * size and every frame to the engine, and touches are passed on to the engine on the GL thread.
 */
public class MyGLSurfaceView extends GLSurfaceView
{
    public MyGLSurfaceView(Context context, ZalvetixActivity activity)
    {
        super(context);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer());
    }

    // The view draws and takes touches the same way for any activity and on any screen size, so
    // it keeps neither the activity nor the tablet flag.
    public static void SetActivity(ZalvetixActivity activity)
    {
    }

    public void setIsTablet(boolean isTablet)
    {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getActionMasked();
        // A move concerns every finger on the screen, the other actions only the finger that went
        // down or up.
        int first = event.getActionIndex();
        int last = first;
        if (action == MotionEvent.ACTION_MOVE)
        {
            first = 0;
            // Example: with three fingers down, one move sends three touches, for indices 0 to 2.
            last = event.getPointerCount() - 1;
        }
        for (int i = first; i <= last; i++)
        {
            // The pointer id follows a finger, while indices shift when other fingers lift.
            final int finger = event.getPointerId(i);
            // Values are read now because the MotionEvent may be recycled after onTouchEvent
            // returns, so the queued task must not hold the event.
            final float x = event.getX(i);
            final float y = event.getY(i);
            queueEvent(new Runnable()
            {
                public void run()
                {
                    // queueEvent runs this on the GL thread, the same thread that calls init and
                    // step.
                    ZalvetixLib.touch(finger, action, x, y);
                }
            });
        }
        // Returning true claims the gesture, so later moves and ups keep arriving.
        return true;
    }

    private static class Renderer implements GLSurfaceView.Renderer
    {
        private boolean mInitialized = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // onSurfaceChanged follows every surface creation and resize. The first call
            // initialises the engine with the size; later calls only report the new size. A new
            // view has a new renderer and initialises again.
            if (!mInitialized)
            {
                ZalvetixLib.init(width, height);
                mInitialized = true;
            }
            else
            {
                ZalvetixLib.surfaceChanged(width, height);
            }
        }

        public void onDrawFrame(GL10 gl)
        {
            ZalvetixLib.step();
        }
    }
}
