// Stand-in for NFC cards, a device that Robolectric (the host here) can't read or write.
// ShadowNdef keeps each card's NDEF message in memory by the card's UID (a blank card holds none),
// so that MainActivity's own readNfcText and writeNfcText run unchanged; Cards.tap hands a card to
// an activity as Android delivers a tag to the activity in the foreground.
package com.example.africancashless.stubs

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

object Cards {
    // Each card's NDEF message, by UID (uppercase hex).
    val messages = mutableMapOf<String, NdefMessage>()

    fun write(uid: String, text: String) {
        messages[uid] = NdefMessage(NdefRecord.createTextRecord("en", text))
    }

    // The text of the card's first record, as written with the language code "en".
    fun text(uid: String): String? = messages[uid]?.records?.first()?.payload?.let { String(it, 3, it.size - 3) }

    // Taps the card: an NDEF tag with that UID, delivered to onNewIntent. A read-only card refuses
    // writes, as a locked card does.
    fun tap(activity: Activity, uid: String, readOnly: Boolean = false) {
        val id = uid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val extras = Bundle().apply {
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 504)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (readOnly) Ndef.NDEF_MODE_READ_ONLY else Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
        val intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    }
}

@Implements(Ndef::class)
class ShadowNdef : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var ndef: Ndef

    private val uid get() = ndef.tag.id.joinToString("") { "%02X".format(it) }

    @Implementation
    protected fun getNdefMessage(): NdefMessage? {
        if (!isConnected()) throw IOException("Call connect() first!")
        return Cards.messages[uid]
    }

    @Implementation
    protected fun writeNdefMessage(message: NdefMessage) {
        if (!isConnected()) throw IOException("Call connect() first!")
        if (!ndef.isWritable) throw IOException("Tag is read-only")
        Cards.messages[uid] = message
    }
}
