package de.evlator.klack.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import de.evlator.gong.model.broadcast.BroadcastNG
import de.evlator.gong.model.session.AbstractSession
import de.evlator.ui.util.TextLayoutHelper
import de.evlator.util.Log
import evlator.klack.phone.R

/**
 * Hilfsklasse zum Teilen von Inhalten, z.B. Veranstaltungen
 */
object ShareHelper {
	/**
	 * Teilt eine Veranstaltung über beliebige APPs, die das unterstützen
	 *
	 * @param ctx       android.content.Context
	 * @param broadcast BroadcastNG
	 */
	@JvmStatic
	fun doShareBroadcast(ctx: Context, broadcast: BroadcastNG?) {
		// Streams outside the flatrate are never shared, and no message is shown for them.
		if (broadcast != null && (!broadcast.isStreamBroadcast() || broadcast.isStreamInFlatrate())) {
			val channel = AbstractSession.getChannelById(broadcast.channelId)
			// A stream broadcast gets the stream intro text and leaves out date, time and web link.
			val isStream = broadcast.isStreamBroadcast()
			val shareContent = StringBuilder(ctx.getString(if (isStream) R.string.textShare02 else R.string.textShare01))
			// capStart is the index where the title begins; the title shortening below depends on
			// it.
			var capStart = shareContent.length
			if (broadcast.getCleanTitle() != null) {
				shareContent.append(broadcast.getCleanTitle()).append('\n')
			}
			if (!isStream) {
				shareContent.append(broadcast.getNormalizedDateYearString()).append('\n')
				shareContent.append(broadcast.getNormalizedTimeString()).append(" Uhr\n")
			}
			if (channel != null && channel.getNameClean() != null) {
				shareContent.append(channel.getNameClean())
				shareContent.append('\n')
			}
			if (!isStream) {
				shareContent.append("www.klack.de/bc").append(broadcast.id)
			}
			// too long: drop the first 6 characters of the intro text
			if (shareContent.length > 140) {
				shareContent.delete(0, 6)
				// Keeps capStart on the first title character after the intro lost six characters.
				capStart -= 6
			}
			// still too long: shorten the title and mark it with an ellipsis
			if (shareContent.length > 140) {
				// Cuts the title's tail so the text ends at 140 with a one-character ellipsis:
				// capStart 20, title 50, length 150 gives range 59..70, eleven characters replaced
				// by one.
				shareContent.replace(
						capStart + 140 - shareContent.length + broadcast.getCleanTitle().length - 1,
						capStart + broadcast.getCleanTitle().length,
						TextLayoutHelper.ELLIPSIS_SEQ
				)
			}
			doShareText(ctx, shareContent.toString())
		}
	}

	/**
	 * Teilt beliebigen Text über beliebige genutzte APPs, die das unterstützen
	 *
	 * @param ctx  android.content.Context
	 * @param text String
	 */
	@JvmStatic
	fun doShareText(ctx: Context, text: String?) {
		// Null or blank text shows a toast and never opens the chooser.
		if (text.isNullOrBlank()) {
			Toast.makeText(ctx, "Es konnte kein Text zum Teilen gefunden werden.", Toast.LENGTH_SHORT).show()
			return
		}
		// If no app accepts the send intent, the error is logged and a toast is shown instead of
		// crashing.
		try {
			val intent = Intent()
			intent.setAction(Intent.ACTION_SEND)
			intent.putExtra(Intent.EXTRA_TEXT, text)
			intent.setType("text/plain")
			ctx.startActivity(Intent.createChooser(intent, "Teilen über:"))
		} catch (e: ActivityNotFoundException) {
			Log.e("SHARE", e)
			Toast.makeText(ctx, "Es konnte keine passende App zum Teilen gefunden werden.", Toast.LENGTH_SHORT).show()
		}
	}
}
