/*
 * Shows a detail panel for one server passed in as a parcelable argument: its name, player counts,
 * favorite state, project label and icon, and a 24-point plot of stored player counts. When
 * attached, it binds to UpdateService and sends a GAME_STATUS message carrying its own Messenger
 * as replyTo. IncomingHandler stores the reply in mGameStatus. The connect button asks checkGame,
 * which reads that status. Only when checkGame allows it does the button write settings.json into
 * the game's external data folder, built from the server and saved preferences, and then launch
 * the game package.
 */
package com.dalmerex.launcher

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import com.androidplot.Plot
import com.androidplot.Series
import com.androidplot.ui.Formatter
import com.androidplot.ui.SeriesRenderer
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.CatmullRomInterpolator
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.SimpleXYSeries
import com.androidplot.xy.StepMode
import com.androidplot.xy.XYGraphWidget
import com.androidplot.xy.XYPlot

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat

import org.json.JSONObject

class ServerInfoFragment : Fragment() {

    /**
     * newInstance stores the server under this key, and onCreate and onCreateView read it back.
     * Because it is an instance property, newInstance reads it from the fragment it has just
     * created.
     */
    private val ARG_SERVER = "server"

    /**
     * Null until the arguments are read. The display code uses safe calls, so a missing server
     * shows null text, while the favorite button uses !!.
     */
    private var mServer: SAMPServerInfo? = null


    companion object {
        /**
         * Puts the server in the arguments bundle, which the framework keeps when it recreates the
         * fragment, instead of passing it through a constructor.
         */
        @JvmStatic
        fun newInstance(param1: SAMPServerInfo): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            args.putParcelable(fragment.ARG_SERVER, param1)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mServer = it.getParcelable(ARG_SERVER)
        }
    }


    // [ DEF_VALUES ]
    private var mService: Messenger? = null
    /**
     * Given to UpdateService as replyTo, so the service's answers arrive in IncomingHandler.
     */
    private val mMessenger = Messenger(IncomingHandler())
    /**
     * Starts as Undefined, so checkGame refuses to connect until the service has replied.
     */
    private var mGameStatus = UpdateService.GameStatus.Undefined

    // launcher settings stored in preferences
    private val PREFERENCE_FILE_KEY: String = "myAppPreference"
    /**
     * Preference keys read only in the connect handler, each with its own default there.
     */
    private val KEY_NICKNAME: String = "nickname"
    private val KEY_FPS: String = "fps"
    private val KEY_CHAT_STRINGS: String = "chat_strings"



    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_server_info, container, false)

        // Reads the same argument as onCreate, so mServer is set even if onCreate left it unset.
        arguments?.let {
            mServer = it.getParcelable(ARG_SERVER)
        }


        // launcher settings used when writing the game's settings file
        val sharedPref = context?.getSharedPreferences(
            PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)



        view.findViewById<TextView>(R.id.server).text = mServer?.serverName
        view.findViewById<TextView>(R.id.players).text = "${mServer?.currentPlayerCount}"
        view.findViewById<TextView>(R.id.players_max).text = "${mServer?.maxPlayerCount}"
        view.findViewById<ImageButton>(R.id.favorite).setBackgroundResource(
            if (mServer?.favorite == true) R.drawable.ic_favorite_added
            else R.drawable.ic_button_favorite
        )
        // Green whenever the count is not exactly 0. A null server also gives green, because null
        // != 0.
        view.findViewById<ImageView>(R.id.server_status).
        setBackgroundResource(
            if (mServer?.currentPlayerCount != 0) R.drawable.ic_signal_light_green
            else R.drawable.ic_signal_red
        )
        // A null or unlisted source falls to UNKNOWN here, and the icon below falls to ic_info.
        view.findViewById<TextView>(R.id.server_project).text = when(mServer?.source){
            SAMPServerInfo.Source.ARIZONA -> "ARIZONA\nROLE PLAY"
            SAMPServerInfo.Source.VILLAGE -> "VILLAGE\nROLE PLAY"
            SAMPServerInfo.Source.DIAMOND -> "DIAMOND\nROLE PLAY"
            else -> "UNKNOWN"
        }
        view.findViewById<ImageView>(R.id.info_icon).setImageResource(
            when(mServer?.source){
            SAMPServerInfo.Source.ARIZONA -> R.drawable.icon_az
            SAMPServerInfo.Source.VILLAGE -> R.drawable.icon_village
            SAMPServerInfo.Source.DIAMOND -> R.drawable.icon_diamond
            else -> R.drawable.ic_info
        })

        // Connect to selected server
        view.findViewById<AppCompatButton>(R.id.connect).setOnClickListener {
            // Undefined returns here silently; the other blocking statuses have already shown a
            // dialog.
            if(!checkGame()) return@setOnClickListener

            // mkdirs creates any missing parent folders and does nothing if they already exist.
            val dir = File(Environment.getExternalStorageDirectory(),
                "Android/data/com.rockstargames.gtasa/files/SAMP/")
            dir.mkdirs()
            val file = File(Environment.getExternalStorageDirectory(),
                "Android/data/com.rockstargames.gtasa/files/SAMP/settings.json")
            // The file is deleted and recreated, so each connect writes a fresh file holding only
            // the current values.
            if (file.exists()) file.delete()
            file.createNewFile()

            val output = BufferedWriter(FileWriter(file))
            val json = JSONObject()
            // The source is mapped to a numeric project id: VILLAGE writes id 1 next to its own
            // serverid, and unknown sources write 0, the same as ARIZONA.
            json.put("client",
                JSONObject().put(
                    "server", JSONObject().put(
                        "id", when (mServer?.source) {
                            SAMPServerInfo.Source.ARIZONA -> 0
                            SAMPServerInfo.Source.VILLAGE -> 1
                            SAMPServerInfo.Source.DIAMOND -> 2
                            else -> 0
                        }
                    ).put(
                        "serverid", mServer?.id
                    )
                )
            )
            // Saved settings are copied in, with defaults of "ARIZONA_TEST", 30 fps and 5 chat
            // strings when nothing is stored.
            json.put(
                "launcher", JSONObject()
                .put("nickname", sharedPref?.getString(KEY_NICKNAME, "ARIZONA_TEST"))
                .put("fpslimit", sharedPref?.getInt(KEY_FPS, 30))
                .put("chatStrings",  sharedPref?.getInt(KEY_CHAT_STRINGS, 5))
            )
            // The writer is closed before the launch intent is sent, so the file is complete by
            // the time the game starts.
            output.write(json.toString())
            output.close()

            // Launch the game
            startActivity(context?.packageManager
                ?.getLaunchIntentForPackage("com.rockstargames.gtasa"))
        }

        // Add or remove server from favorites
        view.findViewById<ImageButton>(R.id.favorite).setOnClickListener {
            // Flips the flag on the shared server object and redraws the button. The host context
            // is then cast to MainActivity so it can persist the favorites.
            mServer!!.favorite = !mServer!!.favorite
            view.findViewById<ImageButton>(R.id.favorite).setBackgroundResource(if (mServer!!.favorite) R.drawable.ic_favorite_added else R.drawable.ic_button_favorite)
            (context as MainActivity).saveFavoriteServers()
        }

        // Close dialog
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            // Closing is handled as a back press, so the host activity decides how the panel goes
            // away.
            activity?.onBackPressed()
        }

        // Draw plot
        val xyPlot = view.findViewById<XYPlot>(R.id.plot)


        // One slot per hour, 0 to 23. Slots beyond plotPoints stay 0: ten stored points fill slots
        // 0–9 and leave 14 zeros.
        val mySeries = SimpleXYSeries(MutableList(24) { 0 }.apply {
            mServer?.let { server ->
                for (i in server.plotPoints.indices) {
                    this[i] = server.plotPoints[i]
                }
            }
        }, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "my series")

        // Create a formatter to use for drawing a series using LauncherLineAndPointRenderer
        // and configure it from xml:

        val seriesFormat: LineAndPointFormatter =
            object : LineAndPointFormatter(view.context, R.xml.line_point_formatter_with_labels) {
                // This override and doGetRendererInstance both name LauncherLineAndPointRenderer,
                // so the plot draws this series with that renderer instead of the formatter's
                // default.
                override fun getRendererClass(): Class<out SeriesRenderer<out Plot<*, *, *, *, *>, out Series, out Formatter<*>>> {
                    return LauncherLineAndPointRenderer::class.java
                }
                override fun doGetRendererInstance(plot: XYPlot): SeriesRenderer<out Plot<*, *, *, *, *>?, *, *>? {
                    return LauncherLineAndPointRenderer(plot)
                }
            }


        // smooth the line:
        seriesFormat.setInterpolationParams(
        CatmullRomInterpolator.Params(100, CatmullRomInterpolator.Type.Uniform)
        )

        // fixed axis ranges:
        xyPlot.setDomainBoundaries(0, 24, BoundaryMode.FIXED)
        // Fixed bounds mean the vertical axis does not rescale to the data.
        xyPlot.setRangeBoundaries(0, 1150, BoundaryMode.FIXED)

        // Left-edge labels are shown as whole numbers, with no decimals.
        xyPlot.graph.getLineLabelStyle(XYGraphWidget.Edge.LEFT).format = DecimalFormat("#")

        // With a step of 200 in a 0–1150 range, labels fall at 0, 200, up to 1000.
        xyPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, 200.0)
        xyPlot.addSeries(mySeries, seriesFormat)

        return view
    }


    /**
     * The service is bound here and unbound in onDetach, so each attach is paired with exactly one
     * detach. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    @Suppress("DEPRECATION")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.bindService(Intent(context, UpdateService::class.java), mConnection,
            Context.BIND_AUTO_CREATE)
    }

    override fun onDetach() {
        // Unbinds before super.onDetach, while context still points at the host.
        context?.unbindService(mConnection)
        super.onDetach()
    }


    // [ CONNECTION ]
    private val mConnection = object : ServiceConnection {
        // Wraps the binder in a Messenger and sends a GAME_STATUS request whose replyTo lets the
        // service answer this fragment.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {

            mService = Messenger(service)
            // register this fragment as a client of the update service
            val msg = Message.obtain(null, UpdateService.GAME_STATUS)
            msg.replyTo = mMessenger
            mService!!.send(msg)
        }

        // Only the outgoing messenger is cleared; mGameStatus keeps the last status received.
        override fun onServiceDisconnected(className: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null
        }
    }

    // [ HANDLER ]
    private inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {

                // game status reported by the update service
                UpdateService.GAME_STATUS -> {
                    // The service must send the name of a GameStatus constant. valueOf throws for
                    // any other string, including the empty default used when "status" is missing.
                    val gameStatus = msg.data.getString("status", "")
                    mGameStatus = UpdateService.GameStatus.valueOf(gameStatus)
                }

            }
        }
    }


    // [ UPDATER ]
    private fun checkGame() : Boolean {

        // Returns true only for statuses not listed below; every listed status blocks the launch.
        when (mGameStatus) {

            UpdateService.GameStatus.Undefined -> return false

            UpdateService.GameStatus.NotExist, UpdateService.GameStatus.UpdateRequired -> {

                context?.let {

                    // The positive button opens UpdateActivity in GameUpdate mode and finishes the
                    // host activity; the negative button only dismisses the dialog.
                    AlertDialog.Builder(it)
                        .setMessage(R.string.game_update)
                        .setPositiveButton(R.string.update_btn) { dialog, which ->

                            val intent = Intent(getContext(), UpdateActivity::class.java).apply {
                                putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name) }
                            startActivity(intent)
                            activity?.finish()
                        }
                        .setNegativeButton(R.string.pass) { dialog, which ->
                            // Respond to neutral button press
                        }
                        .create().show()

                }
                // The dialog is asynchronous, so false is returned straight away whichever button
                // is pressed later.
                return false
            }

            // For an unsupported version the dialog only informs; no update is offered.
            UpdateService.GameStatus.UnsupportedVersion -> {

                context?.let {

                    AlertDialog.Builder(it)
                        .setMessage(R.string.unsupported_version_info)
                        .setNegativeButton(R.string.ok) { dialog, which ->
                            // Respond to neutral button press
                        }
                        .create().show()

                }
                return false
            }

            else -> return true
        }
    }

}
