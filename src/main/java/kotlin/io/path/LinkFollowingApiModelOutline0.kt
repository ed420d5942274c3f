/*
 * Thin static wrappers that forward calls to Android framework methods on Material views, or
 * construct framework objects, returning whatever the framework returns. Each method takes its
 * target as the first parameter, keeps no state and needs no call order; two of them are empty.
 */
package kotlin.io.path

import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

object LinkFollowingApiModelOutline0 {
    @JvmStatic
    fun newResourcesLoader_(): android.content.res.loader.ResourcesLoader? {
        // Builds a new loader with no providers attached; this code never returns null despite the
        // nullable type.
        return android.content.res.loader.ResourcesLoader()
    }

    @JvmStatic
    fun getRootWindowInsets(snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout): android.view.WindowInsets? {
        return snackbarBaseLayout.getRootWindowInsets()
    }

    @JvmStatic
    fun getAutofillId(textInputLayout: TextInputLayout): android.view.autofill.AutofillId? {
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun newFileSystemException(file: String?): java.nio.file.FileSystemException? {
        // Only the file argument is set, so the other file and reason stay null; file itself may
        // be null.
        return java.nio.file.FileSystemException(file)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setDefaultFocusHighlightEnabled(navigationBarItemView: NavigationBarItemView, enabled: Boolean) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(enabled)
    }

    @JvmStatic
    fun setHandwritingBoundsOffsets(searchBar: SearchBar, left: Float, top: Float, right: Float, bottom: Float) {
        // The four offsets pass through unchanged in left, top, right, bottom order.
        searchBar.setHandwritingBoundsOffsets(left, top, right, bottom)
    }

    @JvmStatic
    fun setImportantForAutofill(textInputLayout: TextInputLayout, mode: Int) {
        // The mode passes through unchanged and is expected to be a View.IMPORTANT_FOR_AUTOFILL_*
        // constant.
        textInputLayout.setImportantForAutofill(mode)
    }

    @JvmStatic
    fun onProvideAutofillStructure(textInputLayout: TextInputLayout, viewStructure: android.view.ViewStructure?, flags: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags)
    }

    @JvmStatic
    fun noOpAlternate() {
    }

    @JvmStatic
    fun onProvideAutofillVirtualStructure(textInputLayout: TextInputLayout, viewStructure: android.view.ViewStructure?, flags: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags)
    }
}
