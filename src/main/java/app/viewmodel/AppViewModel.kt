/*
 * An AndroidViewModel holding only the application, with no state or methods of its own.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application)
