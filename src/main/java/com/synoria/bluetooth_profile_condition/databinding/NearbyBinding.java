/*
 * Binds the views of the nearby layout to typed fields. The constructor fills a 21-slot array
 * through mapBindings, where slot 0 is the root layout and slots 1 to 20 are the views in
 * sViewsWithIds, including the nearbyFreetext EditText. Each slot is cast into a final field. The
 * static inflate and bind methods all end in that constructor, either through DataBindingUtil or
 * after bind checks that the root carries the nearby layout tag. Nothing is bound beyond the
 * views, so mDirtyFlags only marks a pending rebind, set by invalidateAll and cleared by
 * executeBindings under the object's lock.
 */
package com.synoria.bluetooth_profile_condition.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synoria.bluetooth_profile_condition.R;

public class NearbyBinding extends android.databinding.ViewDataBinding  {

    @Nullable private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Gives each view id its slot in the bindings array, and the constructor reads the same
     * numbers. For example, R.id.nearby_freetext maps to 9, and bindings[9] is cast to the
     * nearbyFreetext EditText.
     */
    @Nullable private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts are passed to mapBindings.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.class_list_label, 1);
        sViewsWithIds.put(R.id.class_list, 2);
        sViewsWithIds.put(R.id.device_list_label, 3);
        sViewsWithIds.put(R.id.device_list, 4);
        sViewsWithIds.put(R.id.bt_disabled_container, 5);
        sViewsWithIds.put(R.id.no_devices_desc, 6);
        sViewsWithIds.put(R.id.bluetooth_settings, 7);
        sViewsWithIds.put(R.id.nearby_freetext_label, 8);
        sViewsWithIds.put(R.id.nearby_freetext, 9);
        sViewsWithIds.put(R.id.disable_delay_header, 10);
        sViewsWithIds.put(R.id.disable_delay_display, 11);
        sViewsWithIds.put(R.id.disable_delay, 12);
        sViewsWithIds.put(R.id.deprecation_container, 13);
        sViewsWithIds.put(R.id.deprecation, 14);
        sViewsWithIds.put(R.id.deprecation_title, 15);
        sViewsWithIds.put(R.id.deprecation_text_1, 16);
        sViewsWithIds.put(R.id.deprecation_text_2, 17);
        sViewsWithIds.put(R.id.deprecation_buttons, 18);
        sViewsWithIds.put(R.id.deprecation_more_info, 19);
        sViewsWithIds.put(R.id.deprecation_dismiss, 20);
    }
    // views
    @NonNull
    public final android.widget.Button bluetoothSettings;
    @NonNull
    public final android.widget.LinearLayout btDisabledContainer;
    @NonNull
    public final android.widget.Spinner classList;
    @NonNull
    public final android.widget.TextView classListLabel;
    @NonNull
    public final android.widget.LinearLayout deprecation;
    @NonNull
    public final android.widget.LinearLayout deprecationButtons;
    @NonNull
    public final android.support.v7.widget.CardView deprecationContainer;
    @NonNull
    public final android.widget.Button deprecationDismiss;
    @NonNull
    public final android.widget.Button deprecationMoreInfo;
    @NonNull
    public final android.widget.TextView deprecationText1;
    @NonNull
    public final android.widget.TextView deprecationText2;
    @NonNull
    public final android.widget.TextView deprecationTitle;
    @NonNull
    public final android.widget.Spinner deviceList;
    @NonNull
    public final android.widget.TextView deviceListLabel;
    @NonNull
    public final android.widget.SeekBar disableDelay;
    @NonNull
    public final android.widget.TextView disableDelayDisplay;
    @NonNull
    public final android.widget.TextView disableDelayHeader;
    @NonNull
    public final android.widget.LinearLayout layout;
    @NonNull
    public final android.widget.EditText nearbyFreetext;
    @NonNull
    public final android.widget.TextView nearbyFreetextLabel;
    @NonNull
    public final android.widget.TextView noDevicesDesc;

    /**
     * All bits are set at first, so a pending bind is reported even before the constructor's
     * invalidateAll reduces the value to 0x1.
     */
    private long mDirtyFlags = -1L;

    public NearbyBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 21 slots cover the root at index 0 plus the 20 mapped ids at indexes 1 to 20. A larger
        // index in sViewsWithIds would need this count raised too.
        final Object[] bindings = mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds);
        this.bluetoothSettings = (android.widget.Button) bindings[7];
        this.btDisabledContainer = (android.widget.LinearLayout) bindings[5];
        this.classList = (android.widget.Spinner) bindings[2];
        this.classListLabel = (android.widget.TextView) bindings[1];
        this.deprecation = (android.widget.LinearLayout) bindings[14];
        this.deprecationButtons = (android.widget.LinearLayout) bindings[18];
        this.deprecationContainer = (android.support.v7.widget.CardView) bindings[13];
        this.deprecationDismiss = (android.widget.Button) bindings[20];
        this.deprecationMoreInfo = (android.widget.Button) bindings[19];
        this.deprecationText1 = (android.widget.TextView) bindings[16];
        this.deprecationText2 = (android.widget.TextView) bindings[17];
        this.deprecationTitle = (android.widget.TextView) bindings[15];
        this.deviceList = (android.widget.Spinner) bindings[4];
        this.deviceListLabel = (android.widget.TextView) bindings[3];
        this.disableDelay = (android.widget.SeekBar) bindings[12];
        this.disableDelayDisplay = (android.widget.TextView) bindings[11];
        this.disableDelayHeader = (android.widget.TextView) bindings[10];
        // Slot 0 is the root view, not an entry from the id map.
        this.layout = (android.widget.LinearLayout) bindings[0];
        // Clears the root's layout tag, which bind compared before this constructor ran.
        this.layout.setTag(null);
        this.nearbyFreetext = (android.widget.EditText) bindings[9];
        this.nearbyFreetextLabel = (android.widget.TextView) bindings[8];
        this.noDevicesDesc = (android.widget.TextView) bindings[6];
        // Stores this binding on the root view, then marks it dirty and requests the first bind
        // pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Guarded by the same lock that hasPendingBindings and executeBindings take when
                // reading or clearing the flags.
                mDirtyFlags = 0x1L;
        }
        // Runs after the lock is released and asks the base class to schedule executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True for any nonzero flag, which holds from construction until executeBindings
            // clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables exist here, so every id is accepted and true is returned with the value
        // left unstored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a change report is always ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and resets the flags under the lock. With no views to update, the pass only turns
        // hasPendingBindings false.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static NearbyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default binding component; DataBindingUtil inflates R.layout.nearby into
        // root and builds the binding.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static NearbyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<NearbyBinding>inflate(inflater, R.layout.nearby, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static NearbyBinding inflate(@NonNull LayoutInflater inflater) {
        // Supplies the default binding component for parentless inflation.
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static NearbyBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with a null parent and attachToRoot false, so no container layout params apply.
        // The result then passes through bind's tag check.
        return bind(inflater.inflate(R.layout.nearby, null, false), bindingComponent);
    }
    @NonNull
    public static NearbyBinding bind(@NonNull View view) {
        // Delegates to the two-argument bind with the default binding component.
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static NearbyBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The root of the nearby layout is tagged layout/nearby_0. A view with any other tag, or a
        // null tag, fails here and the exception message shows the tag it found.
        if (!"layout/nearby_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NearbyBinding(bindingComponent, view);
    }
}
