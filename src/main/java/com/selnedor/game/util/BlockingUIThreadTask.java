package com.selnedor.game.util;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a Callable on the UI thread and hands back its value to the calling thread, which waits for
 * it. On the UI thread itself it runs at once. An exception gives the default value.
 */
public class BlockingUIThreadTask<T>
{
    private final Activity m_activity;
    private final T m_default_value;
    private final Callable<T> m_callable;

    private volatile T m_result;

    public BlockingUIThreadTask(Activity activity, T default_value, Callable<T> callable)
    {
        m_activity = activity;
        m_default_value = default_value;
        m_callable = callable;
        m_result = default_value;
    }

    public T execute()
    {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            return call();
        }

        final CountDownLatch done = new CountDownLatch(1);
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_result = call();
                done.countDown();
            }
        });

        try
        {
            done.await();
        }
        catch(InterruptedException e)
        {
            return m_default_value;
        }
        return m_result;
    }

    private T call()
    {
        try
        {
            return m_callable.call();
        }
        catch(Exception e)
        {
            Log.e("BlockingUIThreadTask", "task failed: " + e);
            return m_default_value;
        }
    }
}
