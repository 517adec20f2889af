/*
 * Hands each list-widget binding a BirthdaysViewsFactory built on the application context,
 * together with the binding intent that carries the widget id.
 */
package birthdays.widget

import android.content.Intent
import android.widget.RemoteViewsService

class BirthdaysWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        BirthdaysViewsFactory(applicationContext, intent)
}
