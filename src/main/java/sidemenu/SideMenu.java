/*
 * Builds a popup side bar from an inflated layout and shows it against an anchor view. Each call
 * to show restarts a five-second timer, and message 1 on dismissHandler then hides the menu again.
 * An item click calls show, which re-arms that timer, and then passes the item to the listener.
 * The showing flag tracks the popup and is cleared both by dismissMenu and by the popup's own
 * dismiss callback. anchorView must be set before show or dismissMenu do anything.
 */
package sidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calrodor.android.apps.xcdvr11.R;
import com.calrodor.android.widget.xsidemenu.XSideMenuItem;

import app.files.LiveFragment;
import dialogs.MenuTouchHandler;
import gesture.TouchGestureDetector;

public final class SideMenu implements PopupWindow.OnDismissListener, MenuTouchHandler.Callback {

	public interface SideMenuListener {
		boolean onMenuItemSelected(XSideMenuItem item);
	}

	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {

			show();

			SideMenuListener next = listener;

			if (next != null) {
				// The listener is cast to LiveFragment, so it must be one.
				XSideMenuItem item = (XSideMenuItem)v;
				((LiveFragment)next).onMenuItemSelected(item);
			}
		}
	};

	// forwards all touches to the gesture detector
	public OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public final boolean onTouch(View v, MotionEvent event) {
			
			// Returning true consumes every touch. gestureDetector and its holder must be set
			// before the first touch arrives.
			gestureDetector.holder.detector.onTouchEvent(event);
			
			return true;
		}
	};

	public Handler dismissHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Only message 1 is handled, and show posts it with a 5000 ms delay.
			if (msg.what == 1) {
				dismissMenu();
			}
		}
	};

	
	public SideMenuListener listener = null;
	public Activity activity = null;
	public Context context = null;
	public View anchorView = null;

	// status
	public boolean showing = false;
	public boolean fullScreen = false;

	public PopupWindow popup;
	public XSideMenuItem micItem;
	public XSideMenuItem recordItem;
	public XSideMenuItem snapshotItem;
	public XSideMenuItem brightnessItem;
	
	public int layoutRes = R.layout.menu_main2;
	public int menuHeight;
	public int gravity;
	public TouchGestureDetector gestureDetector = null;

	public final void dismissMenu() {
		
		if(anchorView == null){ // anchor view not found yet.
			return;
		}
		
		if (showing) {
			
			try {
				// An IllegalArgumentException from dismiss is ignored, so showing is still reset
				// below.
				popup.dismiss();
			} catch (IllegalArgumentException iae) {
				
			}

			showing = false;
		}
	}
	
	public SideMenu(Context ctx, int menuHeight) {

		context = ctx;
		activity = (Activity) context;

		// bindings
		this.menuHeight = menuHeight;
		// The gravity chosen here decides the popup's size, animation, padding and position. LEFT
		// gives a popup as wide as its content and menuHeight pixels tall.
		this.gravity = Gravity.LEFT;
		
		LayoutInflater inflater = null;

		try {

			inflater = activity.getLayoutInflater();

			View v = inflater.inflate(layoutRes, null);

			if (gravity == Gravity.BOTTOM) {
				popup = new PopupWindow(v, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, true);
			} else {
				popup = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
						this.menuHeight, true);
			}

			popup.setTouchable(true);
			// Together with the non-null background drawable set below, touches outside the popup
			// can close it, and closing it calls onDismiss.
			popup.setOutsideTouchable(true);

			// transparent backgrounds.
			popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

			if (gravity == Gravity.BOTTOM) {
				popup.setAnimationStyle(R.style.anim_menu_bottombar);
			} else {
				popup.setAnimationStyle(R.style.anim_menu_leftbar);
			}

			bindItems(v);

			// showing is reset however the popup closes.
			popup.setOnDismissListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onDismiss() {
		showing = false;
	}

	public final void bindItems(View v) {

		LinearLayout menuItems = (LinearLayout) v.findViewById(R.id.left_drawer);

		if (gravity != Gravity.BOTTOM) {

			Rect rectangle = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);					
			int statusBarHeight = rectangle.top;
			
			// A visible-frame top of 0 falls back to the android status_bar_height dimension, or
			// stays 0 if that resource is absent.
			if(statusBarHeight == 0){
				
				int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
				
				if (resourceId > 0) {
					statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
				}else{
					statusBarHeight = 0;
				}				
			}
			
			int menuPadding = 10;
			
			menuPadding += statusBarHeight;
			
			// Top padding clears the status bar. For a 24 px bar it is 10 + 24 = 34, with 20 px on
			// the sides and bottom.
			menuItems.setPadding(20, menuPadding, 20, 20);
		}

		for (int i = 0; i < menuItems.getChildCount(); i++) {
			// Every child of left_drawer is cast to XSideMenuItem, so the layout must hold only
			// such views.
			XSideMenuItem item = (XSideMenuItem) menuItems.getChildAt(i);
			if (item != null) {
				item.setOnClickListener(itemClickListener);
				
				// References to the mic, record, snapshot and brightness items are kept.
				// switch_camera is hidden, and other ids only get the click listener.
				if(item.getId() == R.id.mic){
					micItem = item;
				}else if(item.getId() == R.id.switch_camera){
					item.setVisibility(View.GONE);
				}else if(item.getId() == R.id.record){
					recordItem = item;
				}else if(item.getId() == R.id.adas){
				}else if(item.getId() == R.id.edog){
				}else if(item.getId() == R.id.snapshot){
					snapshotItem = item;
				}else if(item.getId() == R.id.camera){
				}else if(item.getId() == R.id.brightness){
					brightnessItem = item;
				}else if (item.getId() == R.id.screen_shot) {
				}
				
				item.setTextVisible(false);
			}
		}
	}
    	
	public final void show() {
		
		// A menu that is already showing, or has no anchor, is not shown again, but the dismiss
		// timer below still restarts.
		if ((showing == false) && (anchorView != null)) {
			
			if (fullScreen) {
				// In full-screen mode the popup is unfocusable while it appears and the decor view
				// gets a fixed system UI visibility. Focus is turned back on after showing.
				popup.setFocusable(false);
				Activity a = (Activity)context;
				a.getWindow().getDecorView().setSystemUiVisibility(5894);
			}
			
			if (gravity == Gravity.BOTTOM) {
				popup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER,
						0, 0);
			} else {
				popup.showAtLocation(anchorView, Gravity.LEFT
						| Gravity.CENTER_VERTICAL, 0, 0);
			}
			
			if (fullScreen)
				popup.setFocusable(true);
			
			showing = true;
		}

		Message m = dismissHandler.obtainMessage(1);
		// Pending message 1 is removed before the new one is sent, so the latest call wins. A menu
		// shown at 0 s and tapped at 3 s hides at 8 s.
		dismissHandler.removeMessages(1);
		dismissHandler.sendMessageDelayed(m, 5000);
	}

}
