/*
 * Drives the toolbar search of a signed-in map activity. A helper clicks the search card and types
 * into its EditText, and another polls the result RecyclerView until an item shows the wanted
 * text. Choosing a result waits until the list closes. The tests then poll the map fragment's
 * current floor id and the texts on screen. Every wait goes through TestApp.waitUntil.
 * SearchProvider's static instance is cleared before each test, so each test builds a fresh
 * provider.
 */
package com.velnenor.sonymap;

import static backend.TestApp.waitUntil;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.TestApp;

import com.velnenor.sonymap.fragments.MapViewFragment;
import com.velnenor.sonymap.provider.SearchProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The toolbar's search box finds places and people and shows them on the map. */
@RunWith(RobolectricTestRunner.class)
public class SonyMapSearchTest {


    /**
     * Set at the start of each test; every helper reads the activity from here, so it must be set
     * before the first search.
     */
    private SonyMapActivity mActivity;

    @After
    public void tearDown() {
        TestApp.dropListeners();
    }

    @Before
    public void newSearchProvider() {
        // The provider is process-wide and keeps the first test's context and users' statuses.
        ReflectionHelpers.setStaticField(SearchProvider.class, "sInstance", null);
    }

    @Test
    public void placesShowOnTheirFloorAndStayAsRecentSearches() throws Exception {
        mActivity = TestApp.startSignedIn("anna@office.example");
        final MapViewFragment map = TestApp.getMapViewFragment(mActivity);

        // Nonsense finds nothing.
        search("Delta");
        // Waiting for a real result first ensures the list is open, so the following empty count
        // means no matches rather than no list.
        resultItem("Delta");
        search("qzxv");
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // The list must exist and have zero items; a missing list does not count as an
                // empty result.
                return resultList() != null && resultList().getAdapter().getItemCount() == 0;
            }
        });

        search("Delta");
        choose(resultItem("Delta"));
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // Choosing the place moves the map to its floor, 10202.
                return "10202".equals(map.getCurrentFloor().getFloorId());
            }
        });

        // An empty box lists the recent searches.
        search("");
        // The empty query lists recent searches, and the place is among them because it was chosen
        // above.
        resultItem("Delta");
    }

    @Test
    public void peopleShowWhereTheyAreOrThatItIsUnknown() throws Exception {
        mActivity = TestApp.startSignedIn("anna@office.example");
        final MapViewFragment map = TestApp.getMapViewFragment(mActivity);

        search("Bo");
        // Choosing the person moves the map to floor 10202 and shows the status text formatted
        // with "Building B" and "Floor 2".
        choose(resultItem("Bo Berg"));
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return "10202".equals(map.getCurrentFloor().getFloorId())
                        && findText(mActivity.getWindow().getDecorView(),
                        mActivity.getString(R.string.location_status_user_is_at,
                                "Building B", "Floor 2")) != null;
            }
        });

        // Closing Bo's sheet also stops his pin's endless pulse. Cleo hides her location.
        click(findText(mActivity.getWindow().getDecorView(), "Close"));
        // The lower-case query still has to find the person.
        search("cleo");
        // A plain click, because the test waits for the status text rather than for the list to
        // close.
        click(resultItem("Cleo Carlsson"));
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                return findText(mActivity.getWindow().getDecorView(),
                        mActivity.getString(R.string.location_status_not_available)) != null;
            }
        });
    }

    /** Taps the toolbar's search box, which opens the result list, and types the query. */
    private void search(String query) {
        // The tap opens the result list; the box gets focus before the text is set so the query is
        // handled as typed input.
        mActivity.findViewById(R.id.search_card_wrap).performClick();
        EditText box = (EditText) mActivity.findViewById(R.id.toolbar_search_view);
        box.requestFocus();
        box.setText(query);
    }

    /** The result list's item that shows the text, once it does. */
    private View resultItem(final String text) {
        // A one-element array lets the anonymous condition hand back its find, since it can only
        // capture final locals.
        final View[] item = new View[1];
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                RecyclerView list = resultList();
                // Only children that are laid out are searched, and if several match, the last one
                // wins.
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (findText(list.getChildAt(i), text) != null) {
                        item[0] = list.getChildAt(i);
                    }
                }
                return item[0] != null;
            }
        });
        return item[0];
    }

    private RecyclerView resultList() {
        return (RecyclerView) mActivity.findViewById(R.id.search_fragment_result_list);
    }

    /** Taps a result, which closes the search. */
    private void choose(View item) {
        item.performClick();
        waitUntil(new TestApp.Condition() {
            @Override
            public boolean done() {
                // A list that is gone or no longer shown both count as closed.
                return resultList() == null || !resultList().isShown();
            }
        });
    }

    private static void click(View view) {
        view.performClick();
    }

    private static TextView findText(View view, String text) {
        // Only a shown TextView whose text matches exactly counts; hidden copies of the same text
        // are passed over.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children, returning the first match found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
