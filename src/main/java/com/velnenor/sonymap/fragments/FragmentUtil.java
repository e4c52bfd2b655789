package com.velnenor.sonymap.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Fragment transactions of the app's activities. A fragment is added under its class name as tag
 * (and as back stack name), so it can be found and popped again by its class.
 */
public class FragmentUtil {

    private FragmentUtil() {
    }

    /**
     * Tells whether a transaction can be committed now: the activity is not finishing and has
     * not saved its state yet.
     */
    public static boolean isFragmentTransactionAllowed(FragmentActivity activity) {
        return activity != null && !activity.isFinishing()
                && !activity.getSupportFragmentManager().isStateSaved();
    }

    public static void addFragment(FragmentActivity activity, int containerId, Fragment fragment,
            boolean addToBackStack) {
        addFragment(activity, containerId, fragment, addToBackStack, false);
    }

    /**
     * @param replace true to replace the fragments in the container, false to add on top of them
     */
    public static void addFragment(FragmentActivity activity, int containerId, Fragment fragment,
            boolean addToBackStack, boolean replace) {
        String tag = fragment.getClass().getName();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (replace) {
            ft.replace(containerId, fragment, tag);
        } else {
            ft.add(containerId, fragment, tag);
        }
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T getFragmentWithTag(FragmentActivity activity, Class<T> clazz) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(clazz.getName());
    }

    /**
     * Pops the back stack down to and including the entry that added a fragment of this class.
     */
    public static void popFragment(FragmentActivity activity, Class<? extends Fragment> clazz) {
        activity.getSupportFragmentManager().popBackStack(clazz.getName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * @return the most recently added screen fragment other than the map, or null if the map is
     * the only one
     */
    public static Fragment getTopNonMapViewFragment(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && !(fragment instanceof MapViewFragment)
                    && fragment.isAdded() && !fragment.isRemoving()) {
                return fragment;
            }
        }
        return null;
    }
}
