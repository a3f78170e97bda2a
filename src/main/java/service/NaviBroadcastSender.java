/*
 * Sends one broadcast Intent with a fixed action and three integer extras through the given
 * Context. Any exception from building or sending it is printed and swallowed.
 */
package service;

import android.content.Context;
import android.content.Intent;

public final class NaviBroadcastSender implements Runnable {
	
	public NaviBroadcastSender(Context context){
		this.context = context;
	}
	
	public final Context context;
	
	@Override
	public final void run() {
		
		try {
				
			Intent c2ni = new Intent();  
			c2ni.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
			c2ni.putExtra("KEY_TYPE", 12112);
			c2ni.putExtra("EXTRA_NAVI_TYPE", 1);
			c2ni.putExtra("EXTRA_CRUISE_TYPE", 1);
			context.sendBroadcast(c2ni);
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
