package com.synoria.bluetooth_profile_condition;

/**
 * The auto-generated {@code BR} class.
 * <p>
 * This class is generated from {@code @Bindable} annotation usages in layout
 * resource files. This provides integer fields that are used in data bindings
 * in layout resource files to identify individual fields of data objects that
 * may change. These are often accessed through the DataBindingUtil class, such
 * as:<br>
 * <code>Observable viewModel = DataBindingUtil.setContentView(this, layoutId);
 * viewModel.notifyPropertyChanged(BR.propertyId);</code>
 *
 */
public class BR {
    /**
     * _all is 0, the data binding id that signals a change to every bindable property at once.
     */
    public static final int _all = 0;
}
