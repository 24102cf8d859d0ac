/*
 * Calls RulesProvider through the application's ContentResolver. A query returns the stored rules
 * as JSON in one row, and an update with the launcher status column stores that text in the rules
 * preferences. The second test first sets a Binder calling UID that has no packages, then maps
 * that UID to a launcher package. The provider's answer changes with the packages PackageManager
 * reports for the caller's UID.
 */
package io.github.sydeLio.EdgeGestureGuard.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class RulesProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private ContentValues launcherStatus() {
        ContentValues v = new ContentValues();
        v.put(ModuleContract.COLUMN_LAUNCHER_STATUS, "bottom attached");
        return v;
    }

    @Test
    public void trustedCallerReadsRulesAndReportsLauncherStatus() {
        // A rule whose first flag is true is read back below as blockLeft.
        new RuleStore(app).setPackageRule("com.example.game", true, false, false);
        try (Cursor c = resolver.query(ModuleContract.RULES_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            RuleSet rules = RuleSet.fromJson(c.getString(c.getColumnIndexOrThrow(RulesProvider.COLUMN_JSON)));
            assertTrue(rules.find("com.example.game", null).blockLeft);
        }
        // An update that is accepted returns 1, and the text lands under PREF_LAUNCHER_STATUS.
        assertEquals(1, resolver.update(ModuleContract.RULES_URI, launcherStatus(), null, null));
        assertEquals("bottom attached", app.getSharedPreferences(ModuleContract.PREFS_RULES, 0)
                .getString(ModuleContract.PREF_LAUNCHER_STATUS, null));
    }

    @Test
    public void callerUidIsCheckedAgainstKnownPackages() {
        // UID 10077 has no packages in the shadow PackageManager, so the query returns null and
        // the update changes 0 rows.
        ShadowBinder.setCallingUid(10077);
        assertNull(resolver.query(ModuleContract.RULES_URI, null, null, null, null));
        assertEquals(0, resolver.update(ModuleContract.RULES_URI, launcherStatus(), null, null));

        // Once the UID maps to a launcher package, the same update is accepted.
        shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.miui.home");
        assertEquals(1, resolver.update(ModuleContract.RULES_URI, launcherStatus(), null, null));
    }
}
