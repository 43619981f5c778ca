/*
 * Shows a settings screen that loads a nickname, a chat line count and an FPS value from private
 * SharedPreferences into its views, and writes them back when the apply button is pressed. While
 * attached to a context it binds to UpdateService. The full-check button sends that service a
 * FULL_CHECK message carrying a reply Messenger. The reply lands in IncomingHandler, which closes
 * the progress dialog and shows either an all-clear dialog or one whose only button exits. Binding
 * starts in onAttach, but mService is set only once onServiceConnected fires, and onDetach
 * unbinds.
 */
package com.dalmerex.launcher

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.transition.Fade

import com.warkiz.widget.IndicatorSeekBar

class SettingsPageFragment : Fragment() {

    /**
     * The file name and keys are used both when fields are filled in onCreateView and when they
     * are saved in the apply listener, so a change must keep both sides matching.
     */
    private val PREFERENCE_FILE_KEY = "myAppPreference"
    private val KEY_NICKNAME = "nickname"
    private val KEY_FPS = "fps"
    private val KEY_CHAT_STRINGS = "chat_strings"

    /**
     * Kept as a field so IncomingHandler can dismiss the dialog opened by the full-check click;
     * each click replaces it with a new dialog.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Passed as replyTo on outgoing messages, so the service's answers are routed to this
     * fragment's IncomingHandler.
     */
    private val mMessenger = Messenger(IncomingHandler())
    private var mService: Messenger? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // Wrapping the binder in a Messenger lets the full-check click send Message objects to
            // the service.
            mService = Messenger(service)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val savedPreference : SharedPreferences? = context?.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)

        val view = inflater.inflate(R.layout.fragment_settings_page, container, false)

        val mButtonTest = view.findViewById<ImageButton>(R.id.connect_test_server)
        // While the button stays GONE it cannot be clicked, so the listener below does not run.
        mButtonTest.visibility = View.GONE
        mButtonTest.setOnClickListener {
                // Opens ServerInfoFragment for a server with id 0 and source ARIZONA. It replaces
                // the main_layout content and adds a back stack entry, so Back returns here. The
                // cast needs the view's context to be MainActivity.
                val fragment: ServerInfoFragment = ServerInfoFragment.newInstance(
                    SAMPServerInfo().apply {
                        this.id = 0
                        source = SAMPServerInfo.Source.ARIZONA
                    })

                // Fade is only set on API 21 and above.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    fragment.enterTransition = Fade()
                }

                (view.context as MainActivity).supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.main_layout, fragment)
                    .addToBackStack(null)
                    .commit()
            }

        val mBuildVersion = view.findViewById<TextView>(R.id.version_text)
        mBuildVersion.text = "1.33"

        val mButtonFullCheck = view.findViewById<Button>(R.id.full_check)
        mButtonFullCheck.setOnClickListener {
            mProgressDialog = ProgressDialog(it.context)
            // Cancel is turned off so the dialog stays up until IncomingHandler dismisses it.
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.setCanceledOnTouchOutside(false)
            mProgressDialog?.setTitle(R.string.full_check)
            mProgressDialog?.show()

            val msg = Message.obtain(null, UpdateService.FULL_CHECK)
            // The service replies through mMessenger, so the answer arrives in IncomingHandler as
            // FULL_CHECK too.
            msg.replyTo = mMessenger
            // Nothing is sent while mService is null, which is the case before onServiceConnected
            // and after onServiceDisconnected, so no reply comes and the dialog is dismissed.
            mService?.send(msg) ?: mProgressDialog?.dismiss()
        }

        // The order of these four values is what the position mappings for loading and saving rely
        // on.
        val list = arrayListOf<String>()
        list.add(5.toString())
        list.add(10.toString())
        list.add(15.toString())
        list.add(20.toString())

        val spinner = view.findViewById<Spinner>(R.id.chat_len)
        val adapterStrings = ArrayAdapter(view.context, R.layout.spinner_item, list)
        spinner.adapter = adapterStrings

        val nickEdit = view.findViewById<EditText>(R.id.nickname)
        nickEdit.setText(savedPreference?.getString(KEY_NICKNAME, "NO_NAME"))

        if (savedPreference != null) {
            // The stored count is mapped to a spinner position, for example 15 gives position 2. A
            // missing key reads as 5, and any value not in the list falls back to position 0,
            // which is 5 lines.
            val strings =  savedPreference.getInt(KEY_CHAT_STRINGS, 5)
            view.findViewById<Spinner>(R.id.chat_len).setSelection(
                when (strings) {
                5 -> 0
                10 -> 1
                15 -> 2
                20 -> 3
                else -> 0
                }
            )
        }

        if (savedPreference != null) {
            // With no stored value the seek bar starts at 5.
            val fps =  savedPreference.getInt(KEY_FPS, 5)
            view.findViewById<IndicatorSeekBar>(R.id.seek_bar_fps).setProgress(fps)
        }

        view.findViewById<Button>(R.id.apply).setOnClickListener {
            // The editor is null if no context was available when the view was created. Then
            // nothing is written, but the toast is still shown.
            val editor = savedPreference?.edit()
            editor?.remove(KEY_NICKNAME)
            editor?.putString(KEY_NICKNAME, view.findViewById<EditText>(R.id.nickname).text.toString())
            // This is the reverse of the load mapping, for example position 3 is saved as 20, and
            // an unexpected position is saved as 5.
            editor?.putInt(KEY_CHAT_STRINGS, when (view.findViewById<Spinner>(R.id.chat_len).selectedItemPosition) {
                0 -> 5
                1 -> 10
                2 -> 15
                3 -> 20
                else -> 5
            })
            editor?.putInt(KEY_FPS, view.findViewById<IndicatorSeekBar>(R.id.seek_bar_fps).progress)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor?.apply()
            Toast.makeText(view.context,"Настройки сохранены", Toast.LENGTH_SHORT).show()
        }

        return  view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val intent = Intent(context, UpdateService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is reported
        // later through mConnection, not during this call.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDetach() {
        super.onDetach()
        // This releases the binding made in onAttach through the same mConnection object.
        context?.unbindService(mConnection)
    }

    inner class IncomingHandler : Handler() {
        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            // Only FULL_CHECK replies are acted on; messages with any other what value are
            // ignored.
            when (msg.what) {
                UpdateService.FULL_CHECK -> {
                    mProgressDialog?.dismiss()
                    val builder : AlertDialog.Builder? = context?.let { AlertDialog.Builder(it) }
                    // A reply without a "status" entry counts as true, so it produces the
                    // all-clear dialog.
                    if (msg.data.getBoolean("status", true)) {
                        builder?.setMessage(R.string.files_not_corrupted)
                            ?.setPositiveButton(R.string.ok, DialogInterface.OnClickListener
                            { dialog, id ->
                            })
                            ?.create()?.apply {
                                setCancelable(false)
                                setCanceledOnTouchOutside(false)
                                show()
                            }
                    } else {
                        // The two string resources are joined with ". " into one dialog message.
                        val messageDialog = this@SettingsPageFragment.getString(R.string.corrupted_files_found) +
                                ". " + this@SettingsPageFragment.getString(R.string.need_restart)
                        // This dialog cannot be cancelled and offers only the exit button.
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity.
                        builder?.setMessage(messageDialog)
                            ?.setNegativeButton(R.string.exit, DialogInterface.OnClickListener
                            { dialog, id ->
                                (context as MainActivity).finishAffinity()
                            })
                            ?.create()?.apply {
                                setCancelable(false)
                                setCanceledOnTouchOutside(false)
                                show()
                            }
                    }
                }
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            SettingsPageFragment().apply {
                // The fragment is returned with an empty arguments Bundle attached.
                arguments = Bundle().apply {
                }
            }
    }
}
