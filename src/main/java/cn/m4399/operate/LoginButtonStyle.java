/*
 * Holds layout values for the login button view, filled one attribute at a time from key/value
 * pairs. Each recognised key sets one field, and the top margin gets a default derived from
 * screenSize until a layout_marginTop key supplies one.
 */
package cn.m4399.operate;

class LoginButtonStyle extends StyleBase {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String background;

    @Override
    public boolean matchesViewId(int viewId) {
        return R.id.ct_account_login_btn == viewId;
    }

    @Override
    void applyAttribute(String key, String value, int sourceId) {
        // Keys not listed here are ignored. The value strings are converted by parseSize, with the
        // second argument passed as a fallback.
        if ("layout_height".equals(key)) {
            height = parseSize(value, 42);
        } else if ("background".equals(key)) {
            background = resolveSelector(sourceId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(key)) {
            marginTop = parseSize(value, ResUtils.getDimension(R.dimen.ct_margin_top_app_logo));
            // An explicit top margin is still shifted down by a quarter of screenSize plus 48. For
            // example, with screenSize 1600 and a parsed value of 30, the result is 30 + 400 + 48
            // = 478.
            marginTop += (screenSize >> 2) + 48;
        } else if ("layout_marginLeft".equals(key)) {
            marginLeft = parseSize(value, 20);
        } else if ("layout_marginRight".equals(key)) {
            marginRight = parseSize(value, 20);
        }

        // This runs after every attribute, so marginTop receives the default (screenSize >> 2) +
        // 84 as soon as any key is applied. For screenSize 1600 that is 484. A later
        // layout_marginTop key overwrites it.
        if (marginTop == 0) {
            marginTop = (screenSize >> 2) + 84;
        }
    }

    @Override
    public String toString() {
        return "LoginButtonStyle{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }
}
