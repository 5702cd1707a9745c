/*
 * Shows an info popup over the camera screen when the attached view is clicked, unless one is
 * already open. The layout named "infopopup" is found by name at runtime and shown in a
 * PopupWindow centred on root_layout and sized to textureView. The flag infoOpen on the activity
 * is shared state: it is set when the popup appears and cleared when the popup content is tapped,
 * so repeated clicks do not stack popups. Elevation is applied only on API 21 and up, and the
 * slide transitions only on API 23 and up.
 */
package draratro.secsy.plugin_draratro

import android.content.Context
import android.os.Build
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.floraincognita.app.floraincognita.R

class InfoPopupClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if(!activity.infoOpen){
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The layout is looked up by name in the package packageN rather than through an R
            // constant, and packageN must be non-null here or `!!` throws.
            val infocontent: View = inflater.inflate(activity.resources.getIdentifier("infopopup","layout", activity.packageN!!), null)
            // create the popup window
            val width = LinearLayout.LayoutParams.WRAP_CONTENT
            val height = LinearLayout.LayoutParams.WRAP_CONTENT

            val popupWindow = PopupWindow(infocontent,width,height)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                val enterSlide = Slide()
                enterSlide.slideEdge = Gravity.TOP
                popupWindow.enterTransition = enterSlide

                val otherwiseTransition = Slide()
                otherwiseTransition.slideEdge = Gravity.RIGHT
                popupWindow.exitTransition = otherwiseTransition
            }
            activity.infoOpen = true
            // These replace the WRAP_CONTENT values, so the popup covers exactly the texture view;
            // textureView must be non-null when clicked.
            popupWindow.height = activity.textureView!!.height
            popupWindow.width = activity.textureView!!.width

            // Tapping anywhere on the popup content closes it; this is the only code that clears
            // infoOpen.
            infocontent.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    popupWindow.dismiss()
                    activity.infoOpen = false
                }
            })

            TransitionManager.beginDelayedTransition(activity.findViewById<FrameLayout>(R.id.root_layout))
            popupWindow.showAtLocation(activity.findViewById<FrameLayout>(R.id.root_layout), Gravity.CENTER, 0, 0)
        }
    }
}
