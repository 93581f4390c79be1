// Stand-in for the Android support library's ActionBar: wraps the platform action bar under the
// one-letter names this app calls.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** Shows or hides the up (back) arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows or hides the home icon (the up arrow does not depend on it). */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }
}
