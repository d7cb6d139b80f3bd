// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
    void onSuccess(T result);
}
