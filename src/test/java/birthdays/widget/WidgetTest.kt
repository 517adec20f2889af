/*
 * Checks the widget end to end: contacts in the stub, rows read from the factory through
 * Phone.widgetRows, and the tap template the provider sets.
 */
package birthdays.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.svprdga.birthdays.MainActivity
import com.svprdga.birthdays.Phone
import com.svprdga.birthdays.Phone.EVENT
import com.svprdga.birthdays.Phone.Row
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProviderStub
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @Test
    fun theWidgetListsTheBirthdaysNextFirstWithTheirPhotoOrTheDefaultAvatar() {
        // Dani's row has type 1, an anniversary, and is missing from the expected rows, so only
        // birthdays are listed. Only Ana has a photo.
        ContactsProviderStub.load(
            listOf(
                "1|Ana Ruiz|$EVENT|${Phone.eventDate(40, 1990)}|3|stubs/avatar.png",
                "2|Ben Ortiz|$EVENT|${Phone.eventDate(5)}|3|",
                "3|Carla Diaz|$EVENT|${Phone.eventDate(0, 1985)}|3|",
                "4|Dani Gil|$EVENT|${Phone.eventDate(1)}|1|"
            )
        )
        val later = Phone.daysFromNow(40)
        // Rows are ordered by days left: today, 5, then 40. At 40 days, past the 30 that are
        // counted, the label shows only the date and age. Ben has no year, so his label has no
        // age.
        assertEquals(
            listOf(
                Row("Carla Diaz", "Today, turns ${Phone.daysFromNow(0).get(Calendar.YEAR) - 1985}", false),
                Row("Ben Ortiz", "In 5 days, ${Phone.shown(Phone.daysFromNow(5))}", false),
                Row("Ana Ruiz", "${Phone.shown(later)}, turns ${later.get(Calendar.YEAR) - 1990}", true)
            ),
            Phone.widgetRows()
        )
        // A tap on a row fills in the list's template, which opens the app.
        val manager = AppWidgetManager.getInstance(Phone.context)
        val id = manager.getAppWidgetIds(ComponentName(Phone.context, BirthdaysWidgetProvider::class.java)).single()
        val template = shadowOf(manager).getViewFor(id).tag as PendingIntent
        // savedIntent is the intent the PendingIntent was made from, so its component shows which
        // activity the tap opens.
        assertEquals(MainActivity::class.java.name, shadowOf(template).savedIntent.component!!.className)
    }
}
