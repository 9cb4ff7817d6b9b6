/*
 * Shows a content fragment inside a bottom-sheet dialog with a confirm button, and reports the
 * confirmation to a listener. The class of the content fragment, its optional arguments and the
 * container height travel in the dialog's arguments, which Builder writes. onViewCreated sizes the
 * container and wires the button. onActivityCreated picks the listener and, on first creation
 * only, places the content fragment. A click passes the current content fragment to the listener
 * and then dismisses the dialog. Child fragments that implement DialogHostedFragment receive this
 * dialog as they attach.
 */
package com.obdaro.android.mln.views.bottomsheet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button

import com.obdaro.android.mln.R

class BottomDialogFragment : AppCompatDialogFragment(), View.OnClickListener {

    private lateinit var confirmButton: Button
    private var onConfirmListener: OnConfirmListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater!!.context
        // The layout inflates with AppTheme attributes, whatever theme the dialog window uses.
        val themedContext = ContextThemeWrapper(context, R.style.AppTheme)
        val materialLayoutInflater = LayoutInflater.from(themedContext)
        return materialLayoutInflater.inflate(R.layout.fragment_bottom_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val target = targetFragment
        // The target fragment wins over the activity. With neither listening, a confirm click only
        // dismisses the dialog.
        onConfirmListener = when {
            target is OnConfirmListener -> target
            activity is OnConfirmListener -> activity as OnConfirmListener
            else -> null
        }
        // A recreated dialog keeps the content fragment that the system restored with its state.
        if (savedInstanceState == null) {
            val contentFragment = getContentFragment(context, arguments)
            // The content fragment reports to this dialog's target through parentFragment: a target
            // outside its own fragment manager is refused by the support library.
            // This runs in onActivityCreated, after onViewCreated has sized R.id.container, so the
            // container exists when the content fragment is placed in it.
            childFragmentManager.beginTransaction().replace(R.id.container, contentFragment).commit()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val height = getHeightArg(arguments)
        val container = view!!.findViewById<View>(R.id.container)
        // Existing layout params are reused so the parent's params type is kept. Only a view
        // without params gets new MATCH_PARENT-wide params.
        val layoutParams = container.layoutParams?.apply { this.height = height } ?:
                ViewGroup.LayoutParams(MATCH_PARENT, height)
        container.layoutParams = layoutParams
        // Fails fast when the layout lacks an ok_button that is a Button.
        confirmButton = view.findViewById(R.id.ok_button) as? Button ?:
                throw IllegalStateException("Unable to find view with id " +
                        "${view.resources.getResourceEntryName(R.id.ok_button)} and" +
                        " type ${Button::class.java.simpleName}")
        confirmButton.setOnClickListener(this)
    }

    /**
     * The custom dialog class sizes the sheet width and sets the peek height to the content's
     * height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            SizeableBottomSheetDialog(activity, theme)

    override fun onClick(v: View?) {
        if (v == confirmButton) {
            // The fragment placed in the container is the one the listener receives.
            val contentFragment = childFragmentManager.findFragmentById(R.id.container)
            onConfirmListener?.onDialogConfirmed(contentFragment)
        }
        // Runs for every click that reaches this listener, whether or not it was the confirm
        // button.
        dismiss()
    }

    /**
     * Called for each child as it attaches, so a child restored after recreation gets the host
     * again.
     */
    override fun onAttachFragment(childFragment: Fragment?) {
        super.onAttachFragment(childFragment)
        (childFragment as? DialogHostedFragment)?.setDialogHost(this)
    }

    interface OnConfirmListener {

        fun onDialogConfirmed(contentFragment: Fragment)
    }

    interface DialogHostedFragment {

        fun setDialogHost(dialogFragment: BottomDialogFragment)
    }

    companion object {

        private const val ARGS_CONTENT_FRAGMENT_NAME = "ARGS_CONTENT_FRAGMENT"
        private const val ARGS_CONTENT_ARGS = "ARGS_CONTENT_ARGS"
        private const val ARGS_DIALOG_HEIGHT = "ARGS_DIALOG_HEIGHT"

        /**
         * A missing bundle means WRAP_CONTENT; Builder always stores the height key.
         */
        private fun getHeightArg(args: Bundle?) = args?.getInt(ARGS_DIALOG_HEIGHT) ?: WRAP_CONTENT

        /**
         * Instantiates the content class by name through reflection, passing its nested bundle,
         * which may be null. Throws when the arguments or the class name are absent.
         */
        private fun getContentFragment(context: Context, args: Bundle?): Fragment {
            if (args != null) {
                val contentFragmentName = args.getString(ARGS_CONTENT_FRAGMENT_NAME)
                if (contentFragmentName != null) {
                    val contentFragmentArgs = args.getParcelable<Bundle>(ARGS_CONTENT_ARGS)
                    return Fragment.instantiate(context, contentFragmentName, contentFragmentArgs)
                }
            }
            throw IllegalStateException("Unable to show bottom dialog fragment without a content" +
                    " fragment argument")
        }
    }

    data class Builder(
            val contentFragment: Class<out Fragment>,
            var contentArgs: Bundle? = null,
            val dialogHeight: Int = WRAP_CONTENT
    ){
        /**
         * Adds to the existing bundle instead of replacing it. For example, contentArgs {
         * putInt("a", 1) } followed by contentArgs { putInt("b", 2) } keeps both keys.
         */
        fun contentArgs(config: Bundle.() -> Unit): Builder{
            contentArgs = (contentArgs ?: Bundle()).apply(config)
            return this
        }

        fun build(targetFragment: Fragment? = null): BottomDialogFragment {
            val dialogFragment = BottomDialogFragment()
            val args = Bundle()
            args.putString(ARGS_CONTENT_FRAGMENT_NAME, contentFragment.name)
            // The nested bundle is stored only when content arguments were given.
            contentArgs?.run { args.putParcelable(ARGS_CONTENT_ARGS, this) }
            args.putInt(ARGS_DIALOG_HEIGHT, dialogHeight)
            dialogFragment.arguments = args
            // Request code 0. onActivityCreated reads the target fragment back as the preferred
            // listener.
            if(targetFragment!=null) dialogFragment.setTargetFragment(targetFragment, 0)
            return dialogFragment

        }
    }

}
