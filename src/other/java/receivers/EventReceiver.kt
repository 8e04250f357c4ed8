/*
 * A single BroadcastReceiver serves several unrelated listeners: the type given at construction
 * selects a branch, and handler is cast to the class that branch expects, so a mismatched pair
 * fails with a ClassCastException on the first broadcast. The branches handle MQTT connectivity
 * loss, power, battery and storage tracking, hand-off to an executor, audio capability changes, a
 * call on a session handler, Bluetooth adapter state, and classic Bluetooth discovery. Nothing is
 * stored here; every branch works on its handler's fields.
 */
package receivers

import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.os.BatteryManager
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import androidx.work.p_2
import audio.AudioCapabilitiesWatcher
import ble.BlePlugin
import ble.LogLevel
import capabilities.AudioCapabilitiesResolver
import com.google.android.gms.internal.firebase_auth_api.C_2
import discovery.ClassicDiscoveryPlugin
import dispatch.ReceiverDispatcher
import errors.BrokerException
import media.PlaybackAttributes
import java.util.concurrent.Executor
import org.eclipse.paho.android.service.MqttService
import tasks.DispatchTask
import trackers.BroadcastStateTracker

/**
 * The type picks the branch in onReceive: 0 to 5 each have their own, and any other value is
 * treated as classic discovery.
 */
class EventReceiver(
    val handler: Any,
    val type: Int
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (type) {

            0 -> {
                val service = handler as MqttService
                val powerManager = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                // A partial wake lock keeps the CPU running while the connections are handled, and
                // it is released after both paths.
                val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT")
                wakeLock.acquire()
                // service.e() chooses the path; when it returns false, every connection that is
                // not already disconnected or closing is reported lost.
                if (service.e()) {
                    for (client in service.f.values as Collection<BrokerConnection>) {
                        if (service.e()) {
                            // Waits until no other thread holds this connection.
                            synchronized(client) {
                            }
                        }
                    }
                } else {
                    for (client in service.f.values as Collection<BrokerConnection>) {
                        if (!client.disconnected && !client.closing) {
                            val e = Exception("Android offline")
                            // Setting disconnected before the report means a repeated broadcast
                            // skips connections that are already marked.
                            client.disconnected = true
                            try {
                                // When retries are off, this throw jumps to the empty catch, so no
                                // alarm is scheduled; any failure while scheduling is dropped the
                                // same way.
                                if (!client.options.retryEnabled) throw NullPointerException()
                                // The alarm uses wall-clock time 100 ms ahead; for example, at
                                // 1,000,000 ms it fires at 1,000,100 ms.
                                val wakeUpTime = System.currentTimeMillis() + 100
                                val alarmManager =
                                    (client.pingScheduler.service as MqttService)
                                        .getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                // This alarm type can fire even while the device is idle; it wakes
                                // the ping scheduler through its own pending intent.
                                alarmManager.setExactAndAllowWhileIdle(
                                    AlarmManager.RTC_WAKEUP,
                                    wakeUpTime,
                                    client.pingScheduler.pendingIntent
                                )
                            } catch (e: Exception) {
                            }
                            // The bundle carries the onConnectionLost action, the message "Android
                            // offline" and the stack trace of the exception created above.
                            val bundle = Bundle().apply {
                                putString("MqttService.callbackAction", "onConnectionLost")
                                putString("MqttService.errorMessage", e.message)
                                if (e is BrokerException) {
                                    putSerializable(
                                        "MqttService.exception",
                                        e
                                    )
                                }
                                putString(
                                    "MqttService.exceptionStack",
                                    Log.getStackTraceString(e)
                                )
                            }
                            // The report goes to the client's own service, keyed by its handle,
                            // and onConnectionLostHandled runs only after that call.
                            client.service.a(
                                client.clientHandle,
                                CallbackStatus.OK,
                                bundle
                            )
                            client.onConnectionLostHandled()
                        }
                    }
                }
                wakeLock.release()
            }

            1 -> {
                val tracker = handler as BroadcastStateTracker
                // tracker.kind selects the broadcasts the tracker follows: 0 follows power and
                // charging, 1 follows battery low or okay, and any other value follows storage low
                // or ok.
                when (tracker.kind) {
                    0 -> {
                        // A broadcast without an action returns before p_2.a() runs, and actions
                        // not listed below leave the tracker's state unchanged.
                        val action = intent.action ?: return
                        p_2.a()
                        when (action) {
                            Intent.ACTION_POWER_CONNECTED -> tracker.setState(true)
                            Intent.ACTION_POWER_DISCONNECTED -> tracker.setState(false)
                            BatteryManager.ACTION_CHARGING -> tracker.setState(true)
                            BatteryManager.ACTION_DISCHARGING -> tracker.setState(false)
                        }
                    }

                    1 -> {
                        val action = intent.action ?: return
                        p_2.a()
                        when (action) {
                            Intent.ACTION_BATTERY_LOW -> tracker.setState(false)
                            Intent.ACTION_BATTERY_OKAY -> tracker.setState(true)
                        }
                    }

                    else -> {
                        val action = intent.action ?: return
                        p_2.a()
                        when (action) {
                            Intent.ACTION_DEVICE_STORAGE_LOW -> tracker.setState(false)
                            Intent.ACTION_DEVICE_STORAGE_OK -> tracker.setState(true)
                        }
                    }
                }
            }

            2 -> {
                // The broadcast is not processed here; a DispatchTask that holds this receiver and
                // the context is queued on the dispatcher's executor.
                val dispatcher = handler as ReceiverDispatcher
                (dispatcher.executor as Executor).execute(
                    DispatchTask(
                        23,
                        this,
                        context
                    )
                )
            }

            3 -> {
                // The sticky broadcast replayed at registration is skipped, so only later changes
                // reach the watcher.
                if (!isInitialStickyBroadcast) {
                    val watcher = handler as AudioCapabilitiesWatcher
                    // Capabilities are recomputed from the intent together with the watcher's
                    // current attributes and routed device, either of which may be null.
                    watcher.onCapabilitiesChanged(
                        AudioCapabilitiesResolver.resolve(
                            context,
                            intent,
                            watcher.audioAttributes as PlaybackAttributes?,
                            watcher.routedDevice as AudioDeviceInfo?
                        )
                    )
                }
            }

            4 -> {
                // This type only casts the handler and calls g(); nothing in the intent is read.
                val session = handler as C_2
                session.g()
            }

            5 -> {
                val plugin = handler as BlePlugin
                val action = intent.getAction()
                // Only adapter state changes are handled, and a null or different action is
                // ignored.
                if (action != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which falls to the else
                    // branch below and is sent as 0.
                    val state =
                        intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR
                        )

                    plugin.log(LogLevel.DEBUG)
                    // If the adapter turns on while the plugin still marks a scan as running, that
                    // scan is stopped with the plugin's callback and the flag is cleared; without
                    // a scanner the flag stays set.
                    if (state == BluetoothAdapter.STATE_ON) {
                        val bluetoothAdapter = plugin.bluetoothAdapter
                        if (bluetoothAdapter != null && plugin.isScanning) {
                            val scanner = bluetoothAdapter.getBluetoothLeScanner()
                            if (scanner != null) {
                                plugin.log(LogLevel.DEBUG)
                                scanner.stopScan(plugin.getScanCallback())
                                plugin.isScanning = false
                            }
                        }
                    }
                    // Adapter states are sent as codes: STATE_ON becomes 4, STATE_OFF becomes 6,
                    // and any unlisted value becomes 0.
                    plugin.sendEvent(
                        "OnAdapterStateChanged",
                        hashMapOf<String, Any>(
                            "adapter_state" to when (state) {
                                BluetoothAdapter.STATE_OFF -> 6
                                BluetoothAdapter.STATE_TURNING_ON -> 3
                                BluetoothAdapter.STATE_ON -> 4
                                BluetoothAdapter.STATE_TURNING_OFF -> 5
                                else -> 0
                            }
                        )
                    )

                    // Connections are dropped as soon as turning off begins and again on the final
                    // off broadcast, each time with the string adapterTurnOff.
                    if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                        plugin.disconnectAll("adapterTurnOff")
                    }
                }
            }

            else -> {
                val action = intent.getAction()
                // Only ACTION_FOUND is handled, and the !! throws if the device extra is missing.
                if (action != null && BluetoothDevice.ACTION_FOUND == action) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )!!
                    val plugin = handler as ClassicDiscoveryPlugin
                    io.flutter.Log.i("device_discovery", device.getAddress())
                    // Nothing is sent when eventSink is null, and the name entry may be null
                    // because getName can return null.
                    plugin.eventSink?.success(
                        mapOf(
                            "address" to device.getAddress(),
                            "name" to device.getName()
                        )
                    )
                }
            }
        }
    }
}
