/*
 * Pulls one view's styling out of a parsed layout. applyLayout first records the screen height,
 * then walks every start tag, resolves the tag's id attribute to a resource id and, when the
 * subclass accepts it, passes each of the tag's attributes to the subclass with any reference
 * resolved. parseSize and resolveSelector are helpers the subclass calls to turn those raw values
 * into numbers and drawable names.
 */
package cn.m4399.operate;

import android.content.res.Resources;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one view's style out of a layout: {@link #applyLayout} walks the layout's elements and, for
 * each element whose android:id the subclass accepts in {@link #matchesViewId}, hands every
 * attribute of it to {@link #applyAttribute}.
 * <p>
 * Sizes are kept as the numbers the layout writes: "42dp", "42.0dip" (a compiled layout) and a
 * reference to a dimen of 42dp all give 42.
 */
abstract class StyleBase {
    /**
     * An optional minus, digits and an optional fraction; parseSize uses find() to take a prefix
     * ("42dp" gives "42"), while resourceId uses matches() to accept only a reference that is all
     * number.
     */
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?");

    /** Height of the screen in pixels, set when a layout is applied. */
    int screenSize;

    public abstract boolean matchesViewId(int viewId);

    /**
     * One attribute of the matching view. The key has no namespace prefix ("layout_height"), the
     * value is as the layout writes it, and sourceId is the resource the value refers to ("@...")
     * or 0.
     */
    abstract void applyAttribute(String key, String value, int sourceId);

    void applyLayout(XmlPullParser parser) throws XmlPullParserException, IOException {
        screenSize = ResUtils.getResources().getDisplayMetrics().heightPixels;
        // getEventType picks up wherever the parser stands, so tags before that point are not
        // seen; the loop runs until the end of the document.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            int count = parser.getAttributeCount();
            int viewId = 0;
            // A first pass finds the id; if a tag lists more than one, the last wins. A tag with
            // no id, or one that cannot be resolved, gets 0 and is skipped.
            for (int i = 0; i < count; i++) {
                if ("id".equals(localName(parser.getAttributeName(i)))) {
                    viewId = resourceId(parser.getAttributeValue(i));
                }
            }
            if (viewId == 0 || !matchesViewId(viewId)) {
                continue;
            }
            // The second pass hands on every attribute, the id included, each under its local
            // name.
            for (int i = 0; i < count; i++) {
                String value = parser.getAttributeValue(i);
                applyAttribute(localName(parser.getAttributeName(i)), value, resourceId(value));
            }
        }
    }

    /**
     * The leading number of the value, or of the dimen it refers to; def when there is none.
     */
    int parseSize(String value, int def) {
        if (value == null) {
            return def;
        }
        if (value.startsWith("@")) {
            int id = resourceId(value);
            if (id == 0) {
                return def;
            }
            TypedValue typed = new TypedValue();
            ResUtils.getResources().getValue(id, typed, true);
            // Only a dimension resource gives a number, its value in its own unit cut to an int (a
            // 42dp dimen gives 42); a reference to a colour or a string falls back to def.
            return typed.type == TypedValue.TYPE_DIMENSION ? (int) TypedValue.complexToFloat(typed.data) : def;
        }
        Matcher m = NUMBER.matcher(value.trim());
        // The value is trimmed and cut at its first non-number: " 12.5sp" gives 12, "wrap_content"
        // gives def.
        return m.find() ? (int) Float.parseFloat(m.group()) : def;
    }

    /**
     * The name of the drawable that sourceId refers to, or the given selector name when the
     * attribute is not a drawable reference.
     */
    String resolveSelector(int sourceId, String name) {
        if (sourceId == 0) {
            return name;
        }
        Resources res = ResUtils.getResources();
        return "drawable".equals(res.getResourceTypeName(sourceId)) ? res.getResourceEntryName(sourceId) : name;
    }

    private static String localName(String attributeName) {
        // Without a colon indexOf gives -1, so the whole name is kept; "android:layout_height"
        // becomes "layout_height".
        return attributeName.substring(attributeName.indexOf(':') + 1);
    }

    /**
     * The resource a value refers to: "@2131230720" (compiled layouts), "@+id/name",
     * "@dimen/name" or "@android:drawable/name"; 0 for anything else or an unknown name.
     */
    private static int resourceId(String value) {
        if (value == null || !value.startsWith("@")) {
            return 0;
        }
        // Dropping the plus turns "@+id/name" into "id/name", which then resolves the same way as
        // "@id/name".
        String ref = value.substring(1).replace("+", "");
        if (NUMBER.matcher(ref).matches()) {
            return Integer.parseInt(ref);
        }
        // With no default type, getIdentifier needs the type inside the name ("dimen/name") and
        // searches the app's package unless the name carries its own, as in
        // "android:drawable/name"; an unknown name gives 0.
        return ResUtils.getResources().getIdentifier(ref, null, Sdk.getContext().getPackageName());
    }
}
