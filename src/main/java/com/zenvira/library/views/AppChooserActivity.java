/*
 * Shows a list of the activities that can handle a share intent, leaving out any package in an
 * optional filter. showChooserForIntent starts this activity with the intent and the filter as
 * extras. onCreate asks the package manager for matches to that intent and, when it carries
 * alt_data, to a copy using that Uri as its data, merging the two lists without duplicates. No
 * match closes the activity, one match opens directly, and more than one shows a list; tapping a
 * row or the background closes it. A static flag, set from onStart to onStop, blocks a second
 * launch while one is visible.
 */
package com.zenvira.library.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppChooserActivity extends AppCompatActivity implements BaseRecyclerAdapter.OnItemClickListener {
    public static final String TAG = "AppChooserActivity";

    public static final String EXTRA_SHARE_INTENT = "share_intent";
    public static final String EXTRA_ALT_DATA = "alt_data";
    public static final String EXTRA_APP_FILTER = "app_filter";

    private List<String> mAppFilter;
    private Intent mShareIntent;
    private Intent mAltIntent;
    private ArrayList<ResolveInfo> mAppList;
    /**
     * Static, so it is shared by every instance. It is true between onStart and onStop.
     */
    private static boolean gIsShowing = false;

    /**
     * Adds to the list rather than replacing it, skipping filtered packages and components already
     * present. The second call, for the alt intent, therefore adds only new apps.
     */
    private void buildAppListForIntent(ArrayList<ResolveInfo> list, Intent intent) {
        if (intent == null || list == null) {
            return;
        }

        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        for (int ii = 0; ii < infos.size(); ii++) {
            ResolveInfo info = infos.get(ii);
            ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

            if (!isFiltered(info) && !containsInfo(list, component)) {
                list.add(info);
            }
        }
    }

    /**
     * A null component gives false. Otherwise the component is cleared on a copy so the query
     * lists every matching activity, and the component is then searched for among them.
     */
    private boolean canOpenIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return false;
        }

        Intent query = new Intent(intent);
        query.setComponent(null);
        boolean result = containsInfo(getPackageManager().queryIntentActivities(query, 0), component);
        return result;
    }

    private boolean containsInfo(List<ResolveInfo> list, ComponentName component) {
        boolean contains = false;

        if (list != null && component != null) {
            for (int ii = 0; ii < list.size(); ii++) {
                ActivityInfo ai = list.get(ii).activityInfo;
                String className = ai.name;
                String packageName = ai.packageName;

                // Both the class name and the package name are compared ignoring case.
                if (className.equalsIgnoreCase(component.getClassName()) && packageName.equalsIgnoreCase(component.getPackageName())) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Works on a copy, so mShareIntent and mAltIntent keep no component or flags between taps.
     */
    private Intent createAppIntent(Intent intent, ComponentName component) {
        Intent newIntent = new Intent(intent);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setComponent(component);
        return newIntent;
    }

    private void handleOpenInfo(ResolveInfo info) {
        if (info == null) {
            return;
        }

        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        Intent intent = createAppIntent(mShareIntent, component);

        // A listed app came from the share query or the alt query. When it cannot take the share
        // intent, the alt intent is sent to it instead; when there is no alt intent, nothing is
        // started.
        if (canOpenIntent(intent)) {
            startActivity(intent);
        } else if (mAltIntent != null) {
            intent = createAppIntent(mAltIntent, component);
            startActivity(intent);
        }
    }

    private boolean isFiltered(ResolveInfo info) {
        boolean result = false;

        if (mAppFilter != null) {
            if (mAppFilter.contains(info.activityInfo.packageName)) {
                result = true;
            }
        }

        return result;
    }

    public static void showChooserForIntent(Context context, Intent intent, ArrayList<String> filter) {
        if (context != null && intent != null) {
            // While an instance is between onStart and onStop, the call returns without launching
            // anything.
            if (gIsShowing) {
                return;
            }

            Bundle extras = new Bundle();
            extras.putParcelable(EXTRA_SHARE_INTENT, intent);
            if (filter != null) {
                extras.putStringArrayList(EXTRA_APP_FILTER, filter);
            }

            Intent launcherIntent = new Intent(context, AppChooserActivity.class);
            launcherIntent.putExtras(extras);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(launcherIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Dims what lies behind the window to half, keeping the window itself fully opaque.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        window.setAttributes(params);

        setContentView(R.layout.app_chooser);
        setTitle("");

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_APP_FILTER)) {
            mAppFilter = intent.getStringArrayListExtra(EXTRA_APP_FILTER);
        }

        if (intent.hasExtra(EXTRA_SHARE_INTENT)) {
            mShareIntent = intent.getParcelableExtra(EXTRA_SHARE_INTENT);
        }

        mAppList = new ArrayList<>();

        if (mShareIntent != null) {
            buildAppListForIntent(mAppList, mShareIntent);
            // The alt intent is a copy of the share intent with its data replaced by the alt_data
            // Uri while its type is kept.
            if (mShareIntent.hasExtra(EXTRA_ALT_DATA)) {
                mAltIntent = new Intent(mShareIntent);
                Uri uri = mShareIntent.getParcelableExtra(EXTRA_ALT_DATA);
                mAltIntent.setDataAndType(uri, mShareIntent.getType());

                buildAppListForIntent(mAppList, mAltIntent);
            }
        }

        if (mAppList.size() == 0) {
            Log.e(TAG, "Failed to locate any activities to resolve intent: " + mShareIntent);
            finish();
        } else if (mAppList.size() == 1) {
            handleOpenInfo(mAppList.get(0));
            finish();
        } else {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            AppChooserAdapter adapter = new AppChooserAdapter(this, mAppList);
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);

            // Tapping the root view closes the chooser without opening anything.
            View view = findViewById(R.id.root);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onItemClicked(View view, int position) {
        // These are null only if onCreate has not run or got no share intent.
        if (mAppList == null || mShareIntent == null) {
            return;
        }

        handleOpenInfo(mAppList.get(position));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        gIsShowing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        gIsShowing = false;
    }

    private class AppChooserAdapter extends BaseRecyclerAdapter {
        private List<ResolveInfo> mItems = new ArrayList<>();

        /**
         * Copies the items, so later changes to the given list do not reach the adapter.
         */
        AppChooserAdapter(Context context, List<ResolveInfo> list) {
            super(context);

            if (list != null) {
                mItems.addAll(list);
            }
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Passes the holder to the typed overload. The cast holds for holders made by
         * onCreateViewHolder below.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder((ViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            View rootView = holder.mRootView;
            ImageView imgIcon = (ImageView) rootView.findViewById(R.id.icon);
            TextView txtLabel = (TextView) rootView.findViewById(R.id.label);

            ResolveInfo info = (ResolveInfo) getItem(position);
            PackageManager pm = getPackageManager();
            Drawable icon = info.loadIcon(pm);
            CharSequence label = info.loadLabel(pm);

            // A null icon or label leaves that view as it was inflated.
            if (icon != null) {
                imgIcon.setImageDrawable(icon);
            }

            if (label != null) {
                txtLabel.setText(label);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.app_chooser_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * mItems does not change after construction in this class, so the position serves as the
         * item id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
