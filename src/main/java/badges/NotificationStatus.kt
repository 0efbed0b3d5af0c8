/*
 * Holds a notification manager and a connectivity checker together; it defines no behaviour.
 */
package badges

import androidx.core.app.NotificationManagerCompat
import com.valnebex.unily.ConnectivityChecker

class NotificationStatus(val notificationManager: NotificationManagerCompat, val connectivityChecker: ConnectivityChecker)
