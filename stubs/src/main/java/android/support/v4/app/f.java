// Stand-in for the obfuscated name android.support.v4.app.f of the support library's
// FragmentPagerAdapter; hands on to the real android.support.v4.app.FragmentPagerAdapter.
package android.support.v4.app;

public abstract class f extends FragmentPagerAdapter {
    public f(FragmentManager fm) {
        super(fm);
    }
}
