/*
 * An empty ViewModel subclass with no fields or methods.
 */
package cn.com.evvarix.handerstarbms.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
