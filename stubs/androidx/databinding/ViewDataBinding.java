// Stand-in for the data binding runtime's ViewDataBinding (its AAR is not served here).
package androidx.databinding;

/**
 * Empty in this stub, unlike the library class, which has getRoot and executePendingBindings.
 */
public abstract class ViewDataBinding {
}
