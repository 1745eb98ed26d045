/*
 * Subclass holding a Context, built only via getInstance_, which returns a new instance on each
 * call; rebind replaces the Context and reruns init_, which does nothing.
 */
package jp.e3e.airmon.utils;

import android.content.Context;

public final class OneTimeLocationListener_
        extends OneTimeLocationListener
{

    private Context context_;

    private OneTimeLocationListener_(Context context) {
        context_ = context;
        init_();
    }

    public static OneTimeLocationListener_ getInstance_(Context context) {
        return new OneTimeLocationListener_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
