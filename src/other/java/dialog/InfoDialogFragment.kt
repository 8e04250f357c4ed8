/*
 * Shows an information dialog whose title, verbiage, hint and negative-button text come from a
 * DialogViewModel obtained through the host activity's view model store. onCreate gets that model,
 * creates its finish and orientation-lock events if they are absent and observes them, then
 * resolves two theme colors. onResume resets the model's delay, image index and title, and onPause
 * drops pending main-thread work. j() builds the dialog from the model's icon data, and a cancel
 * posts true to the model's dialogFinished event.
 */
package dialog

import alert.DialogParams
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.H_2
import app.bridge.MessagingServiceRegistry
import dialogbuilder.DialogBuilder
import app.imageedit.PeriodicTask
import media2.CredentialFlags

open class InfoDialogFragment : DialogFragment() {

    lateinit var viewModel: DialogViewModel

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store, factory and extras come from the host activity, and the key follows the
        // default ViewModelProvider key format built from the class name.
        activity?.run {
            val provider = MessagingServiceRegistry(
                viewModelStore,
                defaultViewModelProviderFactory,
                defaultViewModelCreationExtras
            )
            val modelClass = DialogViewModel::class
            val name = modelClass.qualifiedName
                ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
            (provider.get(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$name") as DialogViewModel).also { vm ->
                viewModel = vm
                // Each event is created first if it is null because observe is called on it
                // directly. This fragment is the lifecycle owner, so observation follows its
                // lifecycle.
                if (vm.dialogFinishEvent == null) {
                    vm.dialogFinishEvent = H_2()
                }
                vm.dialogFinishEvent.observe(this@InfoDialogFragment, DialogObserver(this@InfoDialogFragment, 0))
                if (vm.orientationLockEvent == null) {
                    vm.orientationLockEvent = H_2()
                }
                vm.orientationLockEvent.observe(this@InfoDialogFragment, DialogObserver(this@InfoDialogFragment, 1))
            }
        }
        // getThemeColor returns 0 if the fragment has no context or activity at this point.
        primaryColor = getThemeColor(ThemeAttrs.primaryColorAttr())
        secondaryColor = getThemeColor(android.R.attr.textColorSecondary)
    }

    final override fun onResume() {
        super.onResume()
        // Runs on every resume, so the model's delay is back to 0 and its image index to 1 each
        // time the dialog returns to the foreground.
        viewModel.apply {
            delay = 0
            setImageIndex(1)
            setTitle(getString(2131886318))
        }
    }

    final override fun onPause() {
        super.onPause()
        // Passing null removes every pending callback and message on this handler, so nothing
        // posted through mainHandler runs while the fragment is paused.
        mainHandler.removeCallbacksAndMessages(null)
    }

    final override fun onCancel(dialog: DialogInterface) {
        val vm = viewModel
        if (vm.dialogFinished == null) {
            vm.dialogFinished = H_2()
        }
        // A cancel is reported to observers of dialogFinished as true, after the event is created
        // if it is missing.
        DialogViewModel.updateValue(vm.dialogFinished, true)
    }

    /**
     * Builds the dialog from the model's icon data: the title, a custom view with verbiage and
     * hint lines, and a negative button wired to a dismiss listener.
     */
    final override fun j(): Dialog {
        val context = requireContext()

        val builder = DialogBuilder(context)
        val params = builder.params as DialogParams
        params.title = viewModel.icon?.title

        LayoutInflater.from(params.context).inflate(2131492927, null).apply {
            // Each text line is hidden when its text is null or empty, so the layout keeps no
            // blank row.
            findViewById<TextView>(2131296506)?.let { verbiage ->
                val v = viewModel.icon?.verbiage
                if (TextUtils.isEmpty(v)) {
                    verbiage.visibility = View.GONE
                } else {
                    verbiage.visibility = View.VISIBLE
                    verbiage.text = v
                }
            }
            findViewById<TextView>(2131296502)?.let { hint ->
                val v = viewModel.hint()
                if (TextUtils.isEmpty(v)) {
                    hint.visibility = View.GONE
                } else {
                    hint.visibility = View.VISIBLE
                    hint.text = v
                }
            }

            // These are stored in fields rather than locals and stay null until this method runs.
            iconView = findViewById(2131296504)
            titleView = findViewById(2131296503)

            val negativeText: CharSequence? = with(viewModel) {
                // Without explicit flags, the default depends on whether a crypto object is set
                val roles = icon?.let { info ->
                    var flags = info.roles
                    // For example, roles of 0 become 15 when a crypto object is set and 255 when
                    // none is set. A missing icon gives 0, which is passed to isCredentialAllowed
                    // as is.
                    if (flags == 0) {
                        flags = if (cryptoObject != null) 15 else 255
                    }
                    flags
                } ?: 0
                // When credentials are allowed, the button shows a fixed string resource.
                // Otherwise it shows the icon's label, or an empty string if the label is null, or
                // null when there is no icon.
                if (CredentialFlags.isCredentialAllowed(roles)) getString(2131886288) else icon?.let { it.label ?: "" }
            }
            val dismissOnClickListener = DismissListener(this@InfoDialogFragment)
            params.negativeText = negativeText
            params.negativeListener = dismissOnClickListener
            params.view = this
        }

        return builder.create().apply {
            // An outside tap neither closes the dialog nor triggers onCancel.
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Resolves attr through the context theme, then reads the color at index 0 of the style that
     * attr points to. The TypedArray is recycled before returning, and 0 is returned when the
     * context or activity is null.
     */
    fun getThemeColor(attr: Int): Int {
        val context = context
        val activity = activity
        if (context != null && activity != null) {
            val resolvedAttr = TypedValue()
            context.theme.resolveAttribute(
                attr,
                resolvedAttr,
                true
            )
            val styledAttributes = activity.obtainStyledAttributes(
                resolvedAttr.data,
                intArrayOf(attr)
            )
            val color = styledAttributes.getColor(0, 0)
            styledAttributes.recycle()
            return color
        }
        return 0
    }

    private fun DialogViewModel.hint(): CharSequence? = icon?.hint

    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField
    val dismissTask: PeriodicTask = PeriodicTask(this, 14)

    @JvmField
    var iconView: ImageView? = null

    @JvmField
    var titleView: TextView? = null

    @JvmField
    var primaryColor = 0

    @JvmField
    var secondaryColor = 0
}
