/*
 * Hosts the SDK's pages. onCreate applies the theme from the starting intent, addFragment swaps
 * pages in the window's content view, and onBackPressed lets the top page consume a back press
 * before the usual handling runs. Builder collects the target class and the entry fragment's name
 * into one intent, which start() launches from the calling activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base of the SDK's activities. Its pages are fragments shown in the content area; the theme
 * can be chosen by the starter through {@link #KEY_ACTIVITY_THEME}. Back presses go to the page on
 * top first: an {@link AbsFragment} that returns true from onBackPressed() keeps them.
 */
public abstract class AbsActivity extends FragmentActivity {
    /** Int extra: style resource the activity is themed with. */
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    /** String extra: class name of the fragment the activity opens with. */
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";

    /**
     * Starts building the intent that opens target over the given activity.
     */
    public static Builder start(Activity from, Class<? extends AbsActivity> target) {
        return new Builder(from, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before the window is made.
        int theme = getIntent().getIntExtra(KEY_ACTIVITY_THEME, 0);
        // The value 0, which getIntExtra also returns when the extra is missing, keeps the theme
        // the activity is declared with.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the fragment in place of the current page. With addToBackStack, back returns to the
     * current page; otherwise the current page is dropped.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        // replace removes whatever page sits in the content view, so only one page is attached
        // there at a time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            // The back stack entry is named after the page's class, so a pop by name can find it.
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The page on top is whichever fragment currently occupies the content view, as placed
        // there by addFragment.
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof AbsFragment && ((AbsFragment) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The intent of one start: the target activity and the fragment it opens with.
     */
    public static class Builder {
        private final Activity from;
        private final Intent intent;

        Builder(Activity from, Class<? extends AbsActivity> target) {
            this.from = from;
            this.intent = new Intent(from, target);
        }

        public Builder fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        public void start() {
            from.startActivity(intent);
        }
    }
}
