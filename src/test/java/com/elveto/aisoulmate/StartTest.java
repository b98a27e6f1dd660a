/*
 * Checks where the splash screen sends a user: with no token to login, signed in with a chosen
 * gender to the four-tab main screen, and signed in without one to gender selection. A last test
 * walks every resource field of the app's R class and of the RecyclerView library's R class by
 * reflection and asserts that each id resolves to a resource of the same type and name.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.routeFromSplash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import com.elveto.aisoulmate.ui.GenderSelectActivity;
import com.elveto.aisoulmate.ui.LoginActivity;
import com.elveto.aisoulmate.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher routes by token and gender choice; and the given R ids name their resources. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport.AppTest {

    @Before
    public void startServer() {
        AppTestSupport.server();
    }

    @Test
    public void newUserLandsOnLogin() {
        assertTrue(routeFromSplash() instanceof LoginActivity);
    }

    @Test
    public void signedInUserWithGenderLandsOnMainWithFourTabs() {
        AppTestSupport.signIn(AppTestSupport.newPhone(), true);
        Activity main = routeFromSplash();
        assertTrue(main instanceof MainActivity);
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        assertEquals(4, nav.getMenu().size());
        assertEquals("发现", nav.getMenu().findItem(R.id.nav_discover).getTitle().toString());
    }

    @Test
    public void signedInUserWithoutGenderLandsOnGenderChoice() {
        AppTestSupport.signIn(AppTestSupport.newPhone(), false);
        assertTrue(routeFromSplash() instanceof GenderSelectActivity);
    }

    @Test
    public void everyGivenRFieldNamesItsOwnResource() throws Exception {
        Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        int checked = checkAllFields(res, R.class) + checkAllFields(res, androidx.recyclerview.R.class);
        // 556 is the total number of int fields checked across both R classes, so adding or
        // removing a resource changes it.
        assertEquals(556, checked);
    }

    /**
     * Returns how many fields it checked and fails once, listing every mismatch, rather than
     * stopping at the first.
     */
    private static int checkAllFields(Resources res, Class<?> rClass) throws Exception {
        int n = 0;
        List<String> bad = new ArrayList<>();
        for (Class<?> type : rClass.getDeclaredClasses()) {
            // styleable holds attribute indices and int arrays rather than resource ids, so it is
            // skipped.
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field f : type.getDeclaredFields()) {
                // Only static int fields are resource ids; other fields are skipped and not
                // counted.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                int id = f.getInt(null);
                try {
                    String entry = res.getResourceEntryName(id);
                    // Style entries use dots where the field names use underscores, so an entry
                    // Theme.App must match a field Theme_App.
                    String wanted = type.getSimpleName().equals("style") ? entry.replace('.', '_') : entry;
                    if (!res.getResourceTypeName(id).equals(type.getSimpleName()) || !wanted.equals(f.getName())) {
                        bad.add(type.getSimpleName() + "." + f.getName() + " -> " + res.getResourceTypeName(id) + "/" + entry);
                    }
                } catch (Resources.NotFoundException e) {
                    // An id with no resource behind it is recorded and still counted.
                    bad.add(type.getSimpleName() + "." + f.getName() + " not found");
                }
                n++;
            }
        }
        assertTrue(rClass.getName() + " mismatches: " + bad, bad.isEmpty());
        return n;
    }
}
