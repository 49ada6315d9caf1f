/*
 * Starts the hosting activity on the page class named in its intent. The fragment factory builds
 * that page, and it is added without a back stack entry.
 */
package cn.m4399.operate.component;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's one hosting activity: it opens with the fragment named by the intent's
 * {@link AbsActivity#KEY_ENTRY_FRAGMENT} extra, which gets the intent's extras as its arguments.
 */
public class OperateActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(KEY_ENTRY_FRAGMENT);
            // The extra must hold a full Fragment class name, which the factory instantiates by
            // reflection; the intent's extras become the page's arguments.
            Fragment entry = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), name);
            entry.setArguments(getIntent().getExtras());
            addFragment(entry, false);
        }
    }
}
