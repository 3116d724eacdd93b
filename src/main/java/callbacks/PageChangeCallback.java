package callbacks;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.garvira.password.saver.pro.HomeActivity;
import com.garvira.password.saver.pro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Follows HomeActivity's pager: page 0 is the password list, page 1 the security check. The bottom
 * navigation marks the page, the add button shows only on the list, and the options menu is
 * rebuilt so HomeActivity shows search and sort only there.
 */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final HomeActivity activity;
    public final int kind;

    public PageChangeCallback(HomeActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onPageSelected(int position) {
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.getMenu().findItem(position == 0 ? R.id.nav_home : R.id.nav_security).setChecked(true);
        activity.findViewById(R.id.fab_add).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        activity.invalidateOptionsMenu();
    }
}
