/*
 * Declares an empty, deprecated fragment activity with no layout of its own.
 */
package jp.e3e.airmon;

import androidx.fragment.app.FragmentActivity;

import org.androidannotations.annotations.EActivity;

@Deprecated
@EActivity
public class MainActivity extends FragmentActivity {
}
