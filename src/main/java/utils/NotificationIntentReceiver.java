package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import database.Database;
import models.Istasyon;
import selvilio.com.radyouygulamasi.MusicPlayerService;

public class NotificationIntentReceiver extends BroadcastReceiver {
	public static int clickCount = 0;
	
	MusicPlayerService selvilioService;
	private String[] msg = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{	
		// startService only requests the start; the service instance is not created during this
		// call. With no service nothing plays, so Oynat/Durdur starts the last chosen station
		// (saved under "yayinid") and Kapat has nothing to close.
		if(MusicPlayerService.getInstance() == null) {
			if(intent.getAction().equals(WidgetUtils.SERVIS_DURAKLAT)) {
				Istasyon istasyon = new Database(context).getIstasyon(Integer.parseInt(Utils.getPrefValue(context, "yayinid", "0")));
				Intent i = new Intent(context,MusicPlayerService.class);
				i.putExtra("yayinurl", istasyon.getYayinURL());
				i.putExtra("yayinid", istasyon.getId());
				context.startService(i);
			}
			Log.d("duruma", "0");
			return;
		}
		else {
			Log.d("duruma", "1");
			selvilioService = MusicPlayerService.getInstance();
		}

		// Only the pause and close actions are handled; any other action does nothing.
		if(intent.getAction().equals(WidgetUtils.SERVIS_DURAKLAT)) { 
			selvilioService.pauseRadio();
		} else if(intent.getAction().equals(WidgetUtils.SERVIS_KAPAT)) {
			selvilioService.stopSelf();
		}	
	}
}
