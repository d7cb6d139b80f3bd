// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.tasks;

/** A finished task: its listeners hear its result at once. */
public class Task<T>
{
    private final T m_result;

    public Task(T result)
    {
        m_result = result;
    }

    public boolean isSuccessful() { return m_result != null; }
    public T getResult() { return m_result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
    {
        if(m_result != null)
            listener.onSuccess(m_result);
        return this;
    }
}
