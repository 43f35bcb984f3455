// Stand-in for the data binding runtime's DataBindingComponent (its AAR is not served here).
package androidx.databinding;

public interface DataBindingComponent {
}
