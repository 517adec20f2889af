/*
 * Supplies the rows of a home-screen collection widget listing contacts' birthdays. onCreate reads
 * the birthdays, sorts them through the formatter and stores them in contacts, which getCount and
 * getViewAt then read, so onCreate must run before either. Each row shows the name, a
 * remaining-time label, and either a circular custom avatar loaded synchronously through Glide or
 * the default icon, plus a fill-in intent carrying the row position. onDestroy empties the list.
 */
package birthdays.widget

import app.contacts.ContactFactory
import app.contacts.ContactReader
import app.model.Contact
import app.reminders.RemainingTimeFormatter
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.svprdga.birthdays.R
import java.util.Locale

class BirthdaysViewsFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private lateinit var contacts: MutableList<Contact>
    private var contactCache: MutableMap<Any, Any> = mutableMapOf()
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    private val contactRepository = ContactReader(context, ContactFactory())
    private val formatter = RemainingTimeFormatter(context, Locale.getDefault())

    /**
     * Converts 34dp to pixels, rounding by adding 0.5 before truncating; at density 2.0 this gives
     * 68.5, so 68.
     */
    private val avatarSize = (34 * context.resources.displayMetrics.density + 0.5f).toInt()

    /* start avatar utils */
    private fun createCircularBitmap(source: Bitmap): Bitmap {
        // The output matches the source size. The circle radius uses only the width, so a source
        // taller than it is wide loses its top and bottom beyond that circle.
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, source.width, source.height)

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = 0xFF424242.toInt()
        canvas.drawCircle(source.width / 2f, source.height / 2f,
                source.width / 2f, paint)
        // SRC_IN keeps source pixels only where the opaque circle was drawn, so the corners stay
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, rect, rect, paint)

        return output
    }

    /**
     * Row ids come from getItemId, which returns the position itself.
     */
    override fun hasStableIds(): Boolean = true

    override fun getViewAt(position: Int): RemoteViews {
        val contact = contacts[position]
        val itemView = RemoteViews(context.packageName, R.layout.widget_list_item)

        itemView.setTextViewText(R.id.name_text, "")
        itemView.setTextViewText(R.id.time_text, "")
        itemView.setImageViewBitmap(R.id.custom_avatar_icon, null)

        // Month and day are asserted non-null, so a contact without them makes this call throw.
        // The year only selects which formatter overload is used.
        val remainingTime = if (contact.birthdayYear != null) {
            formatter.buildRemainingTime(contact.birthdayMonth!!, contact.birthdayDay!!, contact.birthdayYear)
        } else {
            formatter.buildRemainingTime(contact.birthdayMonth!!, contact.birthdayDay!!)
        }

        itemView.setTextViewText(R.id.name_text, contact.name)
        itemView.setTextViewText(R.id.time_text, remainingTime.label)

        val avatarUri = contact.avatarUri
        if (avatarUri != null) {
            try {
                val uri = Uri.parse(avatarUri)
                val future = Glide.with(context)
                        .asBitmap()
                        .load(uri)
                        .submit(avatarSize, avatarSize)
                // Blocks this call until Glide has decoded the image at avatarSize by avatarSize.
                val bitmap = future.get() // This throws checked exceptions

                itemView.setImageViewBitmap(R.id.custom_avatar_icon, createCircularBitmap(bitmap))
                itemView.setViewVisibility(R.id.custom_avatar_icon, View.VISIBLE)
                itemView.setViewVisibility(R.id.default_avatar_icon, View.GONE)
            } catch (e: Exception) {
                Log.d("views_factory", "Error when loading custom avatar: " + e.message)
            }

        } else {
            itemView.setViewVisibility(R.id.custom_avatar_icon, View.GONE)
            itemView.setViewVisibility(R.id.default_avatar_icon, View.VISIBLE)
        }

        // Fill-in intent.
        val extras = Bundle()
        // The tapped row's position reaches the widget's click intent template under this key.
        extras.putInt("com.example.birthdays.birthdayswidgetprovider.EXTRA_ITEM", position)
        val fillInIntent = Intent()
        fillInIntent.putExtras(extras)
        itemView.setOnClickFillInIntent(R.id.list_item, fillInIntent)

        return itemView
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onDataSetChanged() {
        // Nothing to do
    }

    override fun onCreate() {
        // Contacts are read only here. onDataSetChanged does nothing, so the list stays as loaded
        // until the factory is recreated.
        contacts = formatter.sortContacts(contactRepository.getBirthdays()).toMutableList()
        Glide.with(context)
    }

    override fun onDestroy() {
        // After this, getCount returns 0.
        contacts.clear()
    }

    override fun getCount(): Int = contacts.size

    override fun getViewTypeCount(): Int = 1
}
