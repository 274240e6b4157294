/*
 * Tracks a back stack of string tags in one of two modes chosen at construction: the activity's
 * FragmentManager back stack, or a private in-memory Stack. Every public method branches on that
 * mode, so callers use the same push, pop, peek and clear calls either way.
 */
package baby;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.zenvira.library.Log;

import java.util.Stack;

public class NavigationStack {
	/**
	 * When true, each change dumps the stack to the log.
	 */
	private static boolean debug = false;
	
	private boolean fragmentMode;
	private FragmentManager fragmentManager;
	private Stack stack = new Stack<String>();
	
	public NavigationStack(Activity activity, boolean useFragments) {
		fragmentManager = activity.getFragmentManager();
		fragmentMode = useFragments;
	}
	
	private void dumpStack() {
		Log.d("BackStackHelper", "=== BACK STACK START ===");
		if (fragmentMode) {
			int count = fragmentManager.getBackStackEntryCount();
			for (int i = 0; i < count; i++) {
			    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
			    Log.d("BackStackHelper", i + " " + entry.getName());
			}
		}else {
			int count = stack.size();
			for(int i=0;i<count;i++) {
				String name = (String)stack.get(i);
				Log.d("BackStackHelper", i + " " + name);
			}
		}
		Log.d("BackStackHelper", "=== BACK STACK END ===");
	}
	
	public void clearBackStack() {
		if(fragmentMode) {
			// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}else {
			stack.clear();
		}
		
		if(debug) {
			dumpStack();
		}
	}
	
	public int getBackStackSize() {
		if(fragmentMode) {
			return fragmentManager.getBackStackEntryCount();
		}else {
			return stack.size();
		}
	}
	
	public boolean isEmpty() {
		if(fragmentMode) {
			return (fragmentManager.getBackStackEntryCount() == 0);
		}else {
			return stack.isEmpty();
		}
	}
	
	public String getTopEntry() {
		String tag = null;
		
		if(!isEmpty()) {
			if(fragmentMode) {
				if(!isEmpty()) {
					int count = fragmentManager.getBackStackEntryCount();
					tag = fragmentManager.getBackStackEntryAt(count-1).getName();
				}
			}else {
				// In either mode the result is null when the stack is empty.
				tag = (String)stack.peek();
			}
		}
		
		return tag;
	}
	
	public void popEntry() {
		if(fragmentMode) {
			// popBackStack is scheduled rather than run at once, so a size read right after may
			// not reflect it yet.
			fragmentManager.popBackStack();
		}else {
			// Stack.pop throws EmptyStackException when nothing is stacked.
			stack.pop();
		}
		
		if(debug) {
			dumpStack();
		}
	}
	
	public void pushEntry(String tag) {
		if(fragmentMode) {
			// The transaction carries no fragment operations; it only records tag on the back
			// stack.
			FragmentTransaction t = fragmentManager.beginTransaction();
			t.addToBackStack(tag);
			t.commit();
		}else {
			// A tag already on the stack moves to the top instead of being repeated: pushing A
			// onto [A, B, C] gives [B, C, A].
			int loc = stack.indexOf(tag);
			if(loc >= 0 && loc < stack.size()) {
				stack.remove(loc);
			}			
			stack.push(tag);
		}
		
		if(debug) {
			dumpStack();
		}
	}
}
