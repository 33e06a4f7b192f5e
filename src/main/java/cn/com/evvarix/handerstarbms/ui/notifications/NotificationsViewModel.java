/*
 * An empty ViewModel subclass with no fields or methods.
 */
package cn.com.evvarix.handerstarbms.ui.notifications;

import androidx.lifecycle.ViewModel;

public class NotificationsViewModel extends ViewModel {
}
