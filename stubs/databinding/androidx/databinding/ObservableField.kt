// Stand-in for the androidx data binding runtime's ObservableField (not served here).
package androidx.databinding

open class ObservableField<T>(private var value: T? = null) {
    private val callbacks = ArrayList<(T?) -> Unit>()

    fun get(): T? = value

    fun set(value: T?) {
        // Compares with equals here; the real ObservableField compares references.
        if (value != this.value) {
            this.value = value
            callbacks.forEach { it(value) }
        }
    }

    fun addOnPropertyChangedCallback(callback: (T?) -> Unit) {
        callbacks.add(callback)
    }
}
