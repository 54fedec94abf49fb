package android.databinding;

/**
 * The component interface the data-binding tool generates; no layout uses binding adapters, so it
 * declares no getters.
 */
public interface DataBindingComponent {
}
