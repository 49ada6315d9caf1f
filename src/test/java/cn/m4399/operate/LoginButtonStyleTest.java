/*
 * Checks that LoginButtonStyle.applyLayout reads sizes, margins and background only from the
 * element with the login button id. It also checks the default each field takes when absent or
 * unparsable, and how marginTop is derived from a quarter of screenSize. Each case parses a small
 * layout in which a decoy button comes first.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class LoginButtonStyleTest {

    @Before
    public void setUp() {
        // Built only for its effect on SDK setup before each test; the object itself is not kept.
        new Sdk.Options(RuntimeEnvironment.getApplication());
    }

    /** A layout with another button first, then the login button with the given attributes. */
    private static LoginButtonStyle apply(String attributes) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                        + "<Button android:id=\"@+id/m4399_ope_id_tv_title\" android:layout_height=\"10dp\""
                        + " android:layout_marginTop=\"5dp\"/>"
                        + "<Button android:id=\"@+id/ct_account_login_btn\" " + attributes + "/>"
                        + "</LinearLayout>"));
        LoginButtonStyle style = new LoginButtonStyle();
        style.applyLayout(parser);
        return style;
    }

    @Test
    public void readsOnlyTheLoginButton() throws Exception {
        LoginButtonStyle style = apply("android:layout_height=\"50dp\" android:layout_marginLeft=\"16dp\"");
        assertEquals(50, style.height);
        assertEquals(16, style.marginLeft);
        assertEquals(0, style.marginRight);
        // No layout_marginTop: the default rule.
        assertEquals((style.screenSize >> 2) + 84, style.marginTop);
    }

    @Test
    public void unparsableSizesTakeDefaults() throws Exception {
        LoginButtonStyle style = apply("android:layout_height=\"wrap_content\" android:layout_marginRight=\"x\"");
        // Unparsable values fall back to 42 for the height and 20 for the right margin, unlike an
        // absent height, which stays 0.
        assertEquals(42, style.height);
        assertEquals(20, style.marginRight);
    }

    @Test
    public void givenMarginTopIsShiftedByAQuarterScreen() throws Exception {
        LoginButtonStyle style = apply("android:layout_marginTop=\"30dp\"");
        // A given margin adds a quarter of the screen plus 48. For example, with screenSize 1920:
        // 30 + 480 + 48 = 558.
        assertEquals(30 + (style.screenSize >> 2) + 48, style.marginTop);
        assertEquals(0, style.height);
    }

    @Test
    public void backgroundNamesTheDrawableOrTheDefaultSelector() throws Exception {
        assertEquals("btn_default",
                apply("android:background=\"@android:drawable/btn_default\"").background);
        // A plain colour is not a drawable reference, so the default selector name is used.
        assertEquals("ct_account_auth_login_btn_selector",
                apply("android:background=\"#ff0000\"").background);
    }
}
