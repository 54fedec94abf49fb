package android.databinding;

import com.synoria.bluetooth_profile_condition.R;

/**
 * Maps each data-binding layout (edit_tabbed, connection, nearby) to its binding class, by layout
 * id and by the tag the layout gives its root. DataBindingUtil and ViewDataBinding call it.
 */
class DataBinderMapper  {
    /**
     * Read by ViewDataBinding: 14 and above keeps bindings in view tags by id.
     */
    final static int TARGET_MIN_SDK = 14;

    public DataBinderMapper() {
    }

    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        if (layoutId == R.layout.edit_tabbed) {
            return com.synoria.automationcore.databinding.EditTabbedBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.connection) {
            return com.synoria.bluetooth_profile_condition.databinding.ConnectionBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.nearby) {
            return com.synoria.bluetooth_profile_condition.databinding.NearbyBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * None of the layouts has a merge root, so no layout binds several root views.
     */
    android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/edit_tabbed_0":
                return R.layout.edit_tabbed;
            case "layout/connection_0":
                return R.layout.connection;
            case "layout/nearby_0":
                return R.layout.nearby;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
            "_all"};
    }
}
