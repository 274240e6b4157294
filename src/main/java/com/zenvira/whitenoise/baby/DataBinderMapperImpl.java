/*
 * Maps this module's layouts to their generated data-binding classes. A layout resource id is
 * turned into a small index through layoutIdToIndex. The view's root tag is then checked against
 * the expected "layout/<name>_0" string, and the matching binding implementation is constructed.
 * getLayoutId works the other way, from tag to layout id, through a table built on first use, and
 * convertBrIdToString knows a single binding id. The single-view getDataBinder is the only path
 * that creates bindings.
 */
package com.zenvira.whitenoise.baby;

import databinding.ActivityMainBindingImpl;
import databinding.FragmentFooterBindingImpl;
import databinding.FragmentHeaderBindingImpl;
import databinding.FragmentHomeBindingImpl;
import databinding.FragmentMediaControlsSmallBindingImpl;
import databinding.FragmentMonitorBindingImpl;
import databinding.FragmentRattleBindingImpl;
import databinding.FragmentStatusBarBindingImpl;
import databinding.FragmentTimerBindingImpl;
import databinding.FragmentTipsBindingImpl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Indices start at 1 because SparseIntArray.get returns 0 for an id it does not hold, and
   * getDataBinder treats 0 as "not one of these layouts".
   */
  private static final int INDEX_ACTIVITYMAIN = 1;

  private static final int INDEX_FRAGMENTFOOTER = 2;

  private static final int INDEX_FRAGMENTHEADER = 3;

  private static final int INDEX_FRAGMENTHOME = 4;

  private static final int INDEX_FRAGMENTMEDIACONTROLSSMALL = 5;

  private static final int INDEX_FRAGMENTMONITOR = 6;

  private static final int INDEX_FRAGMENTRATTLE = 7;

  private static final int INDEX_FRAGMENTSTATUSBAR = 8;

  private static final int INDEX_FRAGMENTTIMER = 9;

  private static final int INDEX_FRAGMENTTIPS = 10;

  /**
   * Several layout ids can share one index, as the alias entries below do.
   */
  private static final SparseIntArray layoutIdToIndex;

  static {
    // The capacity of 12 matches the number of entries put below. Adding a layout needs a new
    // index, a put and a switch case.
    layoutIdToIndex = new SparseIntArray(12);
    layoutIdToIndex.put(R.layout.activity_main, INDEX_ACTIVITYMAIN);
    layoutIdToIndex.put(R.layout.fragment_footer, INDEX_FRAGMENTFOOTER);
    layoutIdToIndex.put(R.layout.fragment_header, INDEX_FRAGMENTHEADER);
    layoutIdToIndex.put(R.layout.fragment_home, INDEX_FRAGMENTHOME);
    layoutIdToIndex.put(R.layout.fragment_media_controls_small, INDEX_FRAGMENTMEDIACONTROLSSMALL);
    layoutIdToIndex.put(R.layout.fragment_monitor, INDEX_FRAGMENTMONITOR);
    layoutIdToIndex.put(R.layout.fragment_rattle, INDEX_FRAGMENTRATTLE);
    layoutIdToIndex.put(R.layout.fragment_status_bar, INDEX_FRAGMENTSTATUSBAR);
    layoutIdToIndex.put(R.layout.fragment_timer, INDEX_FRAGMENTTIMER);
    layoutIdToIndex.put(R.layout.fragment_tips, INDEX_FRAGMENTTIPS);
    // monitor_fragment and rattle_fragment are aliases of fragment_monitor and fragment_rattle
    // (res/values/layouts.xml); inflating an alias binds with the alias id.
    layoutIdToIndex.put(R.layout.monitor_fragment, INDEX_FRAGMENTMONITOR);
    layoutIdToIndex.put(R.layout.rattle_fragment, INDEX_FRAGMENTRATTLE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // No other module contributes layouts: the data binding adapters library is not a dependency.
    return new ArrayList<DataBinderMapper>(0);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // For example, inflating the alias R.layout.rattle_fragment gives index 7. The tag must then
    // equal "layout/fragment_rattle_0", and a FragmentRattleBindingImpl is returned.
    int localizedLayoutId = layoutIdToIndex.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout whose root view has no tag throws here, before the switch, instead of
        // returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  INDEX_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          // A tag that does not match the expected string is rejected, and the received tag is
          // included in the message. Every case below works the same way.
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTFOOTER: {
          if ("layout/fragment_footer_0".equals(tag)) {
            return new FragmentFooterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_footer is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTHEADER: {
          if ("layout/fragment_header_0".equals(tag)) {
            return new FragmentHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_header is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTHOME: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTMEDIACONTROLSSMALL: {
          if ("layout/fragment_media_controls_small_0".equals(tag)) {
            return new FragmentMediaControlsSmallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_media_controls_small is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTMONITOR: {
          if ("layout/fragment_monitor_0".equals(tag)) {
            return new FragmentMonitorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_monitor is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTRATTLE: {
          if ("layout/fragment_rattle_0".equals(tag)) {
            return new FragmentRattleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_rattle is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTSTATUSBAR: {
          if ("layout/fragment_status_bar_0".equals(tag)) {
            return new FragmentStatusBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_status_bar is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTTIMER: {
          if ("layout/fragment_timer_0".equals(tag)) {
            return new FragmentTimerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timer is invalid. Received: " + tag);
        }
        case  INDEX_FRAGMENTTIPS: {
          if ("layout/fragment_tips_0".equals(tag)) {
            return new FragmentTipsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_tips is invalid. Received: " + tag);
        }
      }
    }
    // An id that is not in layoutIdToIndex gives index 0 and ends here with null.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // This overload never returns a binding. Every path that does not throw ends in null, and the
    // only throw is for a known layout whose first view has no tag.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdToIndex.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Only the ten canonical layouts are listed, so a tag never maps back to an alias id. An
    // unknown tag yields 0, the same as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, as "_all". Any other id returns null from the SparseArray.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * The JVM initializes nested holder classes on first access, so these tables are built only when
   * getLayoutId or convertBrIdToString first uses them.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The ten entries below match this initial capacity.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(10);

    static {
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/fragment_footer_0", R.layout.fragment_footer);
      sKeys.put("layout/fragment_header_0", R.layout.fragment_header);
      sKeys.put("layout/fragment_home_0", R.layout.fragment_home);
      sKeys.put("layout/fragment_media_controls_small_0", R.layout.fragment_media_controls_small);
      sKeys.put("layout/fragment_monitor_0", R.layout.fragment_monitor);
      sKeys.put("layout/fragment_rattle_0", R.layout.fragment_rattle);
      sKeys.put("layout/fragment_status_bar_0", R.layout.fragment_status_bar);
      sKeys.put("layout/fragment_timer_0", R.layout.fragment_timer);
      sKeys.put("layout/fragment_tips_0", R.layout.fragment_tips);
    }
  }
}
