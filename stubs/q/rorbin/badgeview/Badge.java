// Stand-in for the BadgeView library's q.rorbin.badgeview.Badge (not served by any registry):
// a number badge bound to a target view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View targetView);

    Badge setBadgeNumber(int badgeNum);

    Badge setBadgeBackgroundColor(int color);

    void hide(boolean animate);
}
