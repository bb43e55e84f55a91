/*
 * Robolectric tests that load the built theme package and check it against the committed R classes
 * and BuildConfig, the same way a launcher would read it. The constants helper reflects an R$
 * class into a TreeMap keyed by resource id. Because that map is sorted, the numbering and layout
 * tests can walk ids in aapt's order. Each test gets its own application Context and Resources,
 * and no state is shared between tests.
 */
package blue.water.glass.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Loads the package that aapt built and reads it as a launcher does, through the committed R. */
@RunWith(RobolectricTestRunner.class)
public class ThemePackageTest {
    /**
     * Each entry must name an existing R$ inner class, or constants throws ClassNotFoundException.
     */
    private static final String[] TYPES = {
        "anim", "attr", "color", "dimen", "drawable", "id", "layout", "string", "style", "xml"
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** The int constants of R$type, by value: aapt's numbering order. */
    private static TreeMap<Integer, String> constants(String type) throws Exception {
        TreeMap<Integer, String> byId = new TreeMap<>();
        // Only public fields are returned. The int[] arrays in R$styleable are skipped by the int
        // check below, and if two fields share a value, put keeps the last name.
        for (Field f : Class.forName("blue.water.glass.theme.R$" + type).getFields()) {
            if (f.getType() == int.class) byId.put(f.getInt(null), f.getName());
        }
        return byId;
    }

    @Test
    public void buildConfigDescribesThePackage() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
        assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        // The debuggable bit of the installed package must agree with the build type.
        assertEquals(BuildConfig.DEBUG, (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        assertEquals(res.getString(R$string.app_name),
                context.getPackageManager().getApplicationLabel(info.applicationInfo).toString());
    }

    @Test
    public void everyRConstantNamesItsOwnResource() throws Exception {
        for (String type : TYPES) {
            TreeMap<Integer, String> byId = constants(type);
            for (Map.Entry<Integer, String> c : byId.entrySet()) {
                // The name must have the form package:type/entry, so a constant pointing into
                // another type or entry fails here.
                assertEquals(BuildConfig.APPLICATION_ID + ":" + type + "/" + c.getValue(), res.getResourceName(c.getKey()));
            }
            // One past the highest id of the type must not resolve, so aapt made nothing R omits.
            // A type with no constants makes lastKey throw NoSuchElementException.
            assertNoResource(byId.lastKey() + 1);
        }
        assertNoResource(0x7f0b0000);
    }

    private void assertNoResource(int id) {
        try {
            // An absent id makes getResourceName throw NotFoundException before fail runs. The
            // AssertionError from fail is not caught, so it reports the extra resource.
            fail("aapt made a resource that R lacks: " + res.getResourceName(id));
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void styleableOffsetsPickTheirAttrs() throws Exception {
        for (Field f : R$styleable.class.getFields()) {
            if (f.getType() != int.class) continue;
            // The limit of 2 splits only at the first underscore, so ThemeInfo_versionName gives
            // the array field ThemeInfo and the entry name versionName.
            String[] parts = f.getName().split("_", 2);
            int[] array = (int[]) R$styleable.class.getField(parts[0]).get(null);
            // The offset indexes the styleable's attr array, and the attr found there must carry
            // the name after the underscore.
            assertEquals(f.getName(), parts[1], res.getResourceEntryName(array[f.getInt(null)]));
        }
    }

    /** The start: prints what a launcher reads from the package. */
    @Test
    public void launcherReadsThemeInfo() throws Exception {
        XmlResourceParser parser = res.getXml(R$xml.theme_info);
        // The empty loop skips the document start and any other events up to the root element,
        // whose attributes are read next.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        // These are the root element's attributes resolved through the ThemeInfo styleable. The
        // TypedArray is recycled once all four strings are taken.
        TypedArray info = res.obtainAttributes(Xml.asAttributeSet(parser), R$styleable.ThemeInfo);
        String id = info.getString(R$styleable.ThemeInfo_id);
        String name = info.getString(R$styleable.ThemeInfo_name);
        String author = info.getString(R$styleable.ThemeInfo_author);
        String versionName = info.getString(R$styleable.ThemeInfo_versionName);
        info.recycle();
        assertEquals(res.getString(R$string.theme_id), id);
        assertEquals(res.getString(R$string.theme_title), name);
        assertEquals(res.getString(R$string.theme_author), author);
        assertEquals(res.getString(R$string.app_version_name), versionName);

        PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        System.out.println("package: " + pkg.packageName);
        System.out.println("version code: " + pkg.versionCode);
        System.out.println("label: " + context.getPackageManager().getApplicationLabel(pkg.applicationInfo));
        System.out.println("theme id: " + id);
        System.out.println("theme name: " + name);
        System.out.println("theme author: " + author);
        System.out.println("theme versionName: " + versionName);
    }

    /** Each layout holds the next run of R$id, as aapt numbered them: layouts by name, views as they appear. */
    @Test
    public void everyLayoutInflatesWithItsViews() throws Exception {
        // These ids are in ascending order, and the layouts below are also walked in id order.
        List<Integer> ids = new ArrayList<>(constants("id").keySet());
        int next = 0;
        for (Map.Entry<Integer, String> layout : constants("layout").entrySet()) {
            // A null parent inflates the layout as a standalone tree.
            View root = LayoutInflater.from(context).inflate(layout.getKey(), null);
            int first = next;
            while (next < ids.size() && root.findViewById(ids.get(next)) != null) next++;
            // An unchanged next means the layout's run of ids is empty or starts out of order.
            assertTrue(layout.getValue() + " holds no view of R$id", next > first);
        }
        // Any ids left over belong to no layout in the expected order.
        assertEquals("views found in no layout", ids.size(), next);
    }

    @Test
    public void dialogStyleExitsWithDialogExitAnim() {
        Resources.Theme theme = res.newTheme();
        theme.applyStyle(R$style.SmartDialogStyle, true);
        TypedArray window = theme.obtainStyledAttributes(new int[] {android.R.attr.windowAnimationStyle});
        // If the style sets no window animation style, 0 is returned and the next assertion fails.
        int animStyle = window.getResourceId(0, 0);
        window.recycle();
        assertEquals(R$style.dialogWindowAnim, animStyle);
        // Passing the style's id reads windowExitAnimation from that style rather than from the
        // theme.
        TypedArray anims = theme.obtainStyledAttributes(animStyle, new int[] {android.R.attr.windowExitAnimation});
        assertEquals(R$anim.dialog_exit_anim, anims.getResourceId(0, 0));
        anims.recycle();
        // This loads and parses the animation XML, not just its id.
        assertNotNull(AnimationUtils.loadAnimation(context, R$anim.dialog_exit_anim));
    }
}
