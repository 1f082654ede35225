/*
 * Routes fragment navigation for one activity through a single shared instance. Call init before
 * any replaceFragment, because the three-argument replaceFragment checks for it and every other
 * overload calls that one. Each replace puts the fragment into R.id.top_container and pushes a
 * back stack entry named by its tag. The launch mode flags can first remove an older entry with
 * the same tag. Removal from the top is a plain pop. An entry in the middle of the stack is
 * removed through reflection on the support library's private back stack fields and methods, with
 * its animations cleared beforehand.
 */
package com.veltadex.moocmate.server;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ReflectUtil;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import java.lang.reflect.Method;

public class FragmentServer {
    /**
     * Set only by init and never reset, so a second init just swaps the activity.
     */
    private boolean isInited = false;
    /**
     * The activity whose support FragmentManager serves every transaction; the singleton holds it
     * until init is called again.
     */
    private AppCompatActivity mActivity;

    private FragmentServer() {
    }

    public static FragmentServer getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance only once.
     */
    private static class InstanceHolder {
        public static FragmentServer holder = new FragmentServer();
    }

    public void init(AppCompatActivity activity) {
        mActivity = activity;
        isInited = true;
    }


    private void assertInited() {
        if (!isInited) {
            throw new IllegalStateException("This server isn't been initialized");
        }
    }

    /**
     * The tag becomes both the fragment tag and the back stack entry name, which is what the pop
     * helpers search for by name. MODE_POP_TOP or MODE_BROUGHT_TO_TOP first takes the entry of
     * that name off the stack, so the new one does not pile up on an old one.
     */
    public void replaceFragment(Fragment fragment, int launchMode, String tag) {
        assertInited();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // The flags are tested as bits with else-if, so when both are set only MODE_POP_TOP takes
        // effect.
        if ((launchMode & BaseFragment.MODE_POP_TOP) != 0) {
            inModePopTop(fragmentManager, tag);
        } else if ((launchMode & BaseFragment.MODE_BROUGHT_TO_TOP) != 0) {
            inModeBroughtToTop(fragmentManager, tag);
        }
        // Custom animations apply only for a BaseFragment that returns at least four ids, in
        // setCustomAnimations order: enter, exit, popEnter, popExit.
        int[] animations = null;
        if (fragment instanceof BaseFragment) {
            animations = ((BaseFragment) fragment).getCustomAnimations();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animations != null && animations.length >= 4) {
            transaction.setCustomAnimations(animations[0], animations[1],
                    animations[2], animations[3]);
        }

        // replace takes out the fragments currently in top_container, and addToBackStack under the
        // same tag lets a back press bring them back.
        transaction.replace(R.id.top_container, fragment, tag);
        transaction.addToBackStack(tag);
        // commit is asynchronous. Any pop issued above was issued first, so it has already run
        // (immediate pop) or was queued ahead of this transaction.
        transaction.commit();
    }

    public void replaceFragment(Fragment fragment,int launchMode) {
        // The tag is the class name plus the special id, so a DetailFragment with id 7 and one
        // with id 8 get separate stack entries.
        String tag = fragment.getClass().getName();
        if(fragment instanceof BaseFragment) {
            tag += ((BaseFragment)fragment).getSpecialId();
        }
        replaceFragment(fragment,launchMode,tag);
    }

    /**
     * Uses MODE_NORMAL, so a new entry is always pushed even if one with this tag is already on
     * the stack.
     */
    public void replaceFragment(Fragment fragment,String tag) {
        replaceFragment(fragment,BaseFragment.MODE_NORMAL,tag);
    }

    /**
     * Same tag rule as the two-argument overload, but the launch mode comes from the fragment
     * itself.
     */
    public void replaceFragment(Fragment fragment) {
        String tag = fragment.getClass().getName();
        int launchMode = BaseFragment.MODE_NORMAL;
        if(fragment instanceof BaseFragment) {
            tag += ((BaseFragment)fragment).getSpecialId();
            launchMode = ((BaseFragment) fragment).getLaunchMode();
        }
        replaceFragment(fragment,launchMode,tag);
    }

    /**
     * Clears the animation data of a back stack entry and of its tail op.
     */
    private void clearBackStackAnimation(Object backStackEntry) {
        // Each field is written to zero by reflection, so popping this record runs without its
        // custom animations.
        ReflectUtil.setValueToField(null, backStackEntry, "mExitAnim", 0);
        ReflectUtil.setValueToField(null, backStackEntry, "mPopExitAnim", 0);
        ReflectUtil.setValueToField(null, backStackEntry, "mEnterAnim", 0);
        ReflectUtil.setValueToField(null, backStackEntry, "mPopEnterAnim", 0);
        // The record's last op keeps its own copies of the four animations, so those are zeroed as
        // well.
        Object tail = ReflectUtil.getValueFromField(null, backStackEntry, "mTail");
        ReflectUtil.setValueToField(null, tail, "exitAnim", 0);
        ReflectUtil.setValueToField(null, tail, "popExitAnim", 0);
        ReflectUtil.setValueToField(null, tail, "enterAnim", 0);
        ReflectUtil.setValueToField(null, tail, "popEnterAnim", 0);
    }

    private void inModePopTop(FragmentManager fragmentManager, String name) {
        // find the top fragment with given name
        int index = -1;
        // Searches from the top so the most recent entry with this name is found; a null name
        // matches nothing.
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            if (name != null && name.equals(backStackEntry.getName())) {
                index = i;//record the position of the target fragment
                break;
            }
        }
        //clear the animations of the target entry and all entries above it
        if (index >= 0) {
            // The inclusive pop removes the target and every entry above it, so each of those
            // entries has its animation cleared.
            for (int i = index; i < fragmentManager.getBackStackEntryCount(); ++i) {
                clearBackStackAnimation(fragmentManager.getBackStackEntryAt(i));
            }
        }
        // Runs synchronously, so the stack is already trimmed when the caller commits the new
        // fragment.
        fragmentManager.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void inModeBroughtToTop(FragmentManager fragmentManager, String name) {
        // find the top fragment with given name
        int index = -1;
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            if (name != null && name.equals(backStackEntry.getName())) {
                index = i;//record the position of the target fragment
                break;
            }
        }

        // When the match is the top entry, a plain pop is enough, after its animation is cleared.
        if (index == fragmentManager.getBackStackEntryCount() - 1) {
            clearBackStackAnimation(fragmentManager.getBackStackEntryAt(index));
            fragmentManager.popBackStack();
        } else if (index >= 0) {
            // The match lies below other entries, so only it is taken out of the private list, and
            // the entries above keep their order.
            try {
                Object backStack = ReflectUtil.getValueFromField(null, fragmentManager, "mBackStack");
                // The record just above the target is read before the removal, because afterwards
                // every later index shifts down by one.
                FragmentManager.BackStackEntry record = fragmentManager.getBackStackEntryAt(index + 1);
                Method backStackRemoveMethod = ReflectUtil.getMethodFromObject(backStack, "remove", int.class);
                if (backStackRemoveMethod != null) {
                    // List.remove(int) returns the removed record, which is needed below to reach
                    // its fragment.
                    Object targetRecord = backStackRemoveMethod.invoke(backStack, index);
                    Method reportBackStackChangedMethod = ReflectUtil.getMethodFromObject(fragmentManager, "reportBackStackChanged");
                    Method removeFragmentMethod = ReflectUtil.getMethodFromObject(fragmentManager, "removeFragment", Fragment.class, int.class, int.class);
                    if (reportBackStackChangedMethod != null && removeFragmentMethod != null) {
                        Object targetTail = ReflectUtil.getValueFromField(null, targetRecord, "mTail");
                        Object targetFragment = ReflectUtil.getValueFromField(null, targetTail, "fragment");
                        // Detaches the removed entry's fragment from the manager, passing zero for
                        // both the transition and its style.
                        removeFragmentMethod.invoke(fragmentManager, targetFragment, 0, 0);

                        //carry the removed value of targetTail over to record.mTail
                        Object tempRemoved = ReflectUtil.getValueFromField(null, targetTail, "removed");
                        // The record above inherits the target's removed value, so a later pop of
                        // that record does not put back the fragment just detached.
                        Object recordTail = ReflectUtil.getValueFromField(null, record, "mTail");
                        ReflectUtil.setValueToField(null, recordTail, "removed", tempRemoved);

                        // The list was changed outside the manager's own methods, so back stack
                        // listeners are notified here.
                        reportBackStackChangedMethod.invoke(fragmentManager);
                    }
                }
            } catch (Exception e) {
                // Any reflection failure is only printed. The old entry then stays on the stack,
                // and the caller still pushes the new fragment.
                e.printStackTrace();
            }

        }
    }


}
