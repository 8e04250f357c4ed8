/*
 * Turns push messages from the Huawei HMS push service into Android notifications and call-service
 * commands. onMessageReceived picks a branch by whether the data holds cipher_data. In the
 * encrypted branch, the payload is decrypted with MessageCrypto, and any end-to-end content is
 * decrypted with a per-chat round key from getChatKeyInfo and rendered by buildMessageBody. A
 * sound channel is then chosen and showNotification posts the result. In the plain branch,
 * notifications are cancelled by tag or chat, or NotificationService is started or stopped for
 * calls. User state comes from the "FlutterSharedPreferences" store under "flutter."-prefixed
 * keys, and isScreenLocked and isChatLocked swap content for getNewMessageText's placeholder.
 */
package com.zallenor.im.push_services

import app.bridge2.ImagePathResolver
import app.media2.MessageCrypto
import app.rtc.RtcTokenRequester
import com.google.gson.Gson
import images.RotationDispatcher
import json.MapTypeToken
import json.StringMapTypeToken

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.zallenor.im.MainActivity
import com.zallenor.im.R

import io.sentry.Sentry

import java.io.File
import java.security.MessageDigest
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class HCMService : HmsMessageService() {
    /**
     * Finds the key for a given round of a chat in the JSON stored under
     * flutter.ANDROID_CHAT_LIST_KEY. Returns a triple of (round key, the encryption_language map,
     * isSingle). The second value is the labels map that buildMessageBody uses for non-text types.
     * Each early return leaves out whatever could not be read. A missing list or missing
     * encryption_language gives three nulls. A missing chat still returns the labels, so a caller
     * can tell "no labels" apart from "no key".
     */
    fun getChatKeyInfo(
        round: Int,
        chatId: String,
    ): Triple<String?, Map<String, Any>?, Boolean?> {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val listKey = prefs.getString("flutter.ANDROID_CHAT_LIST_KEY", null)
        if (listKey == null || listKey.isEmpty()) {
            return Triple(null, null, null)
        }
        // The stored JSON maps chat ids to per-chat maps, and it keeps the special
        // "encryption_language" entry at the same level as the chats.
        val chatListMap: Map<String, Map<String, Any>> = Gson().fromJson(listKey, MapTypeToken().type)
        // Fetch encryption_language from chatList directly
        val encryptionLanguage: Map<String, Any>? = chatListMap["encryption_language"]
        if (encryptionLanguage == null) {
            return Triple(null, null, null)
        }
        val currentChat: Map<String, Any>? = chatListMap[chatId]
        if (currentChat == null) {
            return Triple(null, encryptionLanguage, null)
        }
        val isSingle: Boolean? = currentChat["isSingle"] as? Boolean
        // Gson parses untyped JSON numbers as Double, so these fields are cast to Double and then
        // converted. A value stored any other way fails the cast and becomes null.
        val roundNum: Int? = (currentChat["round"] as? Double)?.toInt()
        val activeRound: Int? = (currentChat["activeRound"] as? Double)?.toInt()
        var activeKey: String? = currentChat["activeKey"] as? String
        // Without all three fields no key can be derived, but the labels and the chat type are
        // still returned.
        if (roundNum == null || activeRound == null || activeKey == null) {
            return Triple(null, encryptionLanguage, isSingle)
        }
        // Hashing only moves forward, so a key for a round older than the active one cannot be
        // recovered. When the rounds are equal, the stored activeKey is returned unchanged.
        if (activeRound > round) {
            // this chat key is inactive
            return Triple(null, encryptionLanguage, isSingle)
        }
        else if (round > activeRound) {
            // Each newer round's key is the MD5 hex digest of the previous one
            val keyRoundDiff  = round - activeRound
            // Example: with activeRound 3 and a message round of 5, the loop runs twice. Key4 is
            // the hex MD5 of key3, and key5 is the hex MD5 of key4.
            for (i in 0 until keyRoundDiff ) {
                activeKey = if (activeKey != null) {
                    val bytes = MessageDigest.getInstance("MD5").digest(activeKey.toByteArray())
                    val sb = StringBuilder()
                    for (byte in bytes) {
                        // Each byte becomes two lowercase hex digits, giving a 32-character
                        // string. The next round hashes the UTF-8 bytes of this hex text, not the
                        // raw digest.
                        sb.append(String.format("%02x", byte))
                    }
                    sb.toString()
                } else {
                    null
                }
            }
        }
        return Triple(activeKey, encryptionLanguage, isSingle)
    }
    fun getCurrentUserId(): String {
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // When no id is stored the result is "0", so user-scoped keys then read as
        // "flutter.0_...".
        return prefs.getLong("flutter.CURRENT_USER_ID", 0L).toString()
    }
    /**
     * Localized placeholder text shown instead of the message content.
     * The language comes from `flutter.default_lang`, or from the device locale if unset.
     */
    fun getNewMessageText(): String {
        val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val raw = prefs.getString("flutter.default_lang", null) ?: Locale.getDefault().language
        // Keeps only the part before the first underscore. For example, "zh_CN" becomes "zh", and
        // a bare locale language such as "en" passes through unchanged.
        val normalized = raw
            .split("_")
            .firstOrNull()
        // Any language not listed, including a Chinese one, falls through to the Chinese text.
        return when (normalized) {
            "en" -> "You have a new message"
            "ja", "jp" -> "新しいメッセージがあります"
            "km" -> "អ្នកមានសារថ្មីមួយ"
            else -> "你有一条新消息"
        }
    }
    /**
     * A key that was never stored reads as true, so a feature checked this way stays on until
     * false is saved.
     */
    fun getBooleanPref(key: String): Boolean {
        val fullKey = "flutter.$key"
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        return prefs.getBoolean(fullKey, true)
    }

    /**
     * Reads the per-user JSON object that maps chat ids to settings objects. A chat counts as
     * locked only when its isChatLocked field is 1. A missing store or missing chat gives false.
     * Example: the stored value {"42":{"isChatLocked":1}} makes isChatLocked("42") true and
     * isChatLocked("7") false.
     */
    fun isChatLocked(chatId: String): Boolean {
        val userId = getCurrentUserId()
        if (userId.isEmpty()) return false
        val key = "flutter.${userId}_CHAT_NOTIFICATION_KEY"
        val prefs =
            applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val raw = prefs.getString(key, null) ?: return false
        // Stored text that is not a JSON object makes JSONObject throw JSONException out of this
        // method.
        val map = JSONObject(raw)
        if (!map.has(chatId)) return false
        val entry = map.getJSONObject(chatId)
        return entry.optInt("isChatLocked", 0) == 1
    }

    /**
     * Builds the preview text for a decrypted end-to-end message. data is the decrypted inner map,
     * body is the encryption_language labels map from getChatKeyInfo, and prefix is the sender
     * name. The result is null whenever a required field or label is missing; onMessageReceived
     * then keeps the text it already had. While the screen counts as locked, only the placeholder
     * is returned.
     */
    fun buildMessageBody(
        textType: Int,
        data: Map<String, Any>,
        body: Map<String, Any>?,
        prefix: String?,
        atUsers: LinkedHashMap<String, String>,
    ): String? {
        if (isScreenLocked()) {
            return getNewMessageText()
        }
        var msg: String? = null
        // A sender name N turns message text T into "N: T". A null prefix, as for single chats,
        // leaves T on its own.
        val namePrefix = if (prefix != null) "$prefix: " else ""
        // With no labels map only plain text can be rendered, whatever textType says.
        if (body == null) {
            (data["text"] as? String)?.let { mTxt ->
                var finalTxt = mTxt
                // Replace mention placeholders with the mentioned user's name
                atUsers.keys.forEach { key ->
                    val replaceTxt = "\u214f\u2983$key@jx\u2766\u2984"
                    // atUsers maps user ids to display names. Each id's placeholder in the text is
                    // replaced by "@" followed by that name. Ids with no name leave their
                    // placeholder as it is.
                    atUsers[key]?.let { finalTxt = finalTxt.replace(replaceTxt, "@$it") }
                }
                msg = "$namePrefix$finalTxt"
            }
            return msg
        }
        when (textType) {
            // Type 15 joins the label and the sender's nick_name between the marker characters
            // shown. Both must be present, or msg stays null.
            15 -> {
                (body["recommendFriend"] as? String)?.let { recommendFriend ->
                    (data["nick_name"] as? String)?.let { nickName -> msg = "$namePrefix❄⃖$recommendFriend⚓$nickName" }
                }
            }
            2 -> {
                // Types 2, 3, 4, 5, 7, 24 and 25 show only the label stored for that type, with
                // the prefix added.
                msg = (body["image"] as? String)?.let { "$namePrefix$it" }
            }
            3 -> {
                msg = (body["voice"] as? String)?.let { "$namePrefix$it" }
            }
            4 -> {
                msg = (body["video"] as? String)?.let { "$namePrefix$it" }
            }
            5 -> {
                msg = (body["sticker"] as? String)?.let { "$namePrefix$it" }
            }
            6 -> {
                // Type 6 needs both the file label and data's file_name. The two are joined
                // between the same markers as type 15.
                msg = (body["file"] as? String)?.let { file -> (data["file_name"] as? String)?.let { "$namePrefix❄⃖$file⚓$it" } }
            }
            7 -> {
                msg = (body["location"] as? String)?.let { "$namePrefix$it" }
            }
            8 -> {
                // Type 8 needs all three album labels (mixed, video-only, image-only). If any one
                // is missing, the whole chain is null.
                msg = (body["album"] as? String)?.let { al ->
                    (body["album_onlyVideo"] as? String)?.let { ov ->
                        (body["album_onlyImage"] as? String)?.let { oi ->
                            val count = (data["count"] as? Double)?.toInt()
                            val type = (data["type"] as? Double)?.toInt()
                            // When count and type are both sent, type 1 picks the image-only
                            // label, type 2 the video-only label, and anything else the mixed
                            // label. Example: type 2, count 3 and the label "%1 videos" give "3
                            // videos". Type 0 uses the mixed label with no count substituted.
                            if (count != null && type != null) {
                                val fValue = when (type) {
                                    1 -> oi
                                    2 -> ov
                                    else -> al
                                }
                                if (type != 0) {
                                    fValue.replace("%1", count.toString(), false)
                                } else {
                                    fValue
                                }
                            } else {
                                (data["albumList"] as? List<*>)?.let { albumList ->
                                    // Only a list of a single mime type gets the image/video-only text
                                    var just: String? = null
                                    var mixed = false
                                    for (a in albumList) {
                                        // An entry that is not a map throws ClassCastException. An
                                        // entry without a string mimeType is skipped and does not
                                        // affect the choice.
                                        val mimeType = (a as Map<*, *>)["mimeType"] as? String ?: continue
                                        // Example: ["image","image"] keeps just = "image" and
                                        // gives the image-only label with %1 set to 2.
                                        // ["image","video"] sets mixed and gives the mixed label
                                        // unchanged. A single type other than "image" uses the
                                        // video-only label. An empty list leaves just null, so the
                                        // mixed label is used.
                                        if (just == null || just == mimeType) {
                                            just = mimeType
                                        } else {
                                            mixed = true
                                            break
                                        }
                                    }
                                    if (!mixed && just != null) {
                                        if (just == "image") {
                                            oi.replace("%1", albumList.size.toString(), false)
                                        } else {
                                            ov.replace("%1", albumList.size.toString(), false)
                                        }
                                    } else {
                                        al
                                    }
                                }
                            }
                        }
                    }
                }?.let { "$namePrefix$it" }
            }
            24 -> {
                msg = (body["video"] as? String)?.let { "$namePrefix$it" }
            }
            25 -> {
                msg = (body["gif"] as? String)?.let { "$namePrefix$it" }
            }
            else -> {
                (data["text"] as? String)?.let { mTxt ->
                    (body["all"] as? String)?.let { all ->
                        var finalTxt = mTxt
                        // The mention placeholder with id 0 stands for the whole group and is
                        // replaced by the "all" label. This happens before the per-user loop. Text
                        // types need body["all"] even when the text has no mentions; without it
                        // msg stays null.
                        if (mTxt.contains("\u214f\u29830@jx\u2766\u2984")) {
                            finalTxt = mTxt.replace("\u214f\u29830@jx\u2766\u2984", "@${all}")
                        }
                        atUsers.keys.forEach { key ->
                            val replaceTxt = "\u214f\u2983$key@jx\u2766\u2984"
                            atUsers[key]?.let { finalTxt = finalTxt.replace(replaceTxt, "@$it") }
                        }
                        msg = "$namePrefix$finalTxt"
                    }
                }
            }
        }
        return msg
    }
    /**
     * The screen counts as locked when the per-user force flag is set. Otherwise it counts as
     * locked once timestamp + period has passed. Example: with timestamp 1,000,000 and period
     * 60,000, it is locked from now = 1,060,000 on. A zero or missing timestamp or period means
     * not locked.
     */
    fun isScreenLocked(): Boolean {
        val userId = getCurrentUserId()
        if (userId.isEmpty()) return false
        val forceKey = "flutter.${userId}_FORCE_LOCK_SCREEN"
        val prefs =
            applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (prefs.getBoolean(forceKey, false)) return true
        val timestampKey = "flutter.${userId}_SCREEN_TIMEOUT_TIMESTAMP"
        val periodKey = "flutter.${userId}_SCREEN_TIMEOUT_PERIOD"
        val timestamp = prefs.getLong(timestampKey, 0L)
        if (timestamp == 0L) return false
        val period = prefs.getLong(periodKey, 0L)
        if (period == 0L) return false
        val now = System.currentTimeMillis()
        return now >= (timestamp + period)
    }

    /**
     * Posts one chat notification under the given tag. Tapping it opens MainActivity with these
     * extras. Posting again with the same tag replaces the earlier notification, because the id is
     * always tag.hashCode().
     */
    fun showNotification(
        service: HCMService,
        tag: String,
        title: String,
        body: String,
        channelId: String,
        icon: String,
        notificationType: String,
        chatId: String,
        transactionId: String,
        workspaceId: String,
        isMissedCall: Boolean,
        stopCall: Boolean,
        notificationId: Int,
        isCompanyIcon: Boolean,
    ) {
        val intent = Intent(service, MainActivity::class.java)
        intent.putExtra("notification_type", notificationType)
        intent.putExtra("icon", icon)
        intent.putExtra("chat_id", chatId)
        intent.putExtra("transaction_id", transactionId)
        intent.putExtra("workspace_id", workspaceId)
        intent.putExtra("is_missed_call", isMissedCall)
        intent.putExtra("stop_call", stopCall)
        // Using notificationId as the request code keeps the pending intents of different
        // notifications apart; one that shares an id gets this notification's extras.
        val pendingIntent = PendingIntent.getActivity(service, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A company notification that still has the default "icon" name uses an icon bundled as a
        // resource.
        var bitmap: Bitmap? = if (isCompanyIcon && icon == "icon") {
            BitmapFactory.decodeResource(service.resources, 2131230894)
        } else {
            // Otherwise the icon name is resolved under app_flutter/download in the app's data
            // directory. A name with a leading "/", as onMessageReceived builds, still lands
            // inside that directory, because File(parent, child) appends the child to the parent.
            val downloadDir = File(service.filesDir.parentFile, "app_flutter/download")
            resolveDownloadFile(downloadDir, icon)?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }
        // The empty catch leaves bitmap null, and setLargeIcon(null) then posts the notification
        // without a large icon.
        if (bitmap == null) {
            // No stored icon, so a bitmap is generated from the chat id and title
            try {
                val chatIdInt = chatId.toIntOrNull() ?: 0
                bitmap = RotationDispatcher(service, chatIdInt, title, 15).createBitmap()
            } catch (e: Exception) {
            }
        }
        val content = if (isScreenLocked()) getNewMessageText() else body
        // On Android 8 and later a notification is only shown on an existing channel.
        // createSoundChannel builds the numbered sound variants and the silent channel first;
        // other ids are posted to unchanged.
        createSoundChannel(channelId)
        val builder =
            NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_notificaftion)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setLargeIcon(bitmap)
                .setNumber(NotificationService.badgeCount)
        val notificationManager = NotificationManagerCompat.from(service)
        // Without the notification permission the method returns before the badge count changes.
        if (ContextCompat.checkSelfPermission(service, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationService.badgeCount = NotificationService.badgeCount + 1
        // The cancel paths in onMessageReceived use the same (tag, tag.hashCode()) pair, so they
        // can find this notification.
        notificationManager.notify(tag, tag.hashCode(), builder.build())
    }

    /**
     * Handles every incoming push. Encrypted payloads become chat or call notifications. Plain
     * payloads delete notifications or start and stop the call service. Nothing is shown while
     * MainActivity is in the foreground, except for the cancellations and the call-service stop.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val notificationPreferences = getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)
        val disablePush = notificationPreferences.getBoolean("DISABLE_PUSH", false)
        // This flag is read from a separate preference file. When it is set, every message is
        // dropped, including deletions and call stops.
        if (disablePush) return
        super.onMessageReceived(message)
        val cipherData = message.dataOfMap["cipher_data"] as String?
        val cipherKey = getString(R.string.cipher_key)
        if (cipherData != null) {
            // The decrypted payload map is the source of every field read below. Its key is a
            // string resource.
            val payload = MessageCrypto.decrypt(cipherKey, cipherData)!!
            // "Messages" is the fallback when the payload has no body. The end-to-end decryption
            // below may replace it.
            var decryptedTxt = payload["body"]?.toString() ?: "Messages"
            if (isScreenLocked()) {
                decryptedTxt = getNewMessageText()
            }
            val refType = payload["ref_typ"] as? String
            val encryptedTxt = payload["e2e"] as? String
            val msgChatId = payload["chat_id"] as? String
            val notificationEnableKey = "flutter.${getCurrentUserId()}_NOTIFICATION_ENABLED"
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The message is dropped only when the chat is locked and the user has also turned
            // notifications off. That toggle defaults to true.
            if (msgChatId != null && isChatLocked(msgChatId) && !prefs.getBoolean(notificationEnableKey, true)) {
                return
            }
            if (encryptedTxt != null && msgChatId != null) {
                try {
                    val data = encryptedTxt.toByteArray()
                    val e2eText = String(data, Charsets.UTF_8)
                    // The e2e field is JSON carrying round, data, ref_typ and content.
                    val e2e = JSONObject(e2eText)
                    var prefix: String? = null
                    if (payload["sender_name"] != null) {
                        prefix = payload["sender_name"] as? String
                    }
                    var atUsers: LinkedHashMap<String, String> = LinkedHashMap()
                    // at_user is a JSON object mapping user ids to names. It is copied in key
                    // order for buildMessageBody's mention replacement.
                    val atUser = payload["at_user"] as? String
                    if (atUser != null) {
                        val json = JSONObject(atUser)
                        val iter: Iterator<String> = json.keys()
                        while (iter.hasNext()) {
                            val key = iter.next()
                            json.getString(key)?.let { atUsers.put(key, it) }
                        }
                    }
                    var round = e2e.optInt("round", -1)
                    var iData = e2e.optString("data", "")
                    val sideRefType = refType?.toIntOrNull()
                    var innerRefType = e2e.optInt("ref_typ", -1)
                    var text = e2e.optString("content", "")
                    // An outer ref_typ of "1" means the e2e JSON itself carries round and data.
                    // Otherwise, an inner ref_typ of 1 means a nested JSON inside content carries
                    // them.
                    if (sideRefType != null && sideRefType == 1 && round != -1 && iData.isNotEmpty()) {
                        val (roundKey, labels, isSingle) = getChatKeyInfo(
                            round, msgChatId
                        )
                        var bodyPrefix = prefix
                        // Single chats drop the sender-name prefix, because the notification title
                        // already identifies the sender.
                        if ((isSingle != null) && isSingle) {
                            bodyPrefix = null
                        }
                        roundKey?.let {
                            // If there is no key or decryptData returns null, decryptedTxt keeps
                            // the outer body text.
                            val iDataMap = MessageCrypto.decryptData(it, iData)
                            if (iDataMap != null) {
                                val textType = payload["msg_typ"] as? String
                                // A msg_typ that is not numeric throws NumberFormatException. The
                                // catch at the end of this block absorbs it and leaves
                                // decryptedTxt unchanged.
                                textType?.toInt()?.let { type ->
                                    buildMessageBody(
                                        type,
                                        iDataMap,
                                        labels,
                                        bodyPrefix,
                                        atUsers
                                    )?.let { decryptedTxt = it }
                                }
                            }
                        }
                    } else if (innerRefType == 1) {
                        if (text.isNotEmpty()) {
                            var data = text.toByteArray()
                            var contentText = String(data, Charsets.UTF_8)
                            var content = JSONObject(contentText)
                            // These shadow the outer round and iData with the values from the
                            // nested content JSON.
                            var round = content.optInt("round", -1)
                            var iData = content.optString("data", "")
                            if (round != -1) {
                                if (iData.isNotEmpty()) {
                                    val (roundKey, labels, isSingle) = getChatKeyInfo(
                                        round, msgChatId
                                    )
                                    var bodyPrefix = prefix
                                    if ((isSingle != null) && isSingle) {
                                        bodyPrefix = null
                                    }
                                    roundKey?.let {
                                        var iDataMap = MessageCrypto.decryptData(it, iData)
                                        if (iDataMap != null) {
                                            val textType = payload["msg_typ"] as? String
                                            iDataMap?.let { map ->
                                                textType?.toInt()?.let { type ->
                                                    buildMessageBody(
                                                        type,
                                                        map,
                                                        labels,
                                                        bodyPrefix,
                                                        atUsers
                                                    )?.let { decryptedTxt = it }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                } catch (e: Exception) {
                }
            }


            var title = "Hey"
            if (payload["title"] != null) {
                title = payload["title"].toString()
            }
            var channelId = "DEFAULT_NOTIFICATION"
            if (payload["channel_id"] != null) {
                channelId = payload["channel_id"].toString()
            }
            var icon = "icon"
            if (payload["icon"] != null) {
                icon = payload["icon"].toString()
            }
            // When the payload icon cannot be resolved to a path, the per-user chat icon map is
            // tried next.
            var resolvedIconPath: String? = ImagePathResolver.resolveImagePath(icon, this@HCMService)
            // A payload without chat_id falls back to "1". That value is then used for the icon
            // lookup, the lock check and the intent extras.
            var chatId = "1"
            if (payload["chat_id"] != null) {
                chatId = payload["chat_id"].toString()
            }
            if (resolvedIconPath == null) {
                val chatIconKey = "flutter.${getCurrentUserId()}_ANDROID_CHAT_ICON_KEY"
                val chatIconMapString = prefs.getString(chatIconKey, null)
                if (chatIconMapString != null && chatIconMapString.isNotEmpty()) {
                    // The per-user map goes from chat id to icon file name. The leading "/" added
                    // here still resolves inside the download directory in showNotification.
                    val iconMap: Map<String, String> = Gson().fromJson(chatIconMapString, StringMapTypeToken().type)
                    val chatIdIcon = iconMap[chatId]
                    resolvedIconPath = chatIdIcon?.let { "/$it" }
                }
            }
            var notificationType = "1"
            if (payload["notification_type"] != null) {
                notificationType = payload["notification_type"].toString()
            }
            var transactionId = "1"
            if (payload["transaction_id"] != null) {
                transactionId = payload["transaction_id"].toString()
            }
            var workspaceId = "0"
            if (payload["workspace_id"] != null) {
                workspaceId = payload["workspace_id"].toString()
            }
            var id = "0"
            if (payload["delete_id"] != null) {
                id = payload["delete_id"].toString()
            }
            // The pending intent's request code (with no delete_id "0".hashCode(), which is 48); the
            // notification's own id is its tag's hashCode, the id that every cancel uses.
            val notificationId = id.hashCode()
            var isMissedCall = false
            if (payload["is_missed_call"] != null) {
                isMissedCall = payload["is_missed_call"].toString().toBoolean()
            }
            var stopCall = false
            if (payload["stop_call"] != null) {
                stopCall = payload["stop_call"].toString().toBoolean()
            }
            var tag = "empty"
            if (payload["tag"] != null) {
                tag = payload["tag"].toString()
            }
            // group_expiry is in seconds since the epoch. "0" means no expiry text to fill in.
            var groupExpirySec = "0"
            if (payload["group_expiry"] != null) {
                groupExpirySec = payload["group_expiry"].toString()
            }
            var editId = ""
            if (payload["edit_id"] != null) {
                editId = payload["edit_id"].toString()
            }
            var notificationSound = ""
            if (payload["notification_sound"] != null) {
                notificationSound = payload["notification_sound"].toString()
            }
            val msgTyp = payload["msg_typ"]?.toString()?.toIntOrNull()
            // Payload-chosen sounds are swapped only when a real sound is set (non-empty and not
            // empty.mp3). msg_typ 20 switches to the red-packet sound and 23 to the transfer
            // sound, each gated by a preference that defaults to true.
            if (notificationSound.isNotEmpty() && !notificationSound.contains("empty.mp3")) {
                if (msgTyp == 20 && getBooleanPref("KEY_NOTIFY_RP_OPEN_STATUS")) {
                    notificationSound = "voice_notify_rp01.mp3"
                } else if (msgTyp == 23 && getBooleanPref("KEY_NOTIFY_TS_OPEN_STATUS")) {
                    notificationSound = "voice_notify_transfer01.mp3"
                }
            }
            // Only the two base channels are mapped to numbered variants 1 to 7, in the order of
            // CHANNEL_SOUNDS. Example: SOUND_NOTIFICATION with voice_notify_transfer01.mp3 becomes
            // SOUND_NOTIFICATION7. An unlisted sound keeps the base id.
            if (channelId == "DEFAULT_NOTIFICATION" || channelId == "SOUND_NOTIFICATION") {
                when (notificationSound) {
                    "f970414c3e2d6583afefecd166e3471b.mp3" -> {
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION1" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION1"
                    }

                    "946e5d27d1e1cc21ec153e4b40d727c1.mp3" -> {
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION2" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION2"
                    }

                    "6d45aff37ab94f8e77140bd632dc43f0.mp3" -> {
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION3" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION3"
                    }

                    "edff799234b001de7189f98f49819808.mp3" -> {
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION4" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION4"
                    }

                    "2c181bdff2fb757710cb2642794e5190.mp3" -> {
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION5" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION5"
                    }
                    "voice_notify_rp01.mp3" ->{
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION6" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION6"
                    }
                    "voice_notify_transfer01.mp3" ->{
                        if (channelId == "DEFAULT_NOTIFICATION") channelId = "DEFAULT_NOTIFICATION7" else if (channelId == "SOUND_NOTIFICATION") channelId = "SOUND_NOTIFICATION7"
                    }
                }
                // A silenced state overrides any sound variant chosen above, but only for these
                // two base channels.
                if (NotificationService.silenced) {
                    channelId = "SILENCE_NOTIFICATION"
                }
            }

            // A missed call or stopped call stops the call service whether or not the app is in
            // the foreground.
            if (isMissedCall || stopCall) {
                val serviceIntent = Intent(this, NotificationService::class.java)
                serviceIntent.action = "stop"
                startService(serviceIntent)
            }

            // toLong throws NumberFormatException for a non-numeric value. Example: 60 seconds
            // becomes Date(60000 ms), formatted in the device's locale and time zone.
            if (groupExpirySec.toLong() > 0) {
                val seconds = groupExpirySec.toLong()
                // java.sql.Date extends java.util.Date, so SimpleDateFormat formats it like any
                // Date.
                val expiryTime = Date(seconds * 1000)
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                val formattedExpiry = formatter.format(expiryTime)
                // Every "_s" in the text is replaced with the formatted expiry time.
                decryptedTxt = decryptedTxt.replace("_s", formattedExpiry)
            }
            // An edit first cancels any active notification tagged with edit_id. The new text is
            // then posted under edit_id, so it takes the old one's place.
            if (editId != "") {
                val notifier = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val activeNotifications = notifier.activeNotifications
                for (notification in activeNotifications) {
                    if (notification.tag != null) {
                        if (notification.tag == editId) {
                            notifier.cancel(notification.tag, notification.tag.hashCode())
                        }
                    }
                }
            } else {
                // Without an edit, the payload tag is the tag showNotification posts under.
                editId = tag
            }

            // While MainActivity is in the foreground, nothing is posted from this branch.
            if (!MainActivity.isInForeground) {
                if (isScreenLocked()) {
                    decryptedTxt = getNewMessageText()
                }
                // A locked chat hides its content. Setting the icon to "" makes showNotification
                // resolve the download directory itself, which is rejected, so the generated
                // bitmap is used. The title becomes the app name, or "" if none is stored.
                if (isChatLocked(chatId)) {
                    decryptedTxt = getNewMessageText()
                    resolvedIconPath = ""
                    val appName = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getString("flutter.APP_NAME", null)
                    title = appName ?: ""
                }
                // msg_typ 63 inside a workspace uses the company icon map keyed by workspace id.
                // With no entry, resolvedIconPath is null, and the payload icon name is passed
                // along instead.
                if (workspaceId != "0" && msgTyp != null && msgTyp == 63) {
                    val companyIconKey = "flutter.${getCurrentUserId()}_ANDROID_COMPANY_ICON_KEY"
                    val companyIconMapString = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getString(companyIconKey, null)
                    if (companyIconMapString != null && companyIconMapString.isNotEmpty()) {
                        val iconMap: Map<String, String> = Gson().fromJson(companyIconMapString, StringMapTypeToken().type)
                        val companyIconName = iconMap[workspaceId]
                        resolvedIconPath = if (companyIconName != null && companyIconName.isNotEmpty()) {
                            "/$companyIconName"
                        } else {
                            null
                        }
                    } else {
                        resolvedIconPath = null
                    }
                }

                try {
                    // Notification type "5" is a call invite. An RTC token request is started,
                    // then NotificationService runs in the foreground with the call details. No
                    // regular notification is posted.
                    if (notificationType == "5") {
                        val rtcChannelIdValue = payload["rtc_channel_id"] as? String
                        val rtcChannelId = rtcChannelIdValue ?: ""
                        val chatIdInt = chatId.toIntOrNull() ?: 0

                        val data = mutableMapOf<String, Any>()
                        data["chat_id"] = chatIdInt
                        data["rtc_channel_id"] = rtcChannelId

                        try {
                            // The callback only logs whether a result arrived. The service intent
                            // below is sent without waiting for it.
                            RtcTokenRequester.requestWithServiceUrls(
                                this@HCMService,
                                data,
                                { result: String? ->
                                    android.util.Log.d(
                                        "HCMService",
                                        "HuaweiTokenRequester [onMessageReceived]: requestWithServiceUrls completed - result success=${result != null}",
                                    )
                                },
                            )
                        } catch (e: Exception) {
                        }

                        val serviceIntent = Intent(this, NotificationService::class.java)
                        serviceIntent.action = "start"
                        serviceIntent.putExtra("title", title)
                        serviceIntent.putExtra("body", decryptedTxt)
                        serviceIntent.putExtra("notification_type", notificationType)
                        serviceIntent.putExtra("icon", resolvedIconPath ?: icon)
                        serviceIntent.putExtra("chat_id", chatId)
                        startForegroundService(serviceIntent)
                    } else {
                        // editId is the tag here: edit_id for an edit, the payload tag otherwise.
                        showNotification(
                            this,
                            editId, title, decryptedTxt, channelId, resolvedIconPath ?: icon,
                            notificationType, chatId, transactionId, workspaceId,
                            isMissedCall, stopCall, notificationId,
                            isCompanyIcon = workspaceId != "0" && msgTyp != null && msgTyp == 63
                        )
                    }
                } catch (e: Exception) {
                    Sentry.captureException(e)
                }
            }
        } else {
            val notifier = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (message.dataOfMap.containsKey("to_delete")) {
                // The value is a bracketed, space-separated list. Example: "[a b c]" cancels tags
                // a, b and c, each under its tag's hashCode.
                val tags = message.dataOfMap["to_delete"].toString()
                for (tag in parseStringList(tags)) {
                    notifier.cancel(tag, tag.hashCode())
                }
            }
            if (message.dataOfMap.containsKey("to_delete_chat")) {
                val tags = message.dataOfMap["to_delete_chat"].toString()
                val chatList = parseStringList(tags)
                val activeNotifications = notifier.activeNotifications
                for (notification in activeNotifications) {
                    if (notification.tag != null) {
                        // Chat notification tags have three '-' separated parts, the chat id in the middle
                        val titleSplit = notification.tag.split('-')
                        if (titleSplit.size == 3) {
                            // Example: a notification tagged "x-42-y" is cancelled when "42" is in
                            // the to_delete_chat list.
                            if (chatList.contains(titleSplit[1])) {
                                notifier.cancel(notification.tag, notification.tag.hashCode())
                            }
                        }
                    }
                }
            }

            // Only messages with neither call flag can start a call. Messages carrying either flag
            // go to the stop path below.
            if (!message.dataOfMap.containsKey("is_missed_call") && !message.dataOfMap.containsKey("stop_call")) {
                if (!MainActivity.isInForeground) {
                    try {
                        println("start working in onMessageReceived")
                        // Only notification type "5" is handled here. The return skips the rest of
                        // the method once the call service has been started.
                        if (message.dataOfMap["notification_type"] == "5") {
                            val chatIdValue = message.dataOfMap["chat_id"] as String?
                            val chatId = chatIdValue ?: "0"
                            val rtcChannelIdValue =
                                message.dataOfMap["rtc_channel_id"] as String?
                            val rtcChannelId = rtcChannelIdValue ?: ""
                            val chatIdInt = chatId.toIntOrNull() ?: 0

                            val data = mutableMapOf<String, Any>()
                            data["chat_id"] = chatIdInt
                            data["rtc_channel_id"] = rtcChannelId

                            try {
                                RtcTokenRequester.requestWithServiceUrls(
                                    this@HCMService,
                                    data,
                                    { result: String? ->
                                        android.util.Log.d(
                                            "HCMService",
                                            "HuaweiTokenRequester [onMessageReceived]: requestWithServiceUrls completed - result success=${result != null}",
                                        )
                                    },
                                )
                            } catch (e: Exception) {
                            }

                            val serviceIntent = Intent(this, NotificationService::class.java)
                            serviceIntent.action = "start"
                            serviceIntent.putExtra("title", message.dataOfMap["title"] as String?)
                            serviceIntent.putExtra("body", message.dataOfMap["body"] as String?)
                            serviceIntent.putExtra(
                                "is_call_invite",
                                message.dataOfMap["is_call_invite"] as String?,
                            )
                            serviceIntent.putExtra(
                                "start_time",
                                message.dataOfMap["start_time"] as String?,
                            )
                            serviceIntent.putExtra(
                                "notification_type",
                                message.dataOfMap["notification_type"] as String?,
                            )
                            serviceIntent.putExtra("caller", message.dataOfMap["caller"] as String?)
                            serviceIntent.putExtra("icon", message.dataOfMap["icon"] as String?)
                            serviceIntent.putExtra("mute", message.dataOfMap["mute"] as String?)
                            serviceIntent.putExtra(
                                "notification_priority",
                                message.dataOfMap["notification_priority"] as String?,
                            )
                            serviceIntent.putExtra("chat_id", message.dataOfMap["chat_id"] as String?)
                            serviceIntent.putExtra(
                                "notification_default",
                                message.dataOfMap["notification_default"] as String?,
                            )
                            serviceIntent.putExtra(
                                "rtc_channel_id",
                                message.dataOfMap["rtc_channel_id"] as String?,
                            )
                            serviceIntent.putExtra(
                                "transaction_id",
                                message.dataOfMap["transaction_id"] as String?,
                            )
                            startForegroundService(serviceIntent)
                            return
                        }
                    } catch (e: java.lang.Exception) {
                        Sentry.captureException(e)
                        println(e.stackTrace)
                    }
                }
            } else {
                // toBoolean is true only for "true", in any letter case. A missing key gives null,
                // which counts as not set.
                val isMissedCall = (message.dataOfMap["is_missed_call"] as String?)?.toBoolean()
                val stopCall = (message.dataOfMap["stop_call"] as String?)?.toBoolean()
                if (isMissedCall == true || stopCall == true) {
                    val serviceIntent = Intent(this, NotificationService::class.java)
                    serviceIntent.action = "stop"
                    startService(serviceIntent)
                    if (!MainActivity.isInForeground) {
                        val intent =
                            Intent(this, MainActivity::class.java)
                        if (isMissedCall == true) {
                            intent.putExtra("is_missed_call", true)
                        } else {
                            intent.putExtra("stop_call", true)
                        }
                        // Request code 0 is shared by every missed-call intent. With
                        // FLAG_UPDATE_CURRENT, each new one overwrites the extras of earlier
                        // pending intents.
                        val pendingIntent =
                            PendingIntent.getActivity(
                                this,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        try {
                            val notificationManager = NotificationManagerCompat.from(this)
                            val hasNotificationPermission =
                                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                            if (hasNotificationPermission == PackageManager.PERMISSION_GRANTED) {
                                // This creates DEFAULT_NOTIFICATION with no sound and no
                                // vibration. If the channel already exists, Android keeps its
                                // earlier sound and vibration settings.
                                val channel =
                                    NotificationChannel("DEFAULT_NOTIFICATION", "CHANNEL_NAME", NotificationManager.IMPORTANCE_LOW)
                                channel.setSound(null, null)
                                channel.enableVibration(false)
                                notificationManager.createNotificationChannel(channel)

                                val builder =
                                    NotificationCompat.Builder(this, "DEFAULT_NOTIFICATION")
                                        .setSmallIcon(R.drawable.ic_notificaftion)
                                        .setContentTitle(message.dataOfMap["title"])
                                        .setContentText(message.dataOfMap["body"])
                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                        .setContentIntent(pendingIntent)
                                        .setNumber(NotificationService.badgeCount)
                                // A timestamp tag gives each missed-call notice its own entry, so
                                // these stack instead of replacing each other.
                                val notificationId = System.currentTimeMillis().toString()
                                NotificationService.badgeCount = NotificationService.badgeCount + 1
                                notificationManager.notify(notificationId, 0, builder.build())
                            }
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                        }
                    }
                }
            }
        }
    }

    override fun onNewToken(
        token: String,
        bundle: Bundle,
    ) {
    }

    /**
     * Creates the channel of a sound variant: DEFAULT_NOTIFICATIONn and SOUND_NOTIFICATIONn play the
     * sound n of [CHANNEL_SOUNDS] (only DEFAULT ones vibrate); SILENCE_NOTIFICATION neither sounds
     * nor vibrates. Other channels are left as they are.
     */
    private fun createSoundChannel(channelId: String) {
        // Example: "SOUND_NOTIFICATION3" gives n = 3, which uses CHANNEL_SOUNDS[2]. A bare
        // "DEFAULT_NOTIFICATION" or an id with a digit outside 1 to 7 does not match, so n is
        // null.
        val n = Regex("(DEFAULT|SOUND)_NOTIFICATION([1-7])").matchEntire(channelId)?.groupValues?.get(2)?.toInt()
        if (n == null && channelId != "SILENCE_NOTIFICATION") return
        val channel = NotificationChannel(channelId, "CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH)
        if (n == null) {
            channel.setSound(null, null)
        } else {
            // The android.resource URI points at the raw resource by its integer id within this
            // package.
            val sound = Uri.parse("android.resource://$packageName/${CHANNEL_SOUNDS[n - 1]}")
            channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        // SILENCE_NOTIFICATION and every SOUND variant are created without vibration.
        channel.enableVibration(channelId.startsWith("DEFAULT"))
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    /**
     * Returns the file for name inside downloadDir, or null. Canonical paths resolve ".." and
     * symbolic links. Only files strictly below the directory pass, so "../x" and an empty name
     * (the directory itself) both give null. An IOException from canonicalization also gives null.
     */
    private fun resolveDownloadFile(downloadDir: File, name: String): File? {
        return try {
            val base = downloadDir.canonicalFile
            val file = File(base, name).canonicalFile
            if (file.path.startsWith(base.path + File.separator)) file else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    companion object {
        // The sounds of the channel variants 1..7, in the order of onMessageReceived's sound names
        // (f970414c…, 946e5d27…, 6d45aff3…, edff7992…, 2c181bdf…, red packet, transfer).
        val CHANNEL_SOUNDS = intArrayOf(
            R.raw.notification_sound1, R.raw.notification_sound2, R.raw.notification_sound3,
            R.raw.notification_sound4, R.raw.notification_sound5, R.raw.voice_notify_rp01,
            R.raw.voice_notify_transfer01,
        )

        // Converts a bracketed, space-separated list string to an ArrayList<String>
        fun parseStringList(raw: String): ArrayList<String> {
            // Remove brackets
            val cleaned = raw.trim('[', ']')

            // Split by space
            var list = cleaned.split(" ")

            return ArrayList(list)
        }
    }
}
