package androidx.databinding;

/**
 * Stands in for the interface that the data binding compiler generates into every app that uses
 * data binding (the runtime library refers to it but does not ship it). This app declares no
 * binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
